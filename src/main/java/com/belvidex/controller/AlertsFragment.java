/*
 * Shows the alerts of one camera device in a RecyclerView. deviceCam must be set before the
 * fragment reaches onActivityCreated, which attaches a top-to-bottom layout manager and calls
 * update to load the list. The alert list is static, so every instance and the static
 * newVideoProgress share it. newVideoProgress writes playback progress into that list, and update
 * carries the progress across reloads. updateProgress limits how often the adapter's
 * updateProgress is called.
 */
package com.belvidex.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.R;
import com.belvidex.controller.adapter.alert.RecyclerAdapterAlert;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.alert.Alerts;
import com.belvidex.model.databases.DatabaseAlerts;
import com.belvidex.model.devicecams.DeviceCam;

import java.util.ArrayList;

public class AlertsFragment extends ParentFragment {

    public DeviceCam deviceCam;

    LinearLayoutManager linearLayoutManager;
    RecyclerView recyclerView;
    RecyclerAdapterAlert recyclerAdapterAlert;

    /**
     * Static so that progress written by newVideoProgress outlives a fragment instance; each
     * update replaces it with a new list rather than clearing it.
     */
    static private ArrayList<Alert> listeAlerts=new ArrayList<>();
    /**
     * Time in ms of the last adapter progress call; 0 means no call has been seen yet.
     */
    long lastUpdateRecyclerView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_alerts, container,false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        activity.toolbar.setTitle(getString(R.string.evenements));

        linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setReverseLayout(false);
        recyclerView.setLayoutManager(linearLayoutManager);

        update();
    }

    public void updateProgress(String iden){
        // The first call only stamps the time. After that the adapter is reached at most once per
        // second: with a stamp at 0 ms, a call at 500 ms is dropped, and one at 1200 ms passes and
        // moves the stamp to 1200.
        if(lastUpdateRecyclerView==0){
            lastUpdateRecyclerView=System.currentTimeMillis();
        }else{
            if(System.currentTimeMillis()>(lastUpdateRecyclerView+1000)){
                recyclerAdapterAlert.updateProgress(iden);
                lastUpdateRecyclerView=System.currentTimeMillis();
            }
        }
    }

    public void update(){
        // Reads deviceCam.idUser, so deviceCam must be assigned by now or this throws a
        // NullPointerException.
        new DatabaseAlerts(activity).resetCount(deviceCam.idUser);

        // The old list is kept so that each new alert with the same identifiant inherits its
        // videoProgress; without this, a reload would reset the progress shown.
        ArrayList<Alert> l=listeAlerts;
        AlertsFragment.listeAlerts=Alerts.getAlerts(deviceCam.idUser,activity);


        for (Alert alert:l){
            for(Alert alert2:listeAlerts){
                if(alert.identifiant.equals(alert2.identifiant)){
                    alert2.videoProgress=alert.videoProgress;
                }
            }
        }

        // A fresh adapter over the new list replaces the old one on every update.
        recyclerAdapterAlert=new RecyclerAdapterAlert(activity,listeAlerts);
        recyclerView.setAdapter(recyclerAdapterAlert);
    }

    static public void newVideoProgress(String id, int progress){
        {
            for(Alert ev: listeAlerts){
                if(ev.identifiant.equals(id)) ev.videoProgress=progress;
            }
        }
    }


}
