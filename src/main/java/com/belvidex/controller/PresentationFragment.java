/*
 * Splash screen that stays up until the session holds an FCM token. It hides the action bar, locks
 * the drawer closed, and fades in and then shows a loading indicator. A background loop checks the
 * session every 7 s on the UI thread. Once a token is there, it stores device details, logs in
 * through User.login if the user is not logged in yet, and then calls envoiPrincipal. The loop and
 * its UI callbacks share only the keepPolling flag.
 */
package com.belvidex.controller;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.belvidex.R;
import com.belvidex.model.SessionManager;
import com.belvidex.model.User;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class PresentationFragment extends ParentFragment  {

    TextView textViewAppName;

    /**
     * Set to true right after envoiPrincipal is called, on either the logged-in or the login path.
     */
    boolean isFCMOK=false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_presentation, container,false);

        textViewAppName=(TextView)view.findViewById(R.id.appname);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.getSupportActionBar().hide();
        activity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        Typeface font =Typeface.createFromAsset(activity.getAssets(), "GoodDog.otf");
        textViewAppName.setTypeface(font);
        textViewAppName.setText(getString(R.string.app_name));


        // Fades the indicator view to full opacity over 1000 ms, about as long as the thread below
        // waits before calling show.
        activity.findViewById(R.id.av).animate().alpha(1).setDuration(1000);


        new Thread(new Runnable() {
            public void run() {
                try {

                                // Waits about as long as the fade, then calls show on the UI
                                // thread, where views may be touched.
                                Thread.sleep(1000);
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Errors are ignored, so a view that is missing or of
                                        // another type by then does not crash the app.
                                        try {
                                            AVLoadingIndicatorView av=(AVLoadingIndicatorView) activity.findViewById(R.id.av);
                                            av.show();
                                        }catch (Exception e){

                                        }
                                    }
                                });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).

        start();

        // Poll every 7 s, while the splash is shown, until an FCM token is stored, then register the
        // device and continue
        new Thread(new Runnable() {
            public void run() {
                // True means keep polling. The UI callback sets it to false once a token exists.
                AtomicBoolean keepPolling = new AtomicBoolean(true);
                // isAdded also ends the loop once the fragment is detached, so polling stops if
                // the splash is removed before a token arrives.
                while(keepPolling.get() && isAdded()){
                    try {
                        Thread.sleep(7000);
                        // The check runs on the UI thread while the loop keeps sleeping. The flag
                        // is only seen as false on a later pass, up to 7 s afterwards, which then does
                        // nothing.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {

                                if(SessionManager.getSession(activity).getString("fcm_token",null)==null){

                                }else if(keepPolling.get()){
                                    keepPolling.set(false);

                                    SessionManager sessionManager=SessionManager.getSession(activity);

                                    //indication si le tel est android/ios
                                    sessionManager.setString("ios_token", "no");

                                    sessionManager.setString("tel_type", "android");

                                    // Gives the name of the default locale's language in that
                                    // locale, such as English for an English locale.
                                    sessionManager.setString("language", Locale.getDefault().getDisplayLanguage());
                                    sessionManager.setString("tel_nom", Build.MODEL);
                                    // Stored next to the model name so the session holds an
                                    // identifier for this device.
                                    sessionManager.setString("tel_id", Settings.Secure.getString(activity.getContentResolver(),
                                            Settings.Secure.ANDROID_ID));

                                    // If the user is already logged in, the app goes straight on.
                                    // Otherwise it logs in first and moves on only from the
                                    // callback, after duree_m is reset to 0.
                                    if(SessionManager.getSession(activity).getBoolean("is_logged",false)){
                                        activity.envoiPrincipal();
                                        isFCMOK=true;
                                    }else{
                                        Runnable r=new Runnable() {
                                            @Override
                                            public void run() {
                                                SessionManager.getSession(activity).setString("duree_m",String.valueOf(0));
                                                activity.envoiPrincipal();
                                                isFCMOK=true;
                                            }
                                        };

                                            // Nothing moves on here. r is handed to User.login,
                                            // and navigation happens only when that call runs it.
                                            User.login(activity,r);

                                    }

                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        // An interrupt is printed and the loop goes on while the flag is true and
                        // the fragment is attached.
                        e.printStackTrace();
                    }
                }
            }
        }).

        start();



    }

}
