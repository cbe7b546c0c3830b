/*
 * Holds the content, time and sender-name views of one chat message row, looked up once from the
 * inflated row. It adds the sender-name view to what HolderFaceTeam keeps.
 */
package com.belvidex.controller.adapter.chat.Holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.MainActivity;
import com.belvidex.R;

public class HolderFaceTeamFirst extends RecyclerView.ViewHolder{


    public TextView textViewContent;
    public TextView textViewDate;
    public TextView textViewSenderPrenom;


    public MainActivity activity;

    private static final String PHOTO_KEY = "PHOTO";

    public HolderFaceTeamFirst(View itemView, MainActivity activity) {
        super(itemView);

        textViewContent = (TextView) itemView.findViewById(R.id.tchatrowviewsendertext);
        textViewDate = (TextView) itemView.findViewById(R.id.tchatrowviewtime);
        // If the inflated layout has no view with this id, findViewById returns null and the field
        // stays null.
        textViewSenderPrenom = (TextView) itemView.findViewById(R.id.tchatrowviewsendername);
        this.activity = activity;
    }


}
