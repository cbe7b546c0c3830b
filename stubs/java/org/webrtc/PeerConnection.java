// Stand-in for Android's org.webrtc.PeerConnection (the Android-only WebRTC library), handing on to
// webrtc-java's RTCPeerConnection; its observer and session description callbacks are handed back
// with the org.webrtc types.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCRtpTransceiverDirection;
import dev.onvoid.webrtc.RTCRtpTransceiverInit;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.RTCStats;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.video.CustomVideoSource;

public class PeerConnection {

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    /**
     * No ICE server is ever contacted by this stand-in: it gathers host candidates only.
     */
    public static class IceServer {
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private final PeerConnectionFactory factory;
    private RTCPeerConnection pc;

    private PeerConnection(PeerConnectionFactory factory) {
        this.factory = factory;
    }

    static PeerConnection create(PeerConnectionFactory factory, RTCConfiguration rtcConfig, final Observer observer) {
        PeerConnection peerConnection = new PeerConnection(factory);
        // No ICE servers: webrtc-java then gathers host candidates on the machine's interfaces.
        peerConnection.pc = factory.factory.createPeerConnection(new dev.onvoid.webrtc.RTCConfiguration(),
                new PeerConnectionObserver() {
                    @Override
                    public void onSignalingChange(RTCSignalingState state) {
                        observer.onSignalingChange(SignalingState.values()[state.ordinal()]);
                    }

                    @Override
                    public void onIceConnectionChange(RTCIceConnectionState state) {
                        observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
                    }

                    @Override
                    public void onIceConnectionReceivingChange(boolean receiving) {
                        observer.onIceConnectionReceivingChange(receiving);
                    }

                    @Override
                    public void onIceGatheringChange(RTCIceGatheringState state) {
                        observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()));
                    }

                    @Override
                    public void onIceCandidate(RTCIceCandidate candidate) {
                        observer.onIceCandidate(IceCandidate.fromJava(candidate));
                    }

                    @Override
                    public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
                        IceCandidate[] removed = new IceCandidate[candidates.length];
                        for (int i = 0; i < candidates.length; i++)
                            removed[i] = IceCandidate.fromJava(candidates[i]);
                        observer.onIceCandidatesRemoved(removed);
                    }

                    @Override
                    public void onAddStream(dev.onvoid.webrtc.media.MediaStream stream) {
                        // Each stream callback gets a fresh, empty MediaStream here, unlike
                        // Android, whose stream carries its id and tracks.
                        observer.onAddStream(new MediaStream());
                    }

                    @Override
                    public void onRemoveStream(dev.onvoid.webrtc.media.MediaStream stream) {
                        observer.onRemoveStream(new MediaStream());
                    }

                    @Override
                    public void onDataChannel(RTCDataChannel dataChannel) {
                        observer.onDataChannel(new DataChannel(dataChannel));
                    }

                    @Override
                    public void onRenegotiationNeeded() {
                        observer.onRenegotiationNeeded();
                    }

                    @Override
                    public void onAddTrack(RTCRtpReceiver receiver, dev.onvoid.webrtc.media.MediaStream[] streams) {
                        MediaStream[] mediaStreams = new MediaStream[streams.length];
                        for (int i = 0; i < streams.length; i++)
                            mediaStreams[i] = new MediaStream();
                        observer.onAddTrack(new RtpReceiver(receiver), mediaStreams);
                    }
                });
        return peerConnection.pc == null ? null : peerConnection;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel(pc.createDataChannel(label, init.toJava()));
    }

    /**
     * Returns nothing here, unlike Android, which returns the RtpSender for the added track.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        pc.addTrack(track.track, streamIds);
    }

    /**
     * Like Android's library, OfferToReceiveAudio / OfferToReceiveVideo add a receive-only
     * transceiver of that kind when none exists yet. webrtc-java only makes a transceiver from a
     * track, so an idle track stands for the one that is not sent.
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        boolean hasAudio = false, hasVideo = false;
        for (RTCRtpTransceiver transceiver : pc.getTransceivers()) {
            String kind = transceiver.getReceiver().getTrack().getKind();
            hasAudio |= kind.equals(dev.onvoid.webrtc.media.MediaStreamTrack.AUDIO_TRACK_KIND);
            hasVideo |= kind.equals(dev.onvoid.webrtc.media.MediaStreamTrack.VIDEO_TRACK_KIND);
        }
        RTCRtpTransceiverInit receiveOnly = new RTCRtpTransceiverInit();
        receiveOnly.direction = RTCRtpTransceiverDirection.RECV_ONLY;
        if (!hasAudio && constraints.isMandatoryTrue("OfferToReceiveAudio"))
            pc.addTransceiver(factory.factory.createAudioTrack("recvonly-audio", factory.factory.createAudioSource(new AudioOptions())), receiveOnly);
        if (!hasVideo && constraints.isMandatoryTrue("OfferToReceiveVideo"))
            pc.addTransceiver(factory.factory.createVideoTrack("recvonly-video", new CustomVideoSource()), receiveOnly);
        pc.createOffer(new RTCOfferOptions(), createObserver(observer));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        // The constraints are ignored here, unlike Android, which applies them to the answer.
        pc.createAnswer(new RTCAnswerOptions(), createObserver(observer));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        pc.setLocalDescription(sdp.toJava(), setObserver(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        pc.setRemoteDescription(sdp.toJava(), setObserver(observer));
    }

    public SessionDescription getLocalDescription() {
        return SessionDescription.fromJava(pc.getLocalDescription());
    }

    public SessionDescription getRemoteDescription() {
        return SessionDescription.fromJava(pc.getRemoteDescription());
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Always true here, unlike Android, which returns whether the native call accepted the
        // candidate.
        pc.addIceCandidate(candidate.toJava());
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        RTCIceCandidate[] removed = new RTCIceCandidate[candidates.length];
        for (int i = 0; i < candidates.length; i++)
            removed[i] = candidates[i].toJava();
        pc.removeIceCandidates(removed);
        // Always true here, unlike Android, which returns the native call's result.
        return true;
    }

    public boolean getStats(final StatsObserver observer, MediaStreamTrack track) {
        // The track is ignored here and webrtc-java's standard stats are handed on, unlike
        // Android's legacy getStats, which can be limited to one track and uses its own report
        // types.
        pc.getStats(report -> {
            List<StatsReport> reports = new ArrayList<>();
            for (RTCStats stats : report.getStats().values())
                reports.add(new StatsReport(stats.getId(), stats.getType().toString(),
                        stats.getTimestamp() / 1000.0, stats.getAttributes()));
            observer.onComplete(reports.toArray(new StatsReport[0]));
        });
        return true;
    }

    public void dispose() {
        // Only closes the connection, unlike Android, whose dispose also frees the native
        // connection with its senders, receivers and transceivers.
        pc.close();
    }

    private static CreateSessionDescriptionObserver createObserver(final SdpObserver observer) {
        return new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription sdp) {
                observer.onCreateSuccess(SessionDescription.fromJava(sdp));
            }

            @Override
            public void onFailure(String error) {
                observer.onCreateFailure(error);
            }
        };
    }

    private static SetSessionDescriptionObserver setObserver(final SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                observer.onSetSuccess();
            }

            @Override
            public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        };
    }
}
