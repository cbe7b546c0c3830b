/*
 * Holds the views of one chat message row: text, time, a sent-state text and a warning view, each
 * resolved once from the inflated row.
 */
package com.belvidex.controller.adapter.chat.Holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.MainActivity;
import com.belvidex.R;

public class HolderUser extends RecyclerView.ViewHolder{


    public TextView textViewContent;
    public TextView textViewDate;
    public TextView textViewIsSent;

    public View warningTchat;

    public MainActivity activity;


    public HolderUser(View itemView, MainActivity activity) {
        super(itemView);

        textViewContent = (TextView) itemView.findViewById(R.id.tchatrowviewsendertext);
        textViewDate = (TextView) itemView.findViewById(R.id.tchatrowviewtime);
        textViewIsSent = (TextView) itemView.findViewById(R.id.envoyerTextView);

        // Kept as a plain View, so a bind can change things like visibility that any view type
        // supports.
        warningTchat = itemView.findViewById(R.id.warningtchat);

        this.activity = activity;
    }


}
