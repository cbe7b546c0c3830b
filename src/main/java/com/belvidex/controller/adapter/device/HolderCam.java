/*
 * Caches the name label, the detector label and the fire, sound and motion icons of a device row
 * for RecyclerView binding.
 */
package com.belvidex.controller.adapter.device;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.R;

public class HolderCam extends RecyclerView.ViewHolder {

    public TextView textViewNomTel;
    public TextView textViewDetecteurs;
    public ImageView imageViewFire;
    public ImageView imageViewSound;
    public ImageView imageViewMotion;


    /**
     * Views are found by the same ids setRow uses; an id missing from the layout leaves its field
     * null.
     */
    public HolderCam(View v){
        super(v);

         textViewNomTel = (TextView) v.findViewById(R.id.nomTel);
         textViewDetecteurs = (TextView) v.findViewById(R.id.textViewDetecteur);

         imageViewFire = (ImageView) v.findViewById(R.id.fire);
         imageViewSound = (ImageView) v.findViewById(R.id.sound);
         imageViewMotion = (ImageView) v.findViewById(R.id.motion);



    }


}
