// Stand-in for Android's org.webrtc.StatsReport (the Android-only WebRTC library): one of
// webrtc-java's RTCStats entries.
package org.webrtc;

import java.util.Map;

public class StatsReport {

    public final String id;
    public final String type;
    public final double timestamp;
    /**
     * A map here; Android's values is an array of name/value pairs.
     */
    public final Map<String, Object> values;

    StatsReport(String id, String type, double timestamp, Map<String, Object> values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }

    @Override
    public String toString() {
        return "id: " + id + ", type: " + type + ", timestamp: " + timestamp + ", values: " + values;
    }
}
