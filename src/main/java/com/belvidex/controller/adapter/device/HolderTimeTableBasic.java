/*
 * A RecyclerView holder that keeps only its item view and caches no children.
 */
package com.belvidex.controller.adapter.device;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HolderTimeTableBasic extends RecyclerView.ViewHolder  {


    public HolderTimeTableBasic(View v){
        super(v);
    }
}
