/*
 * Wires the navigation drawer's rows to actions on the main activity. setDrawer is static and
 * keeps no state. The view passed in must hold all six row ids and the title id, since each lookup
 * is used without a null check. It also sets the drawer title in the GoodDog.otf font from the
 * app's assets; Typeface.createFromAsset throws if that asset is missing.
 */
package com.belvidex.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.model.SessionManager;

public class DrawerLeft {

    public static void setDrawer(final MainActivity activity, View viewParent){

        View layoutHome = viewParent.findViewById(R.id.home);
        View layoutHelp = viewParent.findViewById(R.id.help);
        View layoutTimetable = viewParent.findViewById(R.id.timetable);
        View layoutNote= viewParent.findViewById(R.id.note);
        View layoutQuit= viewParent.findViewById(R.id.quit);
        View layoutRefresh= viewParent.findViewById(R.id.refresh);

        TextView title=viewParent.findViewById(R.id.appname);
        Typeface font =Typeface.createFromAsset(activity.getAssets(), "GoodDog.otf");
        title.setTypeface(font);
        title.setText(activity.getString(R.string.app_name));

        layoutHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home only closes the drawer and opens nothing new.
                activity.closeDrawers();

            }
        });

        layoutTimetable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.envoiSelectionCam();
            }
        });

        layoutHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.envoiChatHelp();
            }
        });

        // Refresh runs three activity calls in order: close the drawer, rebuild the peer
        // connection, then recreate the app.
        layoutRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.closeDrawers();
                activity.rebuildPeerConnection();
                activity.recreateApp();
            }
        });

        layoutNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a market: link to this app's own listing from the installed package name,
                // so the link follows the app id.
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // To count with Play market backstack, After pressing back button,
                // to taken back to our application, we need to add following flags to intent.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                try {
                    // has_noted is stored before the store is opened, so it is set even when no
                    // app handles the market intent and the web fallback below runs instead.
                    SessionManager.getSession(activity).setBoolean("has_noted",true);
                    activity.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // Reached when no app handles market: links; the same listing is opened over
                    // HTTP in whatever app handles web links.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
            }
        });

        layoutQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Cancels intentRestart through WhileRecordingCameraFragment.mgr. Any
                    // exception, such as from a field that is still null, is swallowed so the exit
                    // below always runs.
                    WhileRecordingCameraFragment.mgr.cancel(WhileRecordingCameraFragment.intentRestart);
                }catch (Exception e){

                }

                // Ends the whole process with status 2 instead of finishing only the activity, so
                // no activity lifecycle callbacks run first.
                System.exit(2);
            }
        });
    }

}
