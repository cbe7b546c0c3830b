/*
 * Full-screen screen holding the two mode buttons from its layout. After the base setup it hides
 * the action bar, locks the drawer closed and lays the content out under a transparent status bar.
 */
package com.belvidex.controller;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.drawerlayout.widget.DrawerLayout;

import com.belvidex.R;

public class SelectModeFragment extends ParentFragment {

    Button buttonVisionneuse;
    Button buttonCamera;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mode, container,false);

        buttonVisionneuse=view.findViewById(R.id.mode_visionneuse);
        buttonCamera=view.findViewById(R.id.mode_camera);



        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.getSupportActionBar().hide();
        activity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        // These flags are set on the activity's window, not on this fragment's view, so they stay
        // in force after this screen until something else changes them.
        View decorView = activity.getWindow().getDecorView();
// Lay the content out behind a transparent status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        // setStatusBarColor exists only from API 21, so older systems keep their default status
        // bar colour.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }



    }

}
