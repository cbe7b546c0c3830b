/*
 * Lists the devices returned by DeviceCams.getDevices in a RecyclerView through
 * RecyclerAdapterCam. Each call to update reloads the list and attaches a new adapter. It runs
 * once the activity is created, after the title is set.
 */
package com.belvidex.controller;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.R;
import com.belvidex.controller.adapter.device.RecyclerAdapterCam;
import com.belvidex.model.devicecams.DeviceCam;
import com.belvidex.model.devicecams.DeviceCams;

import java.util.ArrayList;

public class SelectionCamFragment extends ParentFragment {

    private RecyclerView recyclerView;
    private RecyclerAdapterCam adapter;
    LinearLayoutManager mLinearLayoutManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_selection_cam, container,false);

        recyclerView=view.findViewById(R.id.recyclerView);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    public void update(){

        // The list is fetched fresh on every call and is not kept in a field.
        ArrayList<DeviceCam> lesDevices= DeviceCams.getDevices(activity);

        // Vertical and not reversed. This replaces mLinearLayoutManager, which onActivityCreated
        // installs just before calling update.
        LinearLayoutManager firstVerticalManager = new LinearLayoutManager( activity, RecyclerView.VERTICAL, false );
        recyclerView.setLayoutManager(firstVerticalManager);

        adapter = new RecyclerAdapterCam(activity, lesDevices);
        recyclerView.setAdapter(adapter);



    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.toolbar.setTitle(R.string.select_cam);


        mLinearLayoutManager = new LinearLayoutManager(activity);
        // Replaced at once by the manager that update creates, so that manager is the one that
        // lays out the list.
        recyclerView.setLayoutManager(mLinearLayoutManager);


        update();
    }



}
