/*
 * Drives one call from the viewer's side. onCreateView prepares a renderer on a new EGL context.
 * onActivityCreated builds PeerConnectionVideoAudio on the data channel to idUserCible and starts
 * the offer, and newWebRTCMessage feeds the camera's replies back into it. The connection's events
 * arrive through onConnected and onDisconnected, which move to the UI thread before touching views
 * or the channel. Requests to the camera travel as one-key maps over the data channel, not over
 * the media connection, and isAnswered decides at teardown whether the camera is told to stop.
 */
package com.belvidex.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.belvidex.Config;
import com.belvidex.R;
import com.belvidex.model.webRTC.PeerConnectionDataChannel;
import com.belvidex.model.webRTC.PeerConnectionVideoAudio;
import com.belvidex.model.webRTC.PeerConnectionVideoAudioCallback;
import com.belvidex.model.webRTC.SendDataChannelData;

import java.util.HashMap;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

/**
 * Viewer side of a live view: offers a media connection to the camera idUserCible over its data
 * channel, then shows the camera's picture full screen and plays its sound. Once connected the
 * camera is asked to send its picture and, unless muted here, its sound. Leaving the screen ends
 * the call on both sides; a call the camera did not answer (already in another call) is only
 * closed here.
 */
public class FullScreenFragment extends ParentFragment implements PeerConnectionVideoAudio.Events {

    /**
     * Must be set before onActivityCreated. The data channel is looked up by this id again on
     * every send rather than kept.
     */
    public String idUserCible;

    SurfaceViewRenderer remoteVideo;
    Button buttonSound;
    Button buttonEnd;
    EglBase eglBase;
    /**
     * Stays null when no data channel was found, which is why the answer and leave checks and the
     * teardown test it.
     */
    PeerConnectionVideoAudio peerConnectionVideoAudio;
    boolean isSoundOn = true;
    /**
     * Set only by an answer that carries this call's identifiant; it gates the stop request sent
     * in onDestroyView.
     */
    boolean isAnswered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_full_screen, container, false);

        remoteVideo = view.findViewById(R.id.full_screen_video);
        buttonSound = view.findViewById(R.id.full_screen_sound);
        buttonEnd = view.findViewById(R.id.full_screen_end);

        eglBase = EglBase.create();
        remoteVideo.init(eglBase.getEglBaseContext(), null);

        buttonSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSoundOn = !isSoundOn;
                buttonSound.setText(isSoundOn ? R.string.mute : R.string.unmute);
                // The new state goes to the camera at once; if the connection is not up yet,
                // onConnected sends the current state again.
                sendToCamera(isSoundOn ? Config.CHANNELTYPEMICENABLE : Config.CHANNELTYPEMICSTOP);
            }
        });

        buttonEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ending goes through the back stack, so onDestroyView does the teardown in one
                // place.
                activity.onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.getSupportActionBar().hide();
        activity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        PeerConnectionDataChannel peerConnectionDataChannel = activity.getPeerConnectionDataChannel(idUserCible);
        // Without a channel to the camera no call is built, and peerConnectionVideoAudio stays
        // null.
        if (peerConnectionDataChannel == null) {
            Toast.makeText(activity, activity.getString(R.string.devicenotconnected), Toast.LENGTH_LONG).show();
            return;
        }
        // The current time in milliseconds becomes the call's identifiant. The camera reuses it in
        // its messages, so replies to an older call can be told apart.
        peerConnectionVideoAudio = new PeerConnectionVideoAudio(activity, peerConnectionDataChannel,
                System.currentTimeMillis(), remoteVideo, this);
        peerConnectionVideoAudio.createOffer();
    }

    /**
     * The camera's answer, candidates, or its leaving the call.
     */
    public void newWebRTCMessage(HashMap<String, String> message) {
        // Every message goes to the parser first, including messages for another call and messages
        // that arrive when no call was built.
        new PeerConnectionVideoAudioCallback().parse(message, peerConnectionVideoAudio);

        // An answer counts only when its identifiant matches this call's, so a late answer to an
        // earlier offer does not mark this call answered.
        if ("answer".equals(message.get(Config.CHANNELTYPEWEBRTC)) && peerConnectionVideoAudio != null
                && String.valueOf(peerConnectionVideoAudio.identifiant).equals(message.get("identifiant")))
            isAnswered = true;

        // A matching leave closes this screen through leave(); a leave with another identifiant is
        // ignored.
        if ("leave".equals(message.get(Config.CHANNELTYPEWEBRTC)) && peerConnectionVideoAudio != null
                && String.valueOf(peerConnectionVideoAudio.identifiant).equals(message.get("identifiant")))
            leave();
    }

    @Override
    public void onConnected() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The video request goes first, then the current sound state, so a mute chosen
                // before the connection came up still holds.
                sendToCamera(Config.CHANNELTYPESTARTVIDEO);
                sendToCamera(isSoundOn ? Config.CHANNELTYPEMICENABLE : Config.CHANNELTYPEMICSTOP);
            }
        });
    }

    @Override
    public void onDisconnected() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, activity.getString(R.string.deconnected), Toast.LENGTH_LONG).show();
                leave();
            }
        });
    }

    private void leave() {
        // Goes back only while this screen is on top, so a late disconnect or leave does not close
        // whatever screen replaced it.
        if (activity.getCurrentFragment() == this)
            activity.onBackPressed();
    }

    private void sendToCamera(String type) {
        HashMap<String, String> data = new HashMap<>();
        data.put(Config.CHANNELTYPE, type);
        SendDataChannelData.send(data, activity.getPeerConnectionDataChannel(idUserCible));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (peerConnectionVideoAudio != null) {
            // The connection is closed in both cases; only the stop request depends on an answer.
            if (isAnswered)
                sendToCamera(Config.CHANNELTYPEENDVIDEO);
            peerConnectionVideoAudio.close();
        }
        // The renderer is released before the EGL context it was initialised on.
        remoteVideo.release();
        eglBase.release();
    }
}
