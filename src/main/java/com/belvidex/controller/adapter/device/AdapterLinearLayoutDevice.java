/*
 * Renders a vertical list of remote camera devices into a given LinearLayout and keeps each row in
 * step with that device's live events. buildlinearLayout clears the layout, inflates one row per
 * entry of the shared DeviceCams.listDeviceCams, binds each row through setRow, then appends a
 * closing row with a tutorial link, the user's own room id and an invite dialog. setRow registers
 * a DeviceCam.Callback whose handlers post view work to the UI thread. A new alert rebuilds the
 * whole list, and a dropped connection runs the reDraw callback. The constructor may also start
 * one process-wide background minute counter that can offer a rating prompt.
 */
package com.belvidex.controller.adapter.device;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.model.SessionManager;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.databases.DatabaseAlerts;
import com.belvidex.model.devicecams.DeviceCam;
import com.belvidex.model.devicecams.DeviceCams;
import com.belvidex.model.helper.AlertDialogHelper;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.helper.PermissionHelper;
import com.belvidex.model.helper.ScanHelper;
import com.belvidex.model.requete.DuringTaskDo;
import com.belvidex.model.requete.ResponseRoute;
import com.belvidex.model.requete.Router;
import com.belvidex.model.webRTC.SendDataChannelData;
import com.belvidex.view.BatteryView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class AdapterLinearLayoutDevice {
    /**
     * Run when a device's connection flag turns false, inside a try block so that any exception it
     * throws is only logged.
     */
    Runnable reDraw;
    MainActivity activity;
    /**
     * After each build this is the same list object as DeviceCams.listDeviceCams, not a copy, so
     * changes made to that list elsewhere are seen here.
     */
    ArrayList<DeviceCam> contacts;
    /**
     * Filled during each build and keyed by idUser. A device whose idUser is already present
     * replaces the earlier entry, and no entry is removed here.
     */
    HashMap<String,DeviceCam> dictDevice = new HashMap();
    LinearLayout linearLayout;
    /**
     * Static, so at most one minute-counter thread is started per process however many adapters
     * are built. It stays null until a constructor sees a non-empty device list.
     */
    static Executor executorTimeCount;


    public AdapterLinearLayoutDevice(MainActivity activity,LinearLayout linearLayout,Runnable reDraw){

        this.activity = activity;
        this.linearLayout = linearLayout;

        this.reDraw = reDraw;


        // The counter starts only when devices are already listed and no earlier instance has
        // started it. Later instances skip this block, so the loop keeps using the first
        // instance's activity.
        if(DeviceCams.listDeviceCams != null && DeviceCams.listDeviceCams.size() > 0 && executorTimeCount == null) {


            executorTimeCount = Executors.newSingleThreadExecutor();

            executorTimeCount.execute(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // Each pass sleeps one minute, then adds one to the minute count
                            // stored in the session under duree_m. With nothing stored, the
                            // default "0" gives 1 on the first pass.
                            Thread.sleep(60 * 1000);
                            long duration = Long.valueOf(SessionManager.getSession(activity).getString("duree_m", "0")) + 1;
                            SessionManager.getSession(activity).setString("duree_m", String.valueOf(duration));


                            // The check runs every 30th minute. For example, a stored 59 becomes
                            // 60, and 60 % 30 == 0, so the check runs; 61 through 89 skip it.
                            if (duration % 30 == 0) {

                                // The prompt is offered only until the user accepts it, which sets
                                // has_noted, and only when the alerts database holds at least one
                                // row.
                                if (!SessionManager.getSession(activity).getBoolean("has_noted", false)) {
                                    DatabaseAlerts db = new DatabaseAlerts(activity);
                                    long number = db.numberOfRows();
                                    if (number > 0) {

                                        // Dialogs must be built on the UI thread, so the prompt is
                                        // posted there from this background loop.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                AlertDialogHelper.createAlertDialogNoInputDrawable(activity, new Callable() {
                                                    @Override
                                                    public Object call() throws Exception {
                                                        // Runs when the user confirms. It marks has_noted,
                                                        // then opens the store listing for this package
                                                        // through the market URI scheme.
                                                        SessionManager.getSession(activity).setBoolean("has_noted", true);
                                                        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                                                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                                        try {
                                                            SessionManager.getSession(activity).setBoolean("has_noted", true);
                                                            activity.startActivity(goToMarket);
                                                        } catch (ActivityNotFoundException e) {
                                                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                                                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                                                        }
                                                        return null;
                                                    }
                                                }, activity.getString(R.string.pleasenote), activity.getString(R.string.yes), true, activity.getString(R.string.informations), SweetAlertDialog.SUCCESS_TYPE);

                                            }
                                        });

                                    }
                                }

                            }
                        } catch (InterruptedException e) {
                            // Only an interruption is caught. It is printed, and the loop carries
                            // on with the next minute.
                            e.printStackTrace();
                        }
                    }
                }
            });
        }



    }

    /**
     * Discards every existing row and rebuilds the list from DeviceCams.listDeviceCams, which must
     * be non-null because size() is called on it. It edits views, so it must run on the UI thread.
     * onNewAlert calls it again after each alert.
     */
    public void buildlinearLayout() {

        contacts = DeviceCams.listDeviceCams;
        // Clearing first drops the old rows and their listeners, so repeated builds never leave
        // duplicate rows.
        linearLayout.removeAllViews();
        for (int i =0;i < contacts.size(); i++) {
                View rowView = View.inflate(activity, R.layout.rowview_device_cam,null);
                dictDevice.put(contacts.get(i).idUser,contacts.get(i));
                linearLayout.addView(rowView);

                setRow(rowView, contacts.get(i));

            ErrorHelper.logError("rowView should be done", contacts.get(i).toString());

        }

        // The closing row always follows the device rows, even when the list is empty.
        View rowView = View.inflate(activity, R.layout.rowview_last_device_cam,null);
        linearLayout.addView(rowView);

        ErrorHelper.logError("last one rowview should be good");

        View v = rowView.findViewById(R.id.tutorial);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helpVideo request runs with a progress dialog. Only an answer of OK opens a
                // video, and it passes the response's url field as the id; any other answer does
                // nothing.
                Router.helpVideo.duringTaskDo(DuringTaskDo.progressDial).execute(activity, new HashMap(), new ResponseRoute() {
                    @Override
                    public void onResponseJSON(JSONObject o) {
                        String action = o.optString("answer", "");

                        switch (action) {
                            case "OK":

                                watchYoutubeVideo(activity, o.optString("url"));

                        }

                    }
                });
            }
        });

        View inviteFriend = rowView.findViewById(R.id.invite_friend);

        TextView yourId = (TextView) rowView.findViewById(R.id.yourid);

        // Shows the user's own room id from the session. When none is stored, string concatenation
        // yields the text null after the label.
        yourId.setText(activity.getString(R.string.yourid)+" "+SessionManager.getSession(activity).getString("room_id",null));


        inviteFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(activity)
                        .title(R.string.enterid)
                        .positiveText(R.string.valider)
                        .negativeText(R.string.annuler)
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input(activity.getString(R.string.enterid), "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {

                                // Input equal to the user's own room id (the session value, or a
                                // fixed default when none is stored) shows an information dialog
                                // and sends no request.
                                if(input.toString().equals(SessionManager.getSession(activity).getString("room_id","alphabee"))){
                                    AlertDialogHelper.createAlertDialogNoInputDrawable(activity,null,activity.getString(R.string.thisyourid),activity.getString(R.string.ok),false,activity.getString(R.string.informations),SweetAlertDialog.SUCCESS_TYPE);

                                }else {

                                    HashMap<String, Object> myParams = new HashMap();
                                    // Otherwise the entered text is sent as id_room on the
                                    // sendInvitation route, with a progress dialog shown while it
                                    // runs.
                                    myParams.put("id_room", input.toString());
                                    Router.sendInvitation.duringTaskDo(DuringTaskDo.progressDial).execute(activity, myParams, new ResponseRoute() {
                                        @Override
                                        public void onResponseJSON(JSONObject o) {
                                            String action = o.optString("answer");

                                            switch (action) {
                                                case "OK":
                                                    String id_user_cible = o.optString("id_user_cible");
                                                    // An OK answer still counts as no match when
                                                    // id_user_cible is null or the literal text null.
                                                    // Any answer other than OK also shows the no-match
                                                    // warning.
                                                    if (id_user_cible == null || id_user_cible.equals("null")) {
                                                        AlertDialogHelper.createAlertDialogNoInputDrawable(activity, null, activity.getString(R.string.nomatchfound), activity.getString(R.string.suivant), false, activity.getString(R.string.informations), SweetAlertDialog.WARNING_TYPE);
                                                    } else {
                                                        AlertDialogHelper.createAlertDialogNoInputDrawable(activity, null, activity.getString(R.string.invitationsent), activity.getString(R.string.suivant), false, activity.getString(R.string.informations), SweetAlertDialog.SUCCESS_TYPE);
                                                    }
                                                    break;
                                                default:
                                                    AlertDialogHelper.createAlertDialogNoInputDrawable(activity, null, activity.getString(R.string.nomatchfound), activity.getString(R.string.suivant), false, activity.getString(R.string.informations), SweetAlertDialog.WARNING_TYPE);
                                                    break;
                                            }

                                        }
                                    });

                                }


                            }
                        }).show();

            }
        });

        // Requests a layout pass once all rows are added. PermissionHelper.check then runs with
        // the activity on every build.
        linearLayout.requestLayout();

        PermissionHelper.check(activity);



    }






    /**
     * Tries the video app's URI scheme first. When no activity handles it, it opens the same id on
     * the video site's web page; a failure of that second attempt is not caught.
     */
    private void watchYoutubeVideo(Context context, String id){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + id));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(webIntent);
        }
    }





    /**
     * Binds one device row. It finds the row's views, registers the device callback, then fills
     * the image, unseen count, connection state, detector icons, name and battery from deviceCam,
     * and finally wires the click handlers.
     */
    private void setRow(final View rowView, final DeviceCam deviceCam) {


        rowView.setTag(deviceCam.idUser);

        final TextView textViewDescription = (TextView) rowView.findViewById(R.id.description);

        TextView textViewDetecteurs = (TextView) rowView.findViewById(R.id.textViewDetecteur);

        final ImageView imageViewFire = (ImageView) rowView.findViewById(R.id.fire);
        final ImageView imageViewSound = (ImageView) rowView.findViewById(R.id.sound);
        final ImageView imageViewMotion = (ImageView) rowView.findViewById(R.id.motion);
        final ImageView imageViewFlood = (ImageView) rowView.findViewById(R.id.flood);
        final ImageView imageViewHuman = (ImageView) rowView.findViewById(R.id.human);
        final ImageView imageViewPhone = (ImageView) rowView.findViewById(R.id.phone);
        final ImageView imageViewAnimals = (ImageView) rowView.findViewById(R.id.animals);
        final ImageView imageViewEngines = (ImageView) rowView.findViewById(R.id.engines);
        final ImageView imageViewCrying = (ImageView) rowView.findViewById(R.id.crying);

        TextView textViewNomTel = (TextView) rowView.findViewById(R.id.nomTel);

        final ImageView imageViewSurface = (ImageView) rowView.findViewById(R.id.surface);

        final BatteryView batteryView = (BatteryView) rowView.findViewById(R.id.battery_view);

        final View settingsButton = rowView.findViewById(R.id.settings);

        final TextView textViewCount = (TextView) rowView.findViewById(R.id.countTextView);


        final View videoButton = rowView.findViewById(R.id.video);
        final View pressLive = rowView.findViewById(R.id.presslive);

        // Keeps the device screen on while this preview is shown in a window.
        imageViewSurface.setKeepScreenOn(true);

        View refreshButton = rowView.findViewById(R.id.refresh);

        // Rebuilds the peer connection first, then recreates the app.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 activity.rebuildPeerConnection();
                 activity.recreateApp();
            }
        });




        // Every handler that touches views posts that work with runOnUiThread. The views are
        // captured from this row, so after a rebuild only a new setRow call points the callback at
        // the new row.
        deviceCam.setCallback(new DeviceCam.Callback() {
            @Override
            public void onBatteryReceived(final Integer battery) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the battery view on the first level received, since binding hides
                        // it when powerBattery is null.
                        batteryView.setmLevel(battery);
                        batteryView.setVisibility(View.VISIBLE);


                    }
                });
            }

            @Override
            public void onNewAvatarReceived(final Bitmap avatar) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        // Shows the new avatar at once, then passes it with the activity to
                        // deviceCam.updateAvatar.
                        imageViewSurface.setImageBitmap(avatar);
                        deviceCam.updateAvatar(avatar,activity);



                    }
                });
            }

            @Override
            public void onNewAlert(final HashMap<String, String> data) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Records the alert for this device, then rebuilds the whole list so the
                        // unseen counts refresh. The rebuild replaces this row and registers a
                        // fresh callback.
                        Alert.alertInfoReceived(data, deviceCam.idUser, activity);


                        buildlinearLayout();

                        activity.newAlertLoaded();


                    }
                });
            }

            @Override
            public void onIceConnected() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the live button and a green connected label.
                        pressLive.setVisibility(View.VISIBLE);
                        textViewDescription.setText(activity.getString(R.string.connected));
                        textViewDescription.setTextColor(activity.getResources().getColor(R.color.green_dark));
                    }

                });
            }
            @Override
            public void inVideoCall() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reports, as an error dialog, that the device is already in a call.
                        AlertDialogHelper.createAlertDialogNoInputDrawable(activity,null,activity.getString(R.string.alreadyincall),activity.getString(R.string.ok),false,activity.getString(R.string.informations),SweetAlertDialog.ERROR_TYPE);
                    }
                });
            }


            @Override
            public void onVideoProgress(final String identifiant,final int percentage){

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.newVideoProgress(identifiant,percentage);
                    }
                });
            }

            @Override
            public void onVideoReceived(final String identifiant, final String path) {
                // Unlike the other handlers, the alert record, media scan and acknowledgement run
                // on the calling thread. Only newAlertLoaded is posted to the UI thread.
                Alert.alertVideoReceived(identifiant, path, deviceCam.idUser, activity);

                ScanHelper.scanFiles(new String[]{path},activity);
                // Acknowledges the video by sending type alert-received with the same identifiant
                // over this device's data channel.
                HashMap<String, String> data = new HashMap();
                data.put("type", "alert-received");
                data.put("identifiant", identifiant);
                SendDataChannelData.send(data, activity.getPeerConnectionDataChannel(deviceCam.idUser));


                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        activity.newAlertLoaded();

                    }
                });



            }

            @Override
            public void onWebRTCMessage(final HashMap<String, String> data) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        activity.newWebRTCMessageForClient(data);

                    }
                });
            }

            @Override
            public void onIceConnectionChanged(PeerConnection.IceConnectionState newState) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Boolean.FALSE.equals avoids unboxing a null flag. False means the link
                        // dropped: the peer connection is rebuilt, the row shows disconnected, and
                        // reDraw runs. Null shows connecting. True changes nothing here, because
                        // onIceConnected handles that case.
                        if(Boolean.FALSE.equals(deviceCam.isPeerConnectionOK)) {
                            activity.rebuildPeerConnection();
                            pressLive.setVisibility(View.INVISIBLE);
                            textViewDescription.setText(activity.getString(R.string.deconnected));
                            textViewDescription.setTextColor(activity.getResources().getColor(R.color.red_dark));
                            // run a redraw here
                            try {

                                reDraw.run();

                            }catch (Exception e){
                                e.printStackTrace();
                                ErrorHelper.logError("error adapter linear",e.toString());
                            }
                        }else {
                            if (deviceCam.isPeerConnectionOK == null) {
                                pressLive.setVisibility(View.INVISIBLE);
                                textViewDescription.setText(activity.getString(R.string.connecting));
                                textViewDescription.setTextColor(activity.getResources().getColor(R.color.gray));
                            }
                        }


                    }
                });


            }




        });


       // A stored image path is loaded with NO_CACHE, so a file rewritten at the same path is read
       // again rather than served from memory.
       if(deviceCam.imagePath != null) {
           ErrorHelper.logError("I have an image path",deviceCam.imagePath);
           File imgFile = new  File(deviceCam.imagePath);

           Picasso.with(activity).load(imgFile).fit().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE).into(imageViewSurface);

       }else {
          Picasso.with(activity).load(R.id.video).fit().centerCrop().into(imageViewSurface);
       }

        // Counts unseen alerts for this device. Zero hides the badge but keeps its space
        // (INVISIBLE); a count of 3, for example, shows the text 3.
        int count = new DatabaseAlerts(activity).getCountUnseenAlert(deviceCam.idUser);
        ErrorHelper.logError("count seen id user"+deviceCam.idUser,count);
        if(count == 0) {

            textViewCount.setVisibility(View.INVISIBLE);
        }else {

            textViewCount.setVisibility(View.VISIBLE);
            textViewCount.setText(count+"");
        }

         // isPeerConnectionOK has three states: null while connecting, true when connected, and
         // false when disconnected.
         if(deviceCam.isPeerConnectionOK == null) {
             textViewDescription.setText(activity.getString(R.string.connecting));
             textViewDescription.setTextColor(activity.getResources().getColor(R.color.gray));

             // timer to say that it's not connected
             new Thread(new Runnable() {
                 @Override
                 public void run() {
                     try {
                         Thread.sleep(60 * 1000);
                         activity.runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              if(deviceCam.isPeerConnectionOK == null) {
                                  textViewDescription.setText(activity.getString(R.string.deconnected));
                                  textViewDescription.setTextColor(activity.getResources().getColor(R.color.red_dark));
                              }
                          }
                      });
                     } catch (InterruptedException e) {
                         e.printStackTrace();
                     }
                 }
             }).start();


             pressLive.setVisibility(View.INVISIBLE);
         }else if(deviceCam.isPeerConnectionOK) {
             textViewDescription.setText(activity.getString(R.string.connected));
             textViewDescription.setTextColor(activity.getResources().getColor(R.color.green_dark));
             pressLive.setVisibility(View.VISIBLE);
         }else {
             textViewDescription.setText(activity.getString(R.string.deconnected));
             textViewDescription.setTextColor(activity.getResources().getColor(R.color.red_dark));
             pressLive.setVisibility(View.INVISIBLE);
         }

        ErrorHelper.logError("immonde deviceCam",deviceCam.toString());
        // Each detector flag either shows its icon or hides it with GONE, so a disabled detector
        // takes no space in the row.
        if(deviceCam.detectSound) {
            imageViewSound.setVisibility(View.VISIBLE);
        }else{
            imageViewSound.setVisibility(View.GONE);
        }
        if(deviceCam.detectFire) {
            imageViewFire.setVisibility(View.VISIBLE);

        }else {
            imageViewFire.setVisibility(View.GONE);

        }
        if(deviceCam.detectMotion) {
            imageViewMotion.setVisibility(View.VISIBLE);
        }else {
            imageViewMotion.setVisibility(View.GONE);

        }
        if(deviceCam.detectFlood) {
            imageViewFlood.setVisibility(View.VISIBLE);
        }else {
            imageViewFlood.setVisibility(View.GONE);

        }
        if(deviceCam.detectHuman) {
            imageViewHuman.setVisibility(View.VISIBLE);
        }else {
            imageViewHuman.setVisibility(View.GONE);

        }
        if(deviceCam.detectAnimals) {
            imageViewAnimals.setVisibility(View.VISIBLE);
        }else {
            imageViewAnimals.setVisibility(View.GONE);

        }
        if(deviceCam.detectPhone) {
            imageViewPhone.setVisibility(View.VISIBLE);
        }else {
            imageViewPhone.setVisibility(View.GONE);

        }
        if(deviceCam.detectEngines) {
            imageViewEngines.setVisibility(View.VISIBLE);
        }else {
            imageViewEngines.setVisibility(View.GONE);

        }
        if(deviceCam.detectCrying) {
            imageViewCrying.setVisibility(View.VISIBLE);
        }else {
            imageViewCrying.setVisibility(View.GONE);

        }

        // Uses idRoom as the label when the device has no name.
        textViewNomTel.setText(deviceCam.nom == null?deviceCam.idRoom:deviceCam.nom);

        // A null level hides the battery view but keeps its space; onBatteryReceived shows it
        // later.
        if(deviceCam.powerBattery == null){
            batteryView.setVisibility(View.INVISIBLE);
        }else {
            batteryView.setVisibility(View.VISIBLE);
            batteryView.setmLevel(deviceCam.powerBattery);
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Opening the live view needs the flag to be true, and the null check avoids
                // unboxing. It first sends type mic-enable over the data channel, then opens the
                // full-screen view with that same channel; otherwise a long toast says the device
                // is not connected.
                if(deviceCam.isPeerConnectionOK != null && deviceCam.isPeerConnectionOK) {
                    HashMap <String,String>data = new HashMap();
                    data.put("type","mic-enable");
                    SendDataChannelData.send(data,activity.getPeerConnectionDataChannel(deviceCam.idUser));

                    activity.envoiFullScreenFragment(activity.getPeerConnectionDataChannel(deviceCam.idUser));

                }else {
                    Toast.makeText(activity,activity.getString(R.string.devicenotconnected),Toast.LENGTH_LONG).show();
                }


            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings and alerts screens both receive this row's deviceCam.
                activity.envoiSettings(deviceCam);
            }
        });

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.envoiAlerts(deviceCam);
            }
        });




    }





}
