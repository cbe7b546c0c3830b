/*
 * Manages one WebRTC peer connection that carries a single data channel to the remote user
 * idUserCible, tagged with the numeric session identifiant. Public calls post their work to a
 * one-thread executor, so peerConnection, the local candidate queue and the negotiation flags
 * change in submission order. PCObserver and SDPObserver take the library's callbacks and hop back
 * onto that executor. Offer flow: createOffer, then onCreateSuccess (VP8 preference, set local),
 * then onSetSuccess (send offer). Local ICE candidates wait in a queue until canSendIce opens, and
 * close() shuts the executor so later tasks are dropped.
 */
package com.belvidex.model.webRTC;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvidex.model.SessionManager;
import com.belvidex.model.User;
import com.belvidex.model.clients.Client;
import com.belvidex.model.devicecams.DeviceCam;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.webRTC.api.CustomCodec;
import com.belvidex.model.webRTC.api.DataChannelObserver;
import com.belvidex.model.webRTC.api.PeerConnectionEvents;
import com.belvidex.model.webRTC.api.PeerConnectionParameters;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

public class PeerConnectionDataChannel {

    /**
     * Each constructor sets only one of client and deviceCam; the other stays null.
     */
    public Client client;
    public DeviceCam deviceCam;
    /**
     * Sent as a decimal string with every signaling message through User and the *VA senders.
     */
    public long identifiant;
    public String idUserCible;
    /**
     * Shared by all instances and built once, on the executor of the first instance that finds it
     * null.
     */
    private static PeerConnectionFactory factory = null;
    /**
     * One worker with an unbounded queue runs tasks in submission order. After shutdown,
     * DiscardPolicy drops any new task silently instead of throwing RejectedExecutionException.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();
    private PeerConnection peerConnection = null;
    /**
     * Set true by createOffer and false by createAnswer and createPeerConnectionInternal;
     * onSetSuccess reads it to tell offerer from answerer.
     */
    private boolean isInitiator;
    private SessionDescription localSdp = null;
    /**
     * Set once by closeInternal so that a second close does nothing.
     */
    public boolean isClosed = false;
    private Context context;
    /**
     * Local candidates held until canSendIce turns true. The list is touched only on the executor.
     */
    private LinkedList<IceCandidate> queuedLocalCandidates = new LinkedList<>();
    PeerConnectionEvents events;
    DataChannel dataChannel ;
    Timer statsTimer = new Timer();
    int id = 0;
    DataChannelObserver dataChannelObserver;
    /**
     * Gate for local candidates. The answerer opens it only in addRemoteIceCandidate; the offerer
     * also opens it once the remote answer is set.
     */
    boolean canSendIce = false;
    public boolean isBitmapSent = false;

    /**
     * Both tasks go on this instance's executor, so the factory build always runs before this
     * instance's peer connection build.
     */
    public PeerConnectionDataChannel(
            Context context, PeerConnectionEvents events,
            String idUserCible, Client client,
            long identifiant
    ) {
        this.client = client;
        this.context = context;
        this.idUserCible = idUserCible;
        this.identifiant = identifiant;
        // The factory check and the queued factory build are not atomic. A second instance created
        // before the first build finishes queues its own build, which runs before its own
        // createPeerConnection.
        if (factory == null)
            createPeerConnectionFactory(context, events);
        this.events = events;
        createPeerConnection();
    }

    /**
     * Same setup as the Client constructor, but for a DeviceCam peer; client stays null.
     */
    public PeerConnectionDataChannel(
            Context context, PeerConnectionEvents events,
            String idUserCible, DeviceCam deviceCam,
            long identifiant
    ) {
        this.deviceCam = deviceCam;
        this.context = context;
        this.idUserCible = idUserCible;
        this.identifiant = identifiant;
        if (factory == null)
            createPeerConnectionFactory(context, events);
        this.events = events;
        createPeerConnection();
    }

    public Executor getExecutor() {
        return executor;
    }

