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

public class HolderFaceTeam extends RecyclerView.ViewHolder{


    public TextView textViewContent;
    public TextView textViewDate;


    public MainActivity activity;


    public HolderFaceTeam(View itemView, MainActivity activity) {
        super(itemView);

        // These ids are the same ones HolderSameTeamRight looks up, so the inflated layout decides
        // which row look these views belong to.
        textViewContent = (TextView) itemView.findViewById(R.id.tchatrowviewsendertext);
        textViewDate = (TextView) itemView.findViewById(R.id.tchatrowviewtime);

        this.activity = activity;
    }


}
