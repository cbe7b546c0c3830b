/*
 * Keeps the single text view of a one-line row, found once from the inflated row, together with
 * the activity passed in by the adapter.
 */
package com.belvidex.controller.adapter.chat.Holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.MainActivity;
import com.belvidex.R;

public class HolderRed extends RecyclerView.ViewHolder{


    public TextView textViewContent;

    public MainActivity activity;

    public HolderRed(View itemView, MainActivity activity) {
        super(itemView);

        // Uses the same id as HolderGreen, so the row layout it is built on decides how it looks.
        textViewContent = (TextView) itemView.findViewById(R.id.textContent);
        this.activity = activity;
    }


}
