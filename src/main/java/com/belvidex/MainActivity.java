/*
 * Single activity that hosts every screen as a fragment in one container, and owns the app's
 * long-lived connections. onCreate sets up crash logging, the layout, the drawer and the database,
 * picks the first screen, then starts the peer connection managers, the socket and a connectivity
 * receiver. The showDynamicFragment method performs every screen change: it adds the new screen to
 * the back stack or clears the stack so the new screen becomes the root. WebRTC data channel
 * messages arrive through newWEBRTCMessageForDevice and newWebRTCMessageForClient and go to
 * whichever call fragment is currently shown. The socket and the broadcast receiver follow the
 * lifecycle, and a timer started in onPause can end the process if the app stays in the background
 * with no clients stored.
 */
package com.belvidex;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.jzvd.JZVideoPlayer;

import com.crashlytics.android.Crashlytics;
import com.belvidex.controller.AlertsFragment;
import com.belvidex.controller.DrawerLeft;
import com.belvidex.controller.FullScreenFragment;
import com.belvidex.controller.InviteClientFragment;
import com.belvidex.controller.ListDeviceCamFragment;
import com.belvidex.controller.LoginFragment;
import com.belvidex.controller.ParentFragment;
import com.belvidex.controller.PresentationFragment;
import com.belvidex.controller.SelectModeFragment;
import com.belvidex.controller.SelectionCamFragment;
import com.belvidex.controller.SettingsFragment;
import com.belvidex.controller.TchatFragment;
import com.belvidex.controller.TimeTableFragment;
import com.belvidex.controller.VideoCallFragment;
import com.belvidex.controller.VideoPlayerFragment;
import com.belvidex.controller.WhileRecordingCameraFragment;
import com.belvidex.model.CacheClavier;
import com.belvidex.model.SessionManager;
import com.belvidex.model.SyncNotifs;
import com.belvidex.model.Token;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.chat.chatmessage.TypeChat;
import com.belvidex.model.databases.DatabaseClients;
import com.belvidex.model.databases.DatabaseCreation;
import com.belvidex.model.devicecams.DeviceCam;
import com.belvidex.model.engineer.EngineerManager;
import com.belvidex.model.fcm.CSocket;
import com.belvidex.model.fcm.NetworkChangeReceiver;
import com.belvidex.model.fcm.Notification;
import com.belvidex.model.helper.AlertDialogHelper;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.helper.PermissionHelper;
import com.belvidex.model.helper.ScreenCapturerHelper;
import com.belvidex.model.requete.DuringTaskDo;
import com.belvidex.model.requete.ResponseRoute;
import com.belvidex.model.requete.Router;
import com.belvidex.model.webRTC.PCDataChannelClientManager;
import com.belvidex.model.webRTC.PCDataChannelDeviceManager;
import com.belvidex.model.webRTC.PeerConnectionDataChannel;
import com.belvidex.model.webRTC.SendDataChannelData;
import com.squareup.picasso.Target;

