/*
 * Binds a list of DeviceCam entries to RecyclerView rows, one row per element, all using a single
 * view type. Each row shows the camera's name, or its room id when no name is set, and shows or
 * hides three icons for sound, fire and motion detection. Tapping a row passes that DeviceCam to
 * the activity's envoiTimeTable. The adapter reads the caller's list directly, so edits to it
 * appear only after a RecyclerView notify call.
 */
package com.belvidex.controller.adapter.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.model.devicecams.DeviceCam;

import java.util.ArrayList;

public class RecyclerAdapterCam extends RecyclerView.Adapter< RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it on every call.
     */
    public ArrayList<DeviceCam> listeDeviceCam;
    private MainActivity activity;

    public final static int TYPE_REAL_DEVICE = 0;

    public RecyclerAdapterCam(MainActivity activity, ArrayList<DeviceCam> listeDeviceCam){
        this.activity = activity;
        this.listeDeviceCam = listeDeviceCam;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType){
            case TYPE_REAL_DEVICE:
                LayoutInflater inflaterRealDevice = LayoutInflater.from(parent.getContext());
                View v = inflaterRealDevice.inflate(R.layout.rowview_light_device_cam, parent, false);
                return new HolderCam(v);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DeviceCam deviceCam = listeDeviceCam.get(position);

        HolderCam holderCam = (HolderCam) holder;
        // Falls back to idRoom only when nom is null; an empty nom still shows as blank text.
        holderCam.textViewNomTel.setText(deviceCam.nom == null? deviceCam.idRoom : deviceCam.nom);
        // Each icon is set in both branches because recycled rows keep the visibility from their
        // previous binding.
        if (deviceCam.detectSound){
            holderCam.imageViewSound.setVisibility(View.VISIBLE);
        } else {
            holderCam.imageViewSound.setVisibility(View.GONE);
        }
        if (deviceCam.detectFire){
            holderCam.imageViewFire.setVisibility(View.VISIBLE);
        } else {
            holderCam.imageViewFire.setVisibility(View.GONE);
        }
        if (deviceCam.detectMotion){
            holderCam.imageViewMotion.setVisibility(View.VISIBLE);
        } else {
            holderCam.imageViewMotion.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind, so a tap reports the DeviceCam bound most
        // recently to this row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.envoiTimeTable(deviceCam);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_REAL_DEVICE;
    }

    @Override
    public int getItemCount() {
        return listeDeviceCam.size();
    }
}
