// Stand-in for Android's org.webrtc.StatsObserver (the Android-only WebRTC library): receives
// webrtc-java's stats report through PeerConnection.getStats.
package org.webrtc;

public interface StatsObserver {

    void onComplete(StatsReport[] reports);
}
