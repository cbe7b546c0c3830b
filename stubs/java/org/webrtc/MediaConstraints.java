// Stand-in for Android's org.webrtc.MediaConstraints (the Android-only WebRTC library). webrtc-java
// takes no constraints; PeerConnection.createOffer reads OfferToReceiveAudio/OfferToReceiveVideo.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /**
     * Unlike Android's, this pair has no getKey or getValue accessors.
     */
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    boolean isMandatoryTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key))
                return "true".equals(pair.value);
        }
        return false;
    }

    @Override
    public String toString() {
        return "mandatory: " + mandatory + ", optional: " + optional;
    }
}
