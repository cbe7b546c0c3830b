/*
 * Holds an image and two text views for one row, looked up once from the inflated row so a bind
 * only needs to set their content.
 */
package com.belvidex.controller.adapter.chat.Holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.MainActivity;
import com.belvidex.R;

public class HolderPresentation extends RecyclerView.ViewHolder{


    public ImageView imageView;
    public TextView textViewHaut;
    public TextView textViewBas;

    public MainActivity activity;


    public HolderPresentation(View itemView, MainActivity activity) {
        super(itemView);

        // All three ids must be present in the inflated layout; a missing one leaves its field
        // null.
        textViewHaut = (TextView) itemView.findViewById(R.id.thaut);
        textViewBas = (TextView) itemView.findViewById(R.id.tbas);
        imageView = (ImageView) itemView.findViewById(R.id.image);
        this.activity = activity;
    }


}