import io.fabric.sdk.android.Fabric;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Static and replaced with a new instance on each onCreate, so other code always sees the one
     * made by the latest activity.
     */
    public static EngineerManager engineerManager;
    /**
     * Stays null until other code assigns it; onActivityResult forwards results to it only when it
     * is set.
     */
    public static ScreenCapturerHelper screenCapturerHelper;

    /**
     * Created in onCreate; disconnected in onPause and onDestroy and reconnected in onResume and
     * onInternetConnected, so it must not be used before onCreate.
     */
    private CSocket socket;

    public StartWithBundle startWithBundle;

    public DrawerLayout mDrawerLayout;
    public Toolbar toolbar;


    /**
     * Used as a set: the value "1" is never read. An added Target stays reachable through this map
     * until removeTarget is called.
     */
    private HashMap<Target, Object> hashMapTarget = new HashMap<>();

    /**
     * Not always on screen: updateAlerts and updateListCams call update on it even when another
     * fragment is shown. envoiPrincipal and recreateTab replace it with a new instance.
     */
    public ListDeviceCamFragment principalFragment = new ListDeviceCamFragment();

    /**
     * Peer connections keyed by target user id, with at most one per id.
     */
    private HashMap<String, PeerConnectionDataChannel> listPeerConnectionClient = new HashMap();

    /**
     * Volatile because the pause timer thread reads it while the UI thread writes it in onPause
     * and onResume.
     */
    public volatile boolean isForeground = true;

    /** Counts the pauses, so that only the timer of the latest pause can kill the process. */
    private volatile int pauses;

    /**
     * Both managers are built during field setup with this activity, so they exist before onCreate
     * runs.
     */
    public final PCDataChannelClientManager pCClientManager = new PCDataChannelClientManager(this);
    public final PCDataChannelDeviceManager pCDeviceManager = new PCDataChannelDeviceManager(this);

    /**
     * A second connection for the same id replaces the first in the map.
     */
    public void addPeerConnectionDataChannel(PeerConnectionDataChannel peerConnectionDataChannel, String idUserCible) {

        listPeerConnectionClient.put(idUserCible, peerConnectionDataChannel);

    }

    /**
     * Returns the map itself, not a copy, so changes made by the caller change the activity's
     * state.
     */
    public HashMap<String, PeerConnectionDataChannel> getListPeerConnectionClient() {

        return listPeerConnectionClient;
    }

    public void removePeerConnectionDataChannel(String idUserCible) {

        listPeerConnectionClient.remove(idUserCible);

    }

    /**
     * Returns null when no connection is stored for the id.
     */
    public PeerConnectionDataChannel getPeerConnectionDataChannel(String idUserCible) {

        return listPeerConnectionClient.get(idUserCible);

    }

    public void addTarget(Target target) {

        hashMapTarget.put(target, "1");

    }

    public void removeTarget(Target target) {

        hashMapTarget.remove(target);

    }

    /**
     * Must run after setContentView, since the drawer is looked up in the inflated layout.
     */
    private void setmDrawerLayout() {

        mDrawerLayout = findViewById(R.id.drawer_layout);
        DrawerLeft.setDrawer(this, mDrawerLayout);

    }

    /**
     * Only the target user id is handed to the new fragment, which is added to the back stack so
     * Back returns to the previous screen.
     */
    public void envoiFullScreenFragment(PeerConnectionDataChannel peerConnectionDataChannel) {

        FullScreenFragment fullScreenFragment = new FullScreenFragment();
        ErrorHelper.logError("new full screen fragment", peerConnectionDataChannel.idUserCible);
        fullScreenFragment.idUserCible = peerConnectionDataChannel.idUserCible;
        showDynamicFragment(fullScreenFragment, true);

    }

    /**
     * When the list is already showing, it is refreshed in place. Otherwise a new list becomes the
     * root screen, and the back stack is cleared.
     */
    public void envoiPrincipal() {

        if (getCurrentFragment() instanceof ListDeviceCamFragment) {

            principalFragment.update();

        } else {

            principalFragment = new ListDeviceCamFragment();

            showDynamicFragment(principalFragment, false);

        }

    }

    /**
     * The principal list is refreshed in every case, after the alerts screen if that screen is
     * showing.
     */
    public void updateAlerts() {

        if (getCurrentFragment() instanceof AlertsFragment) {

            ((AlertsFragment) getCurrentFragment()).update();

        }

        principalFragment.update();

    }

    public void updateListCams() {

        principalFragment.update();
    }


    /**
     * Unlike envoiPrincipal, always builds a new list and clears the back stack, even when a list
     * is already showing.
     */
    public void recreateTab() {

        principalFragment = new ListDeviceCamFragment();

        showDynamicFragment(principalFragment, false);

    }


    public void updateChatRoom() {

    }


    public void envoiInviteClient() {

        InviteClientFragment inviteClientFragment = new InviteClientFragment();
        showDynamicFragment(inviteClientFragment, true);

    }


    public void envoiSettings(DeviceCam deviceCam) {

        SettingsFragment settingsFragment = new SettingsFragment();
        settingsFragment.deviceCam = deviceCam;
        showDynamicFragment(settingsFragment, true);

    }

    /**
     * Shown without the back stack, so it replaces the whole navigation history.
     */
    public void envoiWhileRecordingCamera() {


        WhileRecordingCameraFragment whileRecordingCameraFragment = new WhileRecordingCameraFragment();

        showDynamicFragment(whileRecordingCameraFragment, false);

    }

    /**
     * The message is dropped when no FullScreenFragment is showing.
     */
    public void newWebRTCMessageForClient(HashMap<String, String> message) {

        if (getCurrentFragment() instanceof FullScreenFragment) {

            ((FullScreenFragment) getCurrentFragment()).newWebRTCMessage(message);
        }

    }

    public void envoiLogin() {

        LoginFragment loginFragment = new LoginFragment();

        showDynamicFragment(loginFragment, true);

    }


    /**
     * The mode selection and presentation screens both become the root screen, with the back stack
     * cleared.
     */
    public void envoiSelectMode() {

        SelectModeFragment selectModeFragment = new SelectModeFragment();
        showDynamicFragment(selectModeFragment, false);

    }

    public void envoiPresentation() {

        PresentationFragment presentationFragment = new PresentationFragment();
        showDynamicFragment(presentationFragment, false);
    }


    public void envoiChatHelp() {

        TchatFragment tchatFragment = new TchatFragment();
        // The chat is opened in help mode before it is shown.
        tchatFragment.setArguments(TypeChat.help, "help", this);

        showDynamicFragment(tchatFragment, true);
    }


    public void envoiTimeTable(DeviceCam deviceCam) {

        TimeTableFragment timeTableFragment = new TimeTableFragment();
        timeTableFragment.deviceCam = deviceCam;
        showDynamicFragment(timeTableFragment, true);

    }


    public void envoiSelectionCam() {

        SelectionCamFragment selectionCamFragment = new SelectionCamFragment();
        showDynamicFragment(selectionCamFragment, true);

    }

    public void envoiAlerts(DeviceCam deviceCam) {

        AlertsFragment alertsFragment = new AlertsFragment();
        alertsFragment.deviceCam = deviceCam;
        showDynamicFragment(alertsFragment, true);


    }

    public void envoiVideoPlayer(Alert alert) {

        VideoPlayerFragment videoPlayerFragment = new VideoPlayerFragment();
        videoPlayerFragment.alert = alert;
        showDynamicFragment(videoPlayerFragment, true);

    }


    public void envoiVideoCallFragment(HashMap<String, String> offerHashMap) {

        VideoCallFragment videoCallFragment = new VideoCallFragment();
        videoCallFragment.offerHashmap = offerHashMap;
        showDynamicFragment(videoCallFragment, true);

    }


    /**
     * findFragmentById gives null while the container is empty, so callers' instanceof checks are
     * false then.
     */
    public ParentFragment getCurrentFragment() {

        return ((ParentFragment) getSupportFragmentManager()
                .findFragmentById(R.id.dynamiccontainer));
    }

    /**
     * The static progress store is updated first, so an alerts screen opened later also sees the
     * value. Only then is a visible alerts screen asked to redraw that id.
     */
    public void newVideoProgress(String id, int progress) {

        AlertsFragment.newVideoProgress(id, progress);

        if (getCurrentFragment() instanceof AlertsFragment) {

            ((AlertsFragment) getCurrentFragment()).updateProgress(id);
        }


    }

    public void newAlertLoaded() {

        if (getCurrentFragment() instanceof AlertsFragment) {

            ((AlertsFragment) getCurrentFragment()).update();
        }


    }


    /**
     * Needs the socket from onCreate, so it must not be called before onCreate.
     */
    public void onInternetConnected() {

        socket.reconnect(this);

    }

    public void onInternetNotConnected() {

    }


    // message send to the main activity of android to handle


    public void newWEBRTCMessageForDevice(final HashMap<String, String> message) {


        // An offer starts a new call screen, unless a call screen is already showing. In that case
        // the peer connection of the id_user_cible sender gets an already-in-call reply.
        if (message.get(Config.CHANNELTYPEWEBRTC).equals("offer")) {

            if (getCurrentFragment() instanceof VideoCallFragment) {

                HashMap<String, String> messageInCall = new HashMap<>();
                messageInCall.put(Config.CHANNELTYPE, Config.CHANNELTYPEINCALL);
                SendDataChannelData.send(messageInCall, listPeerConnectionClient.get(message.get("id_user_cible")));

            } else {

                envoiVideoCallFragment(message);
                // After a minute, let the call fragment check its peer connection
                Thread thread = (new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Sleeps 60000 ms, one minute. The check then goes to the UI thread,
                            // because fragments must only be touched there, and by then the call
                            // screen may have been closed.
                            Thread.sleep(60000);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (getCurrentFragment() instanceof VideoCallFragment) {

                                        ((VideoCallFragment) getCurrentFragment()).checkPC();
                                    }

                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }));

                thread.start();
            }

        } else {

            // Every message type other than offer is forwarded only to a visible call screen, and
            // is dropped otherwise.
            if (getCurrentFragment() instanceof VideoCallFragment) {

                ((VideoCallFragment) getCurrentFragment()).onNewWEBRTCMessage(message);

            }

        }

    }


    public void rebuildPeerConnection() {

        pCClientManager.setPeerConnectionsDataChannels();

    }


    /**
     * Sends the device language to the server and ignores the reply. It then picks the start
     * screen: the recording screen if the user is logged in and at least one client row exists,
     * the camera list if the user is logged in with no clients, and the presentation otherwise.
     * Finally it registers the token.
     */
    public void recreateApp() {

        HashMap<String, Object> params = new HashMap<>();

        params.put("language", Locale.getDefault().getLanguage());

        Router.updateLanguage.duringTaskDo(DuringTaskDo.nothing).execute(this, params, new ResponseRoute() {
            @Override
            public void onResponseJSON(JSONObject object) {

            }
        });

        // A session with no is_logged value counts as logged out.
        if (SessionManager.getSession(this).getBoolean("is_logged",false)) {

            DatabaseClients databaseClients = new DatabaseClients(this);

            // With 3 client rows the count is 3, above 0, so the recording screen is shown; with 0
            // rows the camera list is shown.
            if (databaseClients.numberOfRows() > 0) {

                envoiWhileRecordingCamera();

            } else {

                envoiPrincipal();


            }


        } else {

            envoiPresentation();
        }

        Token.register(this);
    }


    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /** The handler in place before this class set its own: the system's crash handling. */
    private static final Thread.UncaughtExceptionHandler SYSTEM_UNCAUGHT_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    private NetworkChangeReceiver networkChangeReceiver;


    /**
     * The order of steps matters: the layout comes before the views are looked up, the drawer
     * comes before the first screen change (which closes it), and the peer connections are set
     * before the socket starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // null is passed instead of the saved state, so fragments from an earlier instance are not
        // restored; onSaveInstanceState saves nothing either.
        super.onCreate(null);

        Fabric.with(this, new Crashlytics());


        // Replaces the default handler for every thread. An uncaught exception is logged, then the
        // system's handler runs the normal crash handling.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {


            @Override
            public void uncaughtException(Thread thread, Throwable e) {

                ErrorHelper.logError("error uncaught restart", e.toString());
                if (SYSTEM_UNCAUGHT_HANDLER != null) SYSTEM_UNCAUGHT_HANDLER.uncaughtException(thread, e);

            }
        });


        // Set before any other step, so code that runs later in onCreate can use Config.ROOT_FILE.
        Config.ROOT_FILE = getFilesDir();

        String hashKey = "";
        PackageInfo info;
        try {
            // Each signing certificate is hashed with SHA and Base64-encoded for logging. With
            // several signatures hashKey keeps only the last one. A missing package or algorithm
            // is ignored, and onCreate goes on.
            info = getPackageManager().getPackageInfo(Config.PACKAGENAME, PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                ErrorHelper.logError("grosse de hash", hashKey);
                System.out.println(Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {


        } catch (NoSuchAlgorithmException e) {

        }


        // Must come before findViewById, setmDrawerLayout and any fragment transaction on the
        // dynamic container.
        setContentView(R.layout.activity_main);

        // The soft keyboard starts hidden, and the window pans instead of resizing when the
        // keyboard opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );


        // Keeps the screen on, and lets the window show and turn the screen on over the lock
        // screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A writable database is opened and closed at once, before recreateApp and the managers
        // below use it; onResume does the same.
        DatabaseCreation databaseCreation = new DatabaseCreation(this);

        databaseCreation.getWritableDatabase();

        databaseCreation.close();

        setmDrawerLayout();

        // Only created here; it is registered in onResume and unregistered in onPause.
        mRegistrationBroadcastReceiver = new RegistrationBroadcastReceiver(this);

        // The start screen is chosen before the launch extras are parsed.
        recreateApp();

        Bundle bundle = this.getIntent().getExtras();

        startWithBundle = new StartWithBundle(this, bundle);

        startWithBundle.parse();

        engineerManager = new EngineerManager(this);

        pCClientManager.setPeerConnectionsDataChannels();

        socket = new CSocket(this);

        socket.start(this);


        // Registered here and unregistered in onDestroy, so it stays active across pauses, unlike
        // the socket.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);


        networkChangeReceiver = new NetworkChangeReceiver(this);
        this.registerReceiver(networkChangeReceiver, filter);

    }

    /**
     * Writable only when the state is MEDIA_MOUNTED; readable also accepts
     * MEDIA_MOUNTED_READ_ONLY.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        ErrorHelper.logError(" I am called ", "onDestroy");


        // Both calls pair with setup in onCreate: the socket created there and the receiver
        // registered there.
        socket.disconnect();
        unregisterReceiver(networkChangeReceiver);
    }

    /**
     * Empty and without a call to super, so nothing is saved; this matches onCreate ignoring the
     * saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        ErrorHelper.logError("on activity result called mainactivity", String.valueOf(data));


        // Results are forwarded for screen capture only on Lollipop or later, and only when a
        // helper has been set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (screenCapturerHelper != null) screenCapturerHelper.onActivityResult(requestCode,resultCode,data);

        }


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        ErrorHelper.logError("request permissions result", requestCode);
        // An interrupted request delivers empty arrays, which count as not granted.
        ErrorHelper.logError("request grant result", Arrays.toString(grantResults));

        // Request codes 34, 36 and 490 rerun the permission check whatever the result. The camera
        // code checks again when the result is denied or empty; when granted, it stores perm_ok
        // and refreshes the camera list. Any other code is ignored.
        switch (requestCode) {

            case 34:

                PermissionHelper.check(MainActivity.this);

                break;

            case PermissionHelper.REQUEST_CAMERA:

                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    PermissionHelper.check(MainActivity.this);
                } else {

                    SessionManager.getSession(this).setBoolean("perm_ok", true);

                    updateListCams();

                }

                break;

            case 36:

                PermissionHelper.check(MainActivity.this);

                break;

            case 490:

                PermissionHelper.check(MainActivity.this);


                break;


        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set first, so a timer still pending from an earlier pause sees the app in the foreground
        // and does not end the process.
        isForeground = true;

        DatabaseCreation databaseCreation = new DatabaseCreation(this);

        databaseCreation.getWritableDatabase();

        databaseCreation.close();

        ErrorHelper.logError("app goes onResume", "true");
        Notification.clearAllNotification(this);


        // Registered on every resume and unregistered on every pause, so push broadcasts are
        // handled only while the activity is visible.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mRegistrationBroadcastReceiver,
                        new IntentFilter(Config.PUSH_NOTIFICATION));


        SyncNotifs.syncNotifs(this);

        // Checks the minimum version on every resume, not only at launch.
        checkUpgrade();

        socket.reconnect(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        JZVideoPlayer.releaseAllVideos();

        // Set before the timer starts, so the timer's check reflects this pause.
        isForeground = false;


        // Kill the process if the app is still in background after a minute and no client is registered
        final int pause = ++pauses;
        // Example: a pause at 0 s sets pauses to 1, a resume follows, and a second pause at 30 s
        // sets it to 2. At 60 s the first timer sees 2 and not 1, so it does nothing. At 90 s the
        // second timer acts if the app is still in the background.
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(60000);

                    // A later pause has its own timer, so this one only acts if none came since.
                    if (isForeground == false && pause == pauses) {

                        DatabaseClients databaseClients = new DatabaseClients(MainActivity.this);

                        // Only ends the process when there are no client rows; with one or more
                        // rows the app keeps running in the background.
                        if (databaseClients.numberOfRows() == 0) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    ErrorHelper.logError("app is killed");

                                    int pid = android.os.Process.myPid();

                                    // Ends this app's whole process, including the socket and the
                                    // peer connections.
                                    android.os.Process.killProcess(pid);

                                }
                            });

                        }

                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }));

        thread.start();

        ErrorHelper.logError("app goes onPause", "true");
        // The socket is disconnected on every pause and reconnected in onResume.
        socket.disconnect();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    /**
     * Asks the server for the lowest supported version. Only the answer "OK" sets the code to 0;
     * any other answer leaves -1, and nothing happens. A missing min_version reads as 0, which
     * never exceeds VERSION. For example, a min_version of 19 against VERSION 18 shows a dialog
     * whose confirm action opens the store page and finishes the activity.
     */
    private void checkUpgrade() {

        HashMap<String, Object> params = new HashMap<>();
        Router.minversion.duringTaskDo(DuringTaskDo.nothing).execute(this, params, new ResponseRoute() {
            @Override
            public void onResponseJSON(JSONObject object) {
                String answer = object.optString(Config.REPANSWER);

                int minVersion = object.optInt("min_version");

                int responseCode = -1;


                switch (answer) {

                    case Config.REPOK:
                        responseCode = 0;

                        break;

                }


                switch (responseCode) {

                    case 0:

                        if (minVersion > Config.VERSION) {

                            AlertDialogHelper.createAlertDialogNoInput(MainActivity.this,
                                    new Callable() {

                                        @Override
                                        public Object call() throws Exception {
                                            // Same value as Config.PACKAGENAME, written out again
                                            // here.
                                            final String appPackageName = "com.belvidex";
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                            finish();
                                            return null;
                                        }
                                    }, getString(R.string.shouldupgrade), getString(R.string.yes), false, getString(R.string.informations));

                        }

                        break;

                }

            }
        });


    }


    /**
     * Every screen change goes through here. If the same fragment instance is already shown, the
     * call is only logged. Otherwise the keyboard is hidden, the container content is replaced
     * with slide animations, and the drawers are closed. Any exception is logged and not rethrown.
     */
    public void showDynamicFragment(ParentFragment fragment, boolean addToBackStack) {


        if (fragment == getCurrentFragment()) {

            ErrorHelper.logError("trying to add a fragment already added");

        } else {

            try {

                CacheClavier.cacheClavier(this);

                FragmentManager fragmentManager = getSupportFragmentManager();


                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                fragmentTransaction.replace(R.id.dynamiccontainer, fragment);


                // With addToBackStack the user can go back to the previous screen. Without it, the
                // history is cleared so the new fragment becomes the root.
                if (addToBackStack)
                    fragmentTransaction.addToBackStack(null);
                else if (fragmentManager.getBackStackEntryCount() > 0) {

                    // popBackStack only queues a pop, so the count stays fixed during the loop and
                    // one pop is queued per entry; with 3 entries, 3 pops are queued.
                    for (int nbrEpisode = 0; nbrEpisode < fragmentManager.getBackStackEntryCount(); nbrEpisode++) {

                        fragmentManager.popBackStack();

                    }

                }

                fragmentTransaction.commit();

                closeDrawers();

            } catch (Exception e) {

                ErrorHelper.logError("Error showdynamic", e.toString());

            }

        }

    }

    public void closeDrawers() {

        // Safe to call before setmDrawerLayout has run.
        if (mDrawerLayout != null) mDrawerLayout.closeDrawers();
    }


    @Override
    public void onBackPressed() {
        // A fullscreen video player consumes Back first. Otherwise the normal back handling runs,
        // and the keyboard is hidden afterwards.
        if (JZVideoPlayer.backPress()) {
            return;
        }

        super.onBackPressed();

        CacheClavier.cacheClavier(this);

    }

}
