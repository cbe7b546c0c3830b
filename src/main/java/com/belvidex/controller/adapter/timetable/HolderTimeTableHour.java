/*
 * Keeps the time-label TextView of an hour cell in the timetable grid, looked up once when the
 * holder is created.
 */
package com.belvidex.controller.adapter.timetable;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.R;

public class HolderTimeTableHour extends RecyclerView.ViewHolder {
        public TextView textViewHour;

        public HolderTimeTableHour(View v) {
            super(v);

            textViewHour = (TextView) v.findViewById(R.id.textViewHour);

        }

    }
