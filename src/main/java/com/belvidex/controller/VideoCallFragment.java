/*
 * Runs on the camera phone while a viewer watches live. onActivityCreated reads the target id and
 * the identifiant from the offer, starts local capture and feeds the offer into
 * PeerConnectionVideoAudio; later messages arrive through onNewWEBRTCMessage. enableSpeaker,
 * disableSpeaker and startVideo switch tracks on that same connection. The connection's events
 * keep isConnected up to date, and checkPC reads it. Every way out goes through videoCallEnd,
 * which acts once per screen and returns to recording; the teardown in onDestroyView then frees
 * the camera.
 */
package com.belvidex.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.belvidex.Config;
import com.belvidex.R;
import com.belvidex.model.webRTC.PeerConnectionDataChannel;
import com.belvidex.model.webRTC.PeerConnectionVideoAudio;
import com.belvidex.model.webRTC.PeerConnectionVideoAudioCallback;
import com.belvidex.model.webRTC.SendDataChannelData;

import java.util.HashMap;

import org.webrtc.Camera1Enumerator;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

/**
 * Camera side of a live view: answers the viewer's offer (offerHashmap, received over the data
 * channel) with its camera and microphone, and shows its own picture meanwhile. The viewer turns
 * the picture and the sound on; when the call ends the recording screen comes back.
 */
public class VideoCallFragment extends ParentFragment implements PeerConnectionVideoAudio.Events {

    /**
     * Must be set before onActivityCreated. Its id_user_cible and identifiant keys select the
     * channel and the call, and a missing or non-numeric identifiant makes Long.parseLong throw.
     */
    public HashMap<String, String> offerHashmap;

    SurfaceViewRenderer localVideo;
    EglBase eglBase;
    VideoCapturer videoCapturer;
    PeerConnectionVideoAudio peerConnectionVideoAudio;
    String idUserCible;
    /**
     * Written on the UI thread by the connection events and read by checkPC.
     */
    boolean isConnected = false;
    /**
     * Makes videoCallEnd act once, although a missing channel, checkPC and onDisconnected can each
     * call it.
     */
    boolean isCallEnded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video_call, container, false);

        localVideo = view.findViewById(R.id.video_call_preview);

        eglBase = EglBase.create();
        localVideo.init(eglBase.getEglBaseContext(), null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.getSupportActionBar().hide();
        activity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        idUserCible = offerHashmap.get("id_user_cible");
        PeerConnectionDataChannel peerConnectionDataChannel = activity.getPeerConnectionDataChannel(idUserCible);
        if (peerConnectionDataChannel == null) {
            // Nothing has been started yet, so ending here only sends the leave message and
            // returns to recording.
            videoCallEnd();
            return;
        }

        // false: frames are captured into byte buffers, not into a texture.
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        String[] deviceNames = enumerator.getDeviceNames();
        // The first camera is used; when there is none, a null capturer is passed to
        // startLocalMedia.
        if (deviceNames.length > 0)
            videoCapturer = enumerator.createCapturer(deviceNames[0], null);

        peerConnectionVideoAudio = new PeerConnectionVideoAudio(activity, peerConnectionDataChannel,
                Long.parseLong(offerHashmap.get("identifiant")), localVideo, this);
        peerConnectionVideoAudio.startLocalMedia(videoCapturer, eglBase);
        // The offer is parsed only after local media has started, through the same path as later
        // messages.
        onNewWEBRTCMessage(offerHashmap);
    }

    /**
     * The viewer's offer, candidates or their removal.
     */
    public void onNewWEBRTCMessage(HashMap<String, String> message) {
        new PeerConnectionVideoAudioCallback().parse(message, peerConnectionVideoAudio);
    }

    /**
     * Called a minute after the offer: a call that is not connected by then ends.
     */
    public void checkPC() {
        PeerConnectionDataChannel peerConnectionDataChannel = activity.getPeerConnectionDataChannel(idUserCible);
        // Ends the call when no connected event has come, or when the data channel to the viewer
        // is gone or down.
        if (!isConnected || peerConnectionDataChannel == null || !peerConnectionDataChannel.isConnected())
            videoCallEnd();
    }

    public void enableSpeaker() {
        // Null when no data channel was found at start, so these three calls then do nothing.
        if (peerConnectionVideoAudio != null)
            peerConnectionVideoAudio.setAudioEnabled(true);
    }

    public void disableSpeaker() {
        if (peerConnectionVideoAudio != null)
            peerConnectionVideoAudio.setAudioEnabled(false);
    }

    public void startVideo() {
        if (peerConnectionVideoAudio != null)
            peerConnectionVideoAudio.setVideoEnabled(true);
    }

    /**
     * Tells the viewer the call is over and goes back to recording.
     */
    public void videoCallEnd() {
        if (isCallEnded)
            return;
        isCallEnded = true;

        HashMap<String, String> leave = new HashMap<>();
        leave.put(Config.CHANNELTYPE, Config.CHANNELTYPEWEBRTC);
        leave.put(Config.CHANNELTYPEWEBRTC, "leave");
        // The offer's identifiant, so the viewer closes only the call it made.
        leave.put("identifiant", offerHashmap.get("identifiant"));
        SendDataChannelData.send(leave, activity.getPeerConnectionDataChannel(idUserCible));

        // Also reached when no channel was found. The navigation replaces this screen, and
        // onDestroyView then frees the media.
        activity.envoiWhileRecordingCamera();
    }

    @Override
    public void onConnected() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isConnected = true;
            }
        });
    }

    @Override
    public void onDisconnected() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isConnected = false;
                // Only the screen on top ends the call, so a disconnect arriving after this screen
                // was left does not navigate away from another screen.
                if (activity.getCurrentFragment() == VideoCallFragment.this)
                    videoCallEnd();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The camera is given back at once, before the recording screen opens it.
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the release continues.
                Thread.currentThread().interrupt();
            }
        }
        // The connection is closed first, then the renderer, then the EGL context the renderer was
        // set up on.
        if (peerConnectionVideoAudio != null)
            peerConnectionVideoAudio.close();
        localVideo.release();
        eglBase.release();
    }
}
