/*
 * Holds the invite button and own-id label of the closing row, found by the same ids
 * buildlinearLayout uses.
 */
package com.belvidex.controller.adapter.device;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.R;

public class HolderFakeCam extends RecyclerView.ViewHolder {

    public View buttonInviteFriend;
    public TextView textViewMonId;


    public HolderFakeCam(View v){
        super(v);

        buttonInviteFriend = v.findViewById(R.id.invite_friend);

        textViewMonId = (TextView) v.findViewById(R.id.yourid);

    }


}
