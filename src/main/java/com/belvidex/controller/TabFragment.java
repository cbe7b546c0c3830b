/*
 * Shows the presentation layout and, once the activity exists, turns the toolbar's navigation icon
 * into a menu button that opens the activity's drawer from the left edge.
 */
package com.belvidex.controller;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvidex.R;

public class TabFragment extends ParentFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_presentation, container, false);

        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The icon and its listener are set on the shared activity toolbar each time this
        // fragment's activity is created.
        activity.toolbar.setNavigationIcon(R.drawable.menu);
        activity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });
    }
}
