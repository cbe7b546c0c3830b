/*
 * Holds the content and time views of one chat message row, resolved once when the holder is built
 * so binding can set them directly.
 */
package com.belvidex.controller.adapter.chat.Holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.MainActivity;
import com.belvidex.R;

public class HolderSameTeamRight extends RecyclerView.ViewHolder{


    public TextView textViewContent;
    public TextView textViewDate;


    public MainActivity activity;


    public HolderSameTeamRight(View itemView, MainActivity activity) {
        super(itemView);

        // Shares these ids with HolderFaceTeam; which layout gets inflated for it decides the
        // row's look.
        textViewContent = (TextView) itemView.findViewById(R.id.tchatrowviewsendertext);
        textViewDate = (TextView) itemView.findViewById(R.id.tchatrowviewtime);

        this.activity = activity;
    }


}
