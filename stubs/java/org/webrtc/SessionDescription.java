// Stand-in for Android's org.webrtc.SessionDescription (the Android-only WebRTC library), converted
// to and from webrtc-java's RTCSessionDescription.
package org.webrtc;

import java.util.Locale;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

public class SessionDescription {

    public enum Type {
        OFFER, PRANSWER, ANSWER;

        /**
         * Unlike Android, Type has no canonicalForm method for turning a type back into its
         * lower-case name.
         */
        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    RTCSessionDescription toJava() {
        RTCSdpType sdpType = type == Type.OFFER ? RTCSdpType.OFFER
                : type == Type.ANSWER ? RTCSdpType.ANSWER : RTCSdpType.PR_ANSWER;
        return new RTCSessionDescription(sdpType, description);
    }

    static SessionDescription fromJava(RTCSessionDescription sdp) {
        if (sdp == null)
            return null;
        Type type = sdp.sdpType == RTCSdpType.OFFER ? Type.OFFER
                : sdp.sdpType == RTCSdpType.ANSWER ? Type.ANSWER : Type.PRANSWER;
        return new SessionDescription(type, sdp.sdp);
    }
}
