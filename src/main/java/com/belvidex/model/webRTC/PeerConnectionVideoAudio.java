/*
 * Each public method and most observer callbacks only queue a task. The constructor queues setup
 * first, so later tasks find the connection built, or find it null when creation failed or close
 * ran, and then do nothing. Successful sets of a description steer the exchange in onSetSuccess:
 * it sends the offer, creates or sends the answer, or releases the local candidates held back so
 * far. Candidate removals and ICE state changes skip the executor and act on the calling WebRTC
 * thread. Close tears everything down inside a task and shuts the executor, and calls made after
 * that are dropped.
 */
package com.belvidex.model.webRTC;

import android.content.Context;

import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.webRTC.api.CustomCodec;
import com.belvidex.model.webRTC.api.PeerConnectionParameters;

import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The media connection of a live view, beside the data channel link with the same user. The
 * viewer makes the offer and receives the camera's picture and sound; the camera answers and sends
 * its camera and microphone. Offer, answer and candidates go over the data channel (the send*VA
 * methods of PeerConnectionDataChannel) and come back through PeerConnectionVideoAudioCallback.
 * All work runs in order on a one-thread executor.
 */
public class PeerConnectionVideoAudio {

    /**
     * Told of ICE states: connected, and either disconnected or failed. It may be null, and then
     * nothing is told.
     */
    public interface Events {
        void onConnected();

        void onDisconnected();
    }

    /**
     * Identifies this link to the signalling and is sent as text with every offer, answer and
     * candidate.
     */
    public final long identifiant;
    private final Context context;
    private final PeerConnectionDataChannel signalling;
    /**
     * The viewer's renderer of the remote picture, or the camera's preview of its own.
     */
    private final VideoSink videoSink;
    private final Events events;
    /**
     * A single thread runs tasks one at a time in the order they were queued, so the fields below
     * need no locks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    /**
     * Set by createOffer, and tells onSetSuccess which side of the exchange this end is on.
     */
    private boolean isInitiator = false;
    /**
     * Local candidates wait until the remote description is set, so that the other side has its
     * connection when they arrive. Only touched on the executor.
     */
    private final LinkedList<IceCandidate> queuedLocalCandidates = new LinkedList<>();
    /**
     * Turns true once both descriptions are set, and from then on each candidate is sent as it
     * arrives.
     */
    private boolean canSendIce = false;
    /**
     * Kept only so closeInternal can release them.
     */
    private VideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private VideoTrack localVideoTrack;
    private AudioTrack localAudioTrack;
    /**
     * Viewer side: the picture received, which feeds videoSink until close.
     */
    private VideoTrack remoteVideoTrack;