    /**
     * peerConnection and localSdp are reset on the caller's thread, while the factory itself is
     * built later on the executor.
     */
    public void createPeerConnectionFactory(Context context, PeerConnectionEvents events) {
        this.events = events;
        peerConnection = null;
        localSdp = null; // either offer or answer SDP
        executor.execute(new Runnable() {
            @Override
            public void run() {
                createPeerConnectionFactoryInternal();
            }
        });
    }


    /**
     * True only when a channel exists and reports OPEN; false after closeInternal has cleared the
     * field.
     */
    public boolean isConnected() {
        // Read once, as closeInternal may set the field to null meanwhile.
        DataChannel dataChannel = this.dataChannel;
        if (dataChannel == null)
            return false;
        synchronized (dataChannel) {
            return dataChannel.state() == DataChannel.State.OPEN;
        }
    }

    /**
     * Runs on the executor, so it sees a factory queued just before it by the constructor.
     */
    public void createPeerConnection() {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    createPeerConnectionInternal();
                } catch (Exception e) {
                    ErrorHelper.logError("Failed to create peer connection: " + e.getMessage());
                    // The exception leaves the task. ThreadPoolExecutor replaces the dead worker,
                    // so later queued tasks still run.
                    throw e;
                }
            }
        });
    }

    /**
     * Queued behind every task already submitted, so pending negotiation steps run before the
     * connection is torn down.
     */
    public void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    /**
     * Receives callbacks on the library's thread. Callbacks that touch the candidate queue or the
     * flags re-post to the executor.
     */
    private class PCObserver implements PeerConnection.Observer {

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Once the gate is open, the new candidate goes first and then any queued ones.
            // Example: A and B are queued and C arrives after the gate opens; the sends are C, A,
            // B.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (canSendIce)
                    {
                        User.sendLocalIceCandidate(context, idUserCible, Long.toString(identifiant), candidate);
                        for (IceCandidate iceCandidate : queuedLocalCandidates) {
                            User.sendLocalIceCandidate(context, idUserCible, Long.toString(identifiant), iceCandidate);
                        }
                        queuedLocalCandidates.clear();
                    }else
                    {
                        queuedLocalCandidates.add(candidate);
                    }
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            // Sent straight from the callback thread and not held back by canSendIce.
            User.sendLocalIceCandidateRemovals(context, idUserCible, Long.toString(identifiant), candidates);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            ErrorHelper.logError("PeerConnectionClient", "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            // CONNECTED notifies events. DISCONNECTED queues a close and then notifies. FAILED
            // only notifies and leaves the connection open. All other states are ignored.
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    if (events == null)
                        return;

                    ErrorHelper.logError("PeerConnectionClient", "IceConnectionState: " + newState);
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        events.onIceConnected(idUserCible);
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        // Called from inside the executor, close() only queues closeInternal
                        // behind this task, so events are notified before teardown.
                        close();
                        events.onIceConnectionChanged(newState, idUserCible, context);
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        events.onIceConnectionChanged(newState, idUserCible, context);
                    }
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            ErrorHelper.logError("PeerConnectionClient", "IceConnectionReceiving changed to " + receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            ErrorHelper.logError("PeerConnectionClient", "IceGatheringState: " + newState);
        }

        @Override
        public void onAddStream(final MediaStream stream) {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediastreams) {
            ErrorHelper.logError("hey onAddTrack called", mediastreams.toString());
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
            ErrorHelper.logError("PeerConnectionClient", "New Data channel " + dc.label());
            dataChannelObserver = new DataChannelObserver(dataChannel, events, idUserCible);
            dc.registerObserver(dataChannelObserver);
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }

    /**
     * One observer serves creation and setting of both local and remote descriptions; onSetSuccess
     * tells the cases apart.
     */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            // The created SDP is rewritten to prefer VP8 before it is applied locally, matching
            // what setRemoteDescription does to incoming SDP.
            String sdpDescription = CustomCodec.preferCodec(origSdp.description, "VP8", false);
            final SessionDescription sdp = new SessionDescription(origSdp.type, sdpDescription);
            // Assigned on the library's callback thread, before the set task is queued.
            localSdp = sdp;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null) {

                        ErrorHelper.logError("PeerConnectionClient", "Set local SDP from " + sdp.type);
                        peerConnection.setLocalDescription(sdpObserver, sdp);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            // Offerer: no remote description means the local offer was just set, so it is sent;
            // otherwise the answer was set, so the gate opens and the queue is flushed. Answerer:
            // a local description means the answer was just set, so it is sent; otherwise the
            // remote offer was set, so createAnswer runs. The answerer's path is therefore
            // setRemoteDescription, then onSetSuccess, createAnswer, onCreateSuccess,
            // setLocalDescription, onSetSuccess, and finally sendAnswerSdp.
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    if (peerConnection == null)
                        return;
                    if (isInitiator) {

                        if (peerConnection.getRemoteDescription() == null) {
                            ErrorHelper.logError("PeerConnectionClient", "Local SDP set succesfully");

                            User.sendOfferSdp(context, peerConnection.getLocalDescription(),
                                    idUserCible, Long.toString(identifiant));
                        } else {
                            ErrorHelper.logError("PeerConnectionClient", "Remote SDP set succesfully");
                            canSendIce = true;
                            for (IceCandidate iceCandidate : queuedLocalCandidates) {
                                User.sendLocalIceCandidate(context, idUserCible, Long.toString(identifiant), iceCandidate);
                            }
                            queuedLocalCandidates.clear();
                        }
                    } else {

                        if (peerConnection.getLocalDescription() != null) {

                            ErrorHelper.logError("PeerConnectionClient", "Local SDP set succesfully");

                            // The completion Runnable is empty, so nothing here waits on delivery
                            // of the answer.
                            User.sendAnswerSdp(context, peerConnection.getLocalDescription(),
                                    idUserCible, Long.toString(identifiant), new Runnable() {
                                        @Override
                                        public void run() {

                                        }
                                    });

                        } else {
                            ErrorHelper.logError("PeerConnectionClient", "Remote SDP set succesfully");
                            createAnswer();
                        }
                    }
                }
            });
        }

        // Methods inherited from SdpObserver interface.

        @Override
        public void onCreateFailure(final String error) {
            // Failures are only logged; negotiation stops with no retry and no event.
            ErrorHelper.logError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            ErrorHelper.logError("setSDP error: " + error);
        }
    }

    /**
     * Runs on the executor and assigns the static factory that every instance's
     * createPeerConnectionInternal reads.
     */
    private void createPeerConnectionFactoryInternal() {

        PeerConnectionParameters.getFieldTrials();


        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        );

        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
        builder.setOptions(null);
        factory = builder.createPeerConnectionFactory();
        ErrorHelper.logError("PeerConnectionClient", "Peer connection factory created.");
    }

    private void createPeerConnectionInternal() {
        // If the factory was never built, peerConnection stays null and every later task that
        // checks it does nothing.
        if (factory == null) {
            ErrorHelper.logError("PeerConnectionClient", "Peerconnection factory is not created");
            return;
        }

        ErrorHelper.logError("PeerConnectionClient", "Create peer connection.");
        PeerConnection.RTCConfiguration rtcConfig = PeerConnectionParameters.getRTCConfig();
        ErrorHelper.logError("PeerConnectionClient", "PCConstraints: " + PeerConnectionParameters.getPCConstraints().toString());


        peerConnection = factory.createPeerConnection(rtcConfig, pcObserver);

        final DataChannel.Init init = new DataChannel.Init();
        // The channel is created before any offer, so the SDP carries an application section for
        // it. The default Init is used.
        dataChannel = peerConnection.createDataChannel("ZHALChannel", init);
        isInitiator = false;
        // These calls switch on WebRTC's native tracing and debug logging for the whole process,
        // not just this connection.
        Logging.enableTracing(
                "logcat:",
                EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT));
        Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO);
        Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO);
        Collections.singletonList("ARDAMS");
        ErrorHelper.logError("PeerConnectionClient", "Peer connection created.");
    }

    /**
     * The keys match those read by PeerConnectionVideoAudioCallback.parse ("web-rtc", "sdp",
     * "identifiant"). id_user_cible is filled from the session's id_user entry, not from the
     * idUserCible field.
     */
    public void sendOfferSdpVA(Context context, final SessionDescription sdp, String identifiant) {

        HashMap<String, String> params = new HashMap<>();
        params.put("sdp", sdp.description);
        SharedPreferences sessionManager = SessionManager.getSession(context);

        params.put("id_user_cible", sessionManager.getString("id_user", null));
        params.put("identifiant", identifiant);
        params.put("type", "web-rtc");
        params.put("web-rtc", "offer");
        SendDataChannelData.send(params,this);

    }

    public void sendAnswerSdpVA(Context context, final SessionDescription sdp, String identifiant) {

        HashMap<String, String> params = new HashMap<>();
        params.put("sdp", sdp.description);
        SharedPreferences sessionManager = SessionManager.getSession(context);

        params.put("id_user_cible", sessionManager.getString("id_user", null));
        params.put("identifiant", identifiant);
        params.put("type", "web-rtc");
        params.put("web-rtc", "answer");

        SendDataChannelData.send(params,this);
    }

    /**
     * label carries sdpMLineIndex, id carries sdpMid and candidate carries the candidate line.
     * These are the three fields of an IceCandidate.
     */
    public void sendLocalIceCandidateVA(Context context, String identifiant, IceCandidate candidate)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("label", String.valueOf(candidate.sdpMLineIndex));
        params.put("id", candidate.sdpMid);
        params.put("candidate", candidate.sdp);

        params.put("identifiant", identifiant);

        SharedPreferences sessionManager = SessionManager.getSession(context);


        params.put("id_user_cible", sessionManager.getString("id_user", null));
        params.put("type", "web-rtc");
        params.put("web-rtc", "candidate");

        SendDataChannelData.send(params,this);
    }

    /**
     * One map is reused: each pass overwrites the candidate keys and sends, so there is one
     * message per candidate. An empty array sends nothing.
     */
    public void sendLocalIceCandidateRemovalsVA(Context context, String identifiant, IceCandidate[] candidates)
    {
        HashMap<String, String> params = new HashMap<>();
        SharedPreferences sessionManager = SessionManager.getSession(context);


        params.put("id_user_cible", sessionManager.getString("id_user", null));
        params.put("identifiant", identifiant);

        for (IceCandidate candidate:candidates) {

            params.put("label", String.valueOf(candidate.sdpMLineIndex));
            params.put("id", candidate.sdpMid);
            params.put("candidate", candidate.sdp);


            params.put("type", "web-rtc");
            params.put("web-rtc", "remove-candidate");

            SendDataChannelData.send(params,this);
        }
    }

    /**
     * Closes the channel before disposing the connection. A dispose failure is logged and the
     * field is still cleared. The static factory is left in place for other instances.
     */
    private void closeInternal() {
        if (isClosed) {
            return;
        }
        isClosed = true;

        ErrorHelper.logError("PeerConnectionClient", "Closing peer connection.");
        try {
            if (dataChannel != null) {
                dataChannel.close();
                dataChannel = null;
            }
            if (peerConnection != null) {
                try{
                    peerConnection.dispose();
                }catch (Exception e)
                {
                    ErrorHelper.logError("error closing peer connection",e.toString());
                }

                peerConnection = null;
            }

            ErrorHelper.logError("PeerConnectionClient", "Closing peer connection factory.");
            PeerConnectionFactory tempFactory = factory;

            statsTimer.cancel();
            // Its thread ends once the tasks already queued have run; later ones are dropped.
            executor.shutdown();
            ErrorHelper.logError("PeerConnectionClient", "Closing peer connection done.");


        }catch (Exception e)
        {
            ErrorHelper.logError("error close peer connection client",e.toString());
        }
    }

    /**
     * Takes one snapshot of all stats, since the track argument is null, and logs each report from
     * the library's callback.
     */
    private void getStats() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                    return;
                }
                boolean success = peerConnection.getStats(new StatsObserver() {
                    @Override
                    public void onComplete(StatsReport[] reports) {
                        for (StatsReport report : reports) {
                            ErrorHelper.logError("PeerConnectionClient Stats", report.toString());
                        }
                    }
                }, null);
                if (!success) {
                    ErrorHelper.logError("PeerConnectionClient", "getStats() returns false!");
                }
            }
        });
    }

    /**
     * true queues a single stats fetch; false cancels statsTimer.
     */
    public void enableStatsEvents(boolean enable, int periodMs) {

        if (enable) {
            getStats();
        } else {
            statsTimer.cancel();
        }
    }

    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    ErrorHelper.logError("PeerConnectionClient", "PC Create OFFER" + identifiant);
                    // Set on the executor just before creation, so the onSetSuccess that follows
                    // takes the offerer branch.
                    isInitiator = true;
                    peerConnection.createOffer(sdpObserver, PeerConnectionParameters.getMediaDefaultConstraints(false));
                }
            }
        });
        // Runs on the caller's thread and may be logged before the queued offer task starts.
        ErrorHelper.logError("PeerConnectionClient", "in start Create OFFER");
    }

    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    ErrorHelper.logError("PeerConnectionClient", "PC create ANSWER");
                    isInitiator = false;
                    peerConnection.createAnswer(sdpObserver, PeerConnectionParameters.getMediaDefaultConstraints(false));
                }
            }
        });
    }

    /**
     * The gate opens on the caller's thread even when peerConnection is null. In that case the
     * candidate itself is not added, but later local candidates will be sent directly.
     */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        canSendIce = true;
        if (peerConnection == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Queued local candidates are flushed after the remote candidate is added, so the
                // first remote candidate also releases everything gathered so far.
                peerConnection.addIceCandidate(candidate);
                for (IceCandidate iceCandidate : queuedLocalCandidates) {
                    User.sendLocalIceCandidate(context, idUserCible, Long.toString(identifiant), iceCandidate);
                }
                queuedLocalCandidates.clear();
            }
        });
    }

    public void sendDataChannelMessage(final String data) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    ErrorHelper.logError("PeerConnectionClient", "send message");
                    // Sent as a text message (binary false), encoded with the platform default
                    // charset.
                    ByteBuffer buffer = ByteBuffer.wrap(data.getBytes(Charset.defaultCharset()));
                    dataChannel.send(new DataChannel.Buffer(buffer,false));
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, not the executor, and sends binary. When 500000 or more bytes
     * are buffered, it polls every millisecond until the amount is 250000 or less. Example: at
     * 600000 it blocks until the buffer drains to 250000; at 400000 it sends at once.
     */
    public void sendDataChannelData(final byte[] data) {

        if (peerConnection != null && dataChannel != null)
        {
            // Wait for the send buffer to drain before queueing more data
            if (dataChannel.bufferedAmount() >= 500000) {
                while (dataChannel.bufferedAmount() > 250000) {
                    try {
                        // An interrupt is swallowed and polling continues.
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }
                }
            }
            dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(data),true));
        }
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                    return;
                }

                peerConnection.removeIceCandidates(candidates);
            }
        });
    }

    /**
     * The same VP8 preference is applied here as to local SDP. sdpObserver then drives the next
     * step in onSetSuccess.
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                    return;
                }
                String sdpDescription;
                sdpDescription = sdp.description;

                sdpDescription = CustomCodec.preferCodec(sdpDescription, "VP8", false);

                SessionDescription value = new SessionDescription(sdp.type, sdpDescription);
                peerConnection.setRemoteDescription(sdpObserver, value);
            }
        });
    }
}
