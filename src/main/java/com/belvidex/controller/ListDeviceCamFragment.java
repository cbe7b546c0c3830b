/*
 * Shows camera device rows that AdapterLinearLayoutDevice builds into a LinearLayout, with the
 * drawer menu icon in place of a back arrow. update creates a new adapter each time and passes it
 * a Runnable that calls update again, so the adapter can request a full rebuild. Every resume also
 * calls Alerts.checkDeleteAlerts.
 */
package com.belvidex.controller;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belvidex.R;
import com.belvidex.controller.adapter.device.AdapterLinearLayoutDevice;
import com.belvidex.model.alert.Alerts;
import com.belvidex.model.helper.ErrorHelper;

public class ListDeviceCamFragment extends ParentFragment {

    LinearLayout LinearLayout;
    AdapterLinearLayoutDevice adapterLinearLayoutDevice;

    private boolean shouldUpdate=true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_device_cams, container,false);

        LinearLayout=(LinearLayout)view.findViewById(R.id.tableLayout);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hasBack=false;
    }


    public void update() {

        try{
            // Falls back to a lookup in the activity when onCreateView has not set the field.
            if (this.LinearLayout == null)
                this.LinearLayout = (LinearLayout) activity.findViewById(R.id.tableLayout);

            adapterLinearLayoutDevice=new AdapterLinearLayoutDevice(activity, LinearLayout, new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
            adapterLinearLayoutDevice.buildlinearLayout();
        }catch (Exception e){
            e.printStackTrace();
            ErrorHelper.logError("error update listeDevice Cam",e.toString());
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        Alerts.checkDeleteAlerts(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set after super.onActivityCreated, so it replaces the back arrow that setTopBar
        // installs.
        activity.toolbar.setNavigationIcon(R.drawable.menu);
        activity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });


        update();

    }

}
