// Stand-in for Android's org.webrtc.Logging (the Android-only WebRTC library). Native log lines are
// handed from webrtc-java's log sink to android.util.Log, the debug output of an Android app.
package org.webrtc;

import android.util.Log;

import java.util.EnumSet;

public class Logging {

    private static boolean sinkAdded = false;

    public enum TraceLevel {
        TRACE_DEFAULT
    }

    public enum Severity {
        LS_INFO
    }

    /**
     * Android's library itself no longer traces, so neither does this.
     */
    public static void enableTracing(String path, EnumSet<TraceLevel> levels) {
    }

    public static synchronized void enableLogToDebugOutput(Severity severity) {
        if (sinkAdded)
            return;
        sinkAdded = true;
        // The severity argument is ignored and INFO is always used; Android logs from the given
        // severity.
        dev.onvoid.webrtc.logging.Logging.addLogSink(dev.onvoid.webrtc.logging.Logging.Severity.INFO,
                (level, message) -> Log.i("org.webrtc.Logging", message.trim()));
    }
}