    public PeerConnectionVideoAudio(Context context, PeerConnectionDataChannel signalling, long identifiant,
                                    VideoSink videoSink, Events events) {
        this.context = context;
        this.signalling = signalling;
        this.identifiant = identifiant;
        this.videoSink = videoSink;
        this.events = events;
        // Queued first, so every other task runs after the factory and connection exist or after
        // creation has failed.
        execute(new Runnable() {
            @Override
            public void run() {
                PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(PeerConnectionVideoAudio.this.context).createInitializationOptions()
                );
                factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
                peerConnection = factory.createPeerConnection(PeerConnectionParameters.getRTCConfig(), pcObserver);
                // A null connection makes every guarded task a no-op, and only this log tells of
                // it.
                if (peerConnection == null)
                    ErrorHelper.logError("PeerConnectionVideoAudio", "Peer connection not created");
            }
        });
    }

    /**
     * Camera side, before the offer is applied: sends the microphone and the capturer's picture,
     * which is also shown on the preview. Both stay off until the viewer asks for them.
     */
    public void startLocalMedia(final VideoCapturer capturer, final EglBase eglBase) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Nothing is added when creation failed or close already ran.
                if (peerConnection == null)
                    return;
                audioSource = factory.createAudioSource(new MediaConstraints());
                localAudioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
                // Disabled tracks stay attached to the connection, and setAudioEnabled and
                // setVideoEnabled switch them on later without a new offer.
                localAudioTrack.setEnabled(false);
                peerConnection.addTrack(localAudioTrack, Collections.singletonList("ARDAMS"));
                // Without a capturer the camera side sends sound only.
                if (capturer == null)
                    return;
                videoCapturer = capturer;
                // The capturer delivers frames through this helper on its own thread, named
                // CaptureThread, which shares eglBase's context.
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
                videoSource = factory.createVideoSource(capturer.isScreencast());
                capturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
                // Asks for 320 x 240 pixels at 15 frames per second.
                capturer.startCapture(320, 240, 15);
                localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
                localVideoTrack.setEnabled(false);
                // The same track feeds both the local preview and the connection.
                localVideoTrack.addSink(videoSink);
                peerConnection.addTrack(localVideoTrack, Collections.singletonList("ARDAMS"));
            }
        });
    }

    /**
     * Takes effect only when queued after startLocalMedia, since the track is made in that task.
     */
    public void setAudioEnabled(final boolean enabled) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (localAudioTrack != null)
                    localAudioTrack.setEnabled(enabled);
            }
        });
    }

    /**
     * Likewise a no-op until the video track exists, which means always on a camera side started
     * without a capturer.
     */
    public void setVideoEnabled(final boolean enabled) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (localVideoTrack != null)
                    localVideoTrack.setEnabled(enabled);
            }
        });
    }

    /**
     * Viewer side: offers to receive sound and video.
     */
    public void createOffer() {
        execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null)
                    return;
                // Marks this end as the offerer before the offer exists, so onSetSuccess sends the
                // offer once it is set locally.
                isInitiator = true;
                peerConnection.createOffer(sdpObserver, PeerConnectionParameters.getMediaDefaultConstraints(true));
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null)
                    return;
                // The remote text is passed through CustomCodec.preferCodec with VP8 before it is
                // applied, as the local one is.
                String sdpDescription = CustomCodec.preferCodec(sdp.description, "VP8", false);
                // On the camera side this is the offer, whose success leads onSetSuccess to create
                // the answer; on the viewer side it is the answer.
                peerConnection.setRemoteDescription(sdpObserver, new SessionDescription(sdp.type, sdpDescription));
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null)
                    peerConnection.addIceCandidate(candidate);
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null)
                    peerConnection.removeIceCandidates(candidates);
            }
        });
    }

    /**
     * Teardown is queued behind any pending work, so tasks given before it still run first.
     */
    public void close() {
        execute(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    private void closeInternal() {
        ErrorHelper.logError("PeerConnectionVideoAudio", "Closing " + identifiant);
        // Detaches videoSink from both tracks before the connection and sources are disposed.
        if (remoteVideoTrack != null)
            remoteVideoTrack.removeSink(videoSink);
        if (localVideoTrack != null)
            localVideoTrack.removeSink(videoSink);
        if (peerConnection != null)
            peerConnection.dispose();
        // Nulling it makes any task still queued after this one return early.
        peerConnection = null;
        if (audioSource != null)
            audioSource.dispose();
        // Capture is stopped before the capturer, its source and the texture helper are disposed.
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                // An interrupted stop keeps the thread's interrupt flag, and the capturer is still
                // disposed.
                Thread.currentThread().interrupt();
            }
            videoCapturer.dispose();
        }
        if (videoSource != null)
            videoSource.dispose();
        if (surfaceTextureHelper != null)
            surfaceTextureHelper.dispose();
        if (factory != null)
            factory.dispose();
        factory = null;
        // Because this runs on the executor itself, shutdown lets the task finish, and any later
        // execute call is rejected.
        executor.shutdown();
    }

    /**
     * Tasks given after close are dropped.
     */
    private void execute(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            ErrorHelper.logError("PeerConnectionVideoAudio", "closed " + identifiant);
        }
    }

    /**
     * Sends every queued candidate in arrival order, then empties the queue; it is only called on
     * the executor once canSendIce is true.
     */
    private void sendLocalCandidates() {
        for (IceCandidate candidate : queuedLocalCandidates)
            signalling.sendLocalIceCandidateVA(context, String.valueOf(identifiant), candidate);
        queuedLocalCandidates.clear();
    }

    private class PCObserver implements PeerConnection.Observer {

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Called on a WebRTC thread, so the candidate is handed to the executor and the queue
            // and flag are only touched there.
            execute(new Runnable() {
                @Override
                public void run() {
                    queuedLocalCandidates.add(candidate);
                    // Before both descriptions are set the candidate just waits, and onSetSuccess
                    // later sends the whole queue.
                    if (canSendIce)
                        sendLocalCandidates();
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            // Removals are sent at once from the calling thread, without waiting for canSendIce.
            signalling.sendLocalIceCandidateRemovalsVA(context, String.valueOf(identifiant), candidates);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            ErrorHelper.logError("PeerConnectionVideoAudio", "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            // Runs on the calling WebRTC thread, not on the executor, so events are told on that
            // thread.
            ErrorHelper.logError("PeerConnectionVideoAudio", "IceConnectionState: " + newState);
            if (events == null)
                return;
            // Only CONNECTED, DISCONNECTED and FAILED are passed on; other states such as
            // COMPLETED or CLOSED are only logged.
            if (newState == PeerConnection.IceConnectionState.CONNECTED)
                events.onConnected();
            else if (newState == PeerConnection.IceConnectionState.DISCONNECTED
                    || newState == PeerConnection.IceConnectionState.FAILED)
                events.onDisconnected();
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        /**
         * Viewer side: the camera's picture goes to the renderer; its sound plays by itself.
         */
        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            final MediaStreamTrack track = receiver.track();
            if (!(track instanceof VideoTrack))
                return;
            execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null)
                        return;
                    remoteVideoTrack = (VideoTrack) track;
                    remoteVideoTrack.addSink(videoSink);
                }
            });
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }

    private class SDPObserver implements SdpObserver {

        @Override
        public void onCreateSuccess(SessionDescription origSdp) {
            // The created description is rewritten with CustomCodec.preferCodec before it is set,
            // so the description onSetSuccess later sends is the rewritten one.
            final SessionDescription sdp = new SessionDescription(origSdp.type,
                    CustomCodec.preferCodec(origSdp.description, "VP8", false));
            execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null)
                        peerConnection.setLocalDescription(sdpObserver, sdp);
                }
            });
        }

        /**
         * As in PeerConnectionDataChannel, which description was set is told by which ones exist.
         */
        @Override
        public void onSetSuccess() {
            execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null)
                        return;
                    // Offerer: once its offer is set locally there is no remote description yet,
                    // so the offer is sent; once the answer is set remotely, candidates may go.
                    if (isInitiator) {
                        if (peerConnection.getRemoteDescription() == null) {
                            signalling.sendOfferSdpVA(context, peerConnection.getLocalDescription(), String.valueOf(identifiant));
                        } else {
                            canSendIce = true;
                            sendLocalCandidates();
                        }
                    } else {
                        // Answerer: the offer set remotely leaves no local description, so an
                        // answer is created; once that answer is set locally, it is sent and
                        // candidates may go.
                        if (peerConnection.getLocalDescription() != null) {
                            signalling.sendAnswerSdpVA(context, peerConnection.getLocalDescription(), String.valueOf(identifiant));
                            canSendIce = true;
                            sendLocalCandidates();
                        } else {
                            peerConnection.createAnswer(sdpObserver, PeerConnectionParameters.getMediaDefaultConstraints(false));
                        }
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            // Only logged, so the exchange stops here with nothing sent and no event told.
            ErrorHelper.logError("PeerConnectionVideoAudio", "createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            // A failed set is only logged too, so no offer, answer or candidates follow from it.
            ErrorHelper.logError("PeerConnectionVideoAudio", "setSDP error: " + error);
        }
    }
}
