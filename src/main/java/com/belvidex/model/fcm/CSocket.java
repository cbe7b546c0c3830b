package com.belvidex.model.fcm;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvidex.Config;
import com.belvidex.MainActivity;
import com.belvidex.model.SessionManager;
import com.belvidex.model.helper.ConversionHashmapHelper;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.requete.Router;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push channel while the app is in the foreground: a GET on the backend's "push" route that
 * the server keeps open, writing one JSON object per line. Each object is broadcast locally as
 * Config.PUSH_NOTIFICATION for RegistrationBroadcastReceiver. While started, the channel waits for
 * a logged-in session and opens again 3 s after it drops. A push that no receiver took (read
 * before onResume registers it) is kept and broadcast again when a channel of this socket opens.
 */
public class CSocket {

    private static final int RETRY_DELAY_MS = 3000;

    private Channel channel;

    /**
     * Shared by every channel this socket starts, so pushes left by a closed channel are delivered
     * by the next one.
     */
    private final List<JSONObject> kept = Collections.synchronizedList(new ArrayList<>());

    public CSocket(MainActivity activity)
    {
    }

    public synchronized void start(MainActivity activity)
    {
        // Only one channel at a time; a second start while one exists does nothing.
        if (channel != null)
            return;
        // The application context, so the thread does not hold on to the activity.
        channel = new Channel(activity.getApplicationContext(), kept);
        Thread thread = new Thread(channel, "push-channel");
        // A daemon thread does not keep the runtime from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void reconnect(MainActivity activity)
    {
        // close only flags the old channel and drops its connection, so its thread may still be
        // finishing its sleep when the new one starts.
        disconnect();
        start(activity);
    }

    public synchronized void disconnect()
    {
        if (channel != null)
            channel.close();
        // A closed channel is never reused; the next start makes a new one.
        channel = null;
    }

    /**
     * Broadcasts one push, a flat JSON object, with extra "data" holding it as a HashMap; false
     * when no receiver is registered for it.
     */
    public static boolean broadcastPush(Context context, JSONObject push)
    {
        Intent intent = new Intent(Config.PUSH_NOTIFICATION);
        intent.putExtra("data", ConversionHashmapHelper.toHashMap(push));
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static class Channel implements Runnable {

        private final Context context;
        private final List<JSONObject> kept;
        /**
         * Written by close on the caller's thread and read on the channel thread.
         */
        private volatile boolean running = true;
        private volatile HttpURLConnection connection;

        Channel(Context context, List<JSONObject> kept)
        {
            this.context = context;
            this.kept = kept;
        }

        private void deliver(JSONObject push)
        {
            if (!broadcastPush(context, push))
                kept.add(push);
        }

        void close()
        {
            // Set before the disconnect so that listen, after publishing its connection, sees it
            // and returns.
            running = false;
            HttpURLConnection current = connection;
            if (current != null)
                current.disconnect();
        }

        @Override
        public void run()
        {
            // Checks the session every 3 s while logged out; after a drop or failure, opens again
            // 3 s later.
            while (running) {
                SessionManager session = SessionManager.getSession(context);
                String token = session.getString("accesstoken", "");
                if (session.getIsLogged() && !token.isEmpty())
                    listen(token);
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    // close does not interrupt, so a closed channel leaves the loop when its
                    // current sleep ends.
                    return;
                }
            }
        }

        private void listen(String token)
        {
            HttpURLConnection current = null;
            try {
                current = (HttpURLConnection) new URL(Router.BASE_URL + "push").openConnection();
                current.setRequestProperty("Authorization", "Bearer " + token);
                current.setConnectTimeout(10000);
                connection = current;
                // close() may have run before the connection was published.
                if (!running)
                    return;
                // The request is sent here and blocks until the server answers. Only connecting
                // has a 10 s timeout, so readLine waits as long as the server keeps the stream
                // open.
                BufferedReader reader = new BufferedReader(new InputStreamReader(current.getInputStream(), "UTF-8"));
                List<JSONObject> earlier;
                // Copy and clear under the list's lock, so a push added in between is not lost. A
                // kept push that still finds no receiver goes back into the list.
                synchronized (kept) {
                    earlier = new ArrayList<>(kept);
                    kept.clear();
                }
                for (JSONObject push : earlier)
                    deliver(push);
                String line;
                while (running && (line = reader.readLine()) != null) {
                    // Empty lines only keep the connection alive; a malformed line is skipped.
                    if (!line.trim().isEmpty()) {
                        try {
                            deliver(new JSONObject(line));
                        } catch (JSONException e) {
                            ErrorHelper.logError("push channel bad line", line);
                        }
                    }
                }
            } catch (Exception e) {
                ErrorHelper.logError("push channel", e.toString());
            } finally {
                // Cleared first, so a close from now on has no connection to drop.
                connection = null;
                if (current != null)
                    current.disconnect();
            }
        }
    }
}
