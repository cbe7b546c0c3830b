/*
 * Caches the views of one alert row so binding code reaches them without repeated lookups:
 * duration, hour and title text, a video thumbnail, one icon per alert kind, a delete button and
 * an arc progress indicator.
 */
package com.belvidex.controller.adapter.alert;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.belvidex.R;

public class HolderAlert extends RecyclerView.ViewHolder {

    public TextView textViewDuree;
    public TextView textViewHour;
    public TextView textViewTitle;
    /**
     * One icon per alert flag; RecyclerAdapterAlert switches each between VISIBLE and GONE on
     * every bind.
     */
    public ImageView imageView, imageSound, imageFire, imageMotion, imageFlood, imageHuman, imagePhone, imageAnimals, imageEngines, imageCrying;
    public ImageView imageDelete;
    public ArcProgress arcProgress;

    /**
     * Looks up each child by ID once, when the holder is created. An ID absent from the row layout
     * leaves that field null, and a view of another type makes the cast throw.
     */
    public HolderAlert(View view) {
        super(view);
        textViewDuree = (TextView) view.findViewById(R.id.textViewDuree);
        textViewHour = (TextView) view.findViewById(R.id.textViewHour);
        textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        imageView = (ImageView) view.findViewById(R.id.image_video);
        imageSound = (ImageView) view.findViewById(R.id.sound);
        imageFire = (ImageView) view.findViewById(R.id.fire);
        imageMotion = (ImageView) view.findViewById(R.id.motion);
        imageFlood = (ImageView) view.findViewById(R.id.flood);
        imageHuman = (ImageView) view.findViewById(R.id.human);
        imagePhone = (ImageView) view.findViewById(R.id.phone);
        imageAnimals = (ImageView) view.findViewById(R.id.animals);
        imageEngines = (ImageView) view.findViewById(R.id.engines);
        imageCrying = (ImageView) view.findViewById(R.id.crying);
        imageDelete = (ImageView) view.findViewById(R.id.imageViewDelete);
        arcProgress = (ArcProgress) view.findViewById(R.id.arc_progress);
    }
}
