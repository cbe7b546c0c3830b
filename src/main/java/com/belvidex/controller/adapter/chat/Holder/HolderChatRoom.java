/*
 * Caches the views of one chat room row so the adapter can fill them on every bind without
 * searching the row again. The constructor resolves each view once from the inflated row and keeps
 * the activity for later use.
 */
package com.belvidex.controller.adapter.chat.Holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.MainActivity;
import com.belvidex.R;

public class HolderChatRoom extends RecyclerView.ViewHolder{


    public TextView textViewCount;
    public TextView textViewDate;
    public TextView textViewLastMessage;
    public TextView textViewNameChatRoom;
    public ImageView imageViewChatRoom;

    public MainActivity activity;


    public HolderChatRoom(View itemView, MainActivity activity) {
        super(itemView);

        // Each id must exist in the inflated row layout, because findViewById returns null for an
        // id it cannot find and binding would then fail on that field.
        textViewCount = (TextView) itemView.findViewById(R.id.count);
        textViewDate = (TextView) itemView.findViewById(R.id.lastDate);
        textViewLastMessage = (TextView) itemView.findViewById(R.id.lastMessage);
        textViewNameChatRoom = (TextView) itemView.findViewById(R.id.ChatRoomName);
        imageViewChatRoom = (ImageView) itemView.findViewById(R.id.RowViewDrawerNavigationTchatImage);
        this.activity = activity;
    }


}
