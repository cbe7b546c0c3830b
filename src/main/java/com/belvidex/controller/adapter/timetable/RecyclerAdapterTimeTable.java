/*
 * Draws a grid of Config.NUMBER_COLS by Config.NUMBER_ROWS cells for a DeviceCam. Column 0 of each
 * row is a half-hour time label, and every other cell is a slot the user can toggle.
 * getItemViewType marks column-0 positions as labels, onCreateViewHolder inflates the matching
 * holder, and onBindViewHolder fills it. A slot is red when its adapter position is in
 * listeNegatifs and green otherwise; a click adds or removes that position in place, so the
 * caller's list holds the user's choices.
 */
package com.belvidex.controller.adapter.timetable;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Config;
import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.controller.adapter.device.HolderTimeTableBasic;
import com.belvidex.model.devicecams.DeviceCam;

import java.util.ArrayList;

public class RecyclerAdapterTimeTable extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity activity;
    /**
     * Adapter positions, not row or column numbers, of red slots; the constructor replaces this
     * default with the caller's list and shares it.
     */
    public ArrayList<Integer> listeNegatifs = new ArrayList<>();
    DeviceCam deviceCam;


    public final static int TYPE_HOUR = 1;
    public final static int TYPE_BASIQUE = 0;

    public RecyclerAdapterTimeTable(MainActivity activity, ArrayList<Integer> listeNegatifs, DeviceCam deviceCam) {
        this.activity = activity;
        this.listeNegatifs = listeNegatifs;
        this.deviceCam = deviceCam;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case TYPE_HOUR:
                LayoutInflater inflaterOther = LayoutInflater.from(parent.getContext());
                View viewOther = inflaterOther.inflate(R.layout.rowview_timetable_hours, parent, false);
                return new HolderTimeTableHour(viewOther);
            case TYPE_BASIQUE:
                LayoutInflater inflaterBasic = LayoutInflater.from(parent.getContext());
                View viewBasic = inflaterBasic.inflate(R.layout.rowview_timetable, parent, false);
                return new HolderTimeTableBasic(viewBasic);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with NUMBER_COLS of 8, positions 0, 8 and 16 are hour labels and the rest
        // are slots.
        if (position % Config.NUMBER_COLS == 0) {
            return TYPE_HOUR;
        } else {
            return TYPE_BASIQUE;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        int col = pos % Config.NUMBER_COLS;
        int row = pos / Config.NUMBER_COLS;

        if (holder instanceof HolderTimeTableHour){
            TextView textViewHour = ((HolderTimeTableHour)holder).textViewHour;
            // Each row covers half an hour: row 5 gives 5/2 = 2 and is odd, so it reads 2:30.
            if (row % 2 == 0) {
                textViewHour.setText((row/2) +":00");
                textViewHour.setTextSize(10);
            }else{
                textViewHour.setText((row/2) +":30");
                textViewHour.setTextSize(10);
            }
        } else if (holder instanceof HolderTimeTableBasic){
            final View itemView = holder.itemView;
            // The background is set in both cases because recycled cells keep the one from their
            // previous binding.
            if (listeNegatifs.contains(pos)){
                itemView.setBackground(activity.getResources().getDrawable(R.drawable.background_timetable_red));
            } else {
                itemView.setBackground(activity.getResources().getDrawable(R.drawable.background_timetable_green));
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listeNegatifs.contains(pos)){
                        // Boxed so the list removes the matching value rather than the element at
                        // index pos.
                        listeNegatifs.remove(new Integer(pos));
                        view.setBackground(activity.getResources().getDrawable(R.drawable.background_timetable_green));
                    } else {
                        listeNegatifs.add(pos);
                        view.setBackground(activity.getResources().getDrawable(R.drawable.background_timetable_red));
                    }
                }
            });

        }
    }
    @Override
    public int getItemCount() {
        // Includes the label column, so every row has NUMBER_COLS cells, one of which is the
        // label.
        return Config.NUMBER_COLS * Config.NUMBER_ROWS ;
    }
}
