/*
 * Base for the app's screens. It keeps the host MainActivity and, once that activity is created,
 * makes the toolbar the action bar, shows a back arrow and unlocks the drawer. Subclasses call
 * super first and then override the title, the icon or whether the bar is shown.
 */
package com.belvidex.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.belvidex.MainActivity;
import com.belvidex.R;

public class ParentFragment extends Fragment {


    static boolean shouldReshapeStatusBar=true;
    protected boolean hasBack=true;
    protected MainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is cast to MainActivity, so any other host activity throws ClassCastException.
        // Only the first value is kept.
        if(context instanceof Activity && activity==null)  activity=(MainActivity)context;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTopBar();
    }

    public void setTopBar(){
            activity.getSupportActionBar().show();
            activity.getSupportActionBar().setTitle(activity.getString(R.string.app_name));
            // show and setTitle act on whatever action bar is current before this call; the
            // toolbar becomes the action bar only here.
            activity.setSupportActionBar(activity.toolbar);
            activity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            activity.toolbar.setNavigationIcon(R.drawable.retour);
            activity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();

                }
            });

    }
}
