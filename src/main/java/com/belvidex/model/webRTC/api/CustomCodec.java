package com.belvidex.model.webRTC.api;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomCodec {

    /**
     * Moves the payload types of the codec to the front of every audio (or video) m-line, so that
     * both ends prefer it. Sections without that codec, and SDPs without such a section, are left
     * as they are.
     */
    public static String preferCodec(String sdp, String codec, boolean audio) {
        // split drops the trailing empty field, and the final CRLF is added back on return.
        String[] lines = sdp.split("\r\n");
        String mediaLine = audio ? "m=audio " : "m=video ";
        // Matches lines such as "a=rtpmap:111 opus/48000/2". The codec name is case-insensitive,
        // and a clock rate is required.
        Pattern rtpmap = Pattern.compile("^a=rtpmap:(\\d+) " + Pattern.quote(codec) + "(/\\d+)+$", Pattern.CASE_INSENSITIVE);

        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].startsWith(mediaLine))
                continue;
            // m=<media> <port> <proto> <payload types...>
            List<String> fields = Arrays.asList(lines[i].split(" "));
            // Payload types start at the fourth field.
            List<String> payloadTypes = new ArrayList<>(fields.subList(3, fields.size()));
            List<String> preferred = new ArrayList<>();
            for (int j = i + 1; j < lines.length && !lines[j].startsWith("m="); j++) {
                Matcher matcher = rtpmap.matcher(lines[j]);
                // Only rtpmap lines up to the next m-line count, and only for payload types this
                // m-line lists.
                if (matcher.matches() && payloadTypes.contains(matcher.group(1)))
                    preferred.add(matcher.group(1));
            }
            if (preferred.isEmpty())
                continue;
            payloadTypes.removeAll(preferred);
            // For opus, "m=audio 9 UDP/TLS/RTP/SAVPF 103 111" with opus at 111 becomes "m=audio 9
            // UDP/TLS/RTP/SAVPF 111 103".
            List<String> reordered = new ArrayList<>(fields.subList(0, 3));
            reordered.addAll(preferred);
            reordered.addAll(payloadTypes);
            lines[i] = TextUtils.join(" ", reordered);
        }
        return TextUtils.join("\r\n", lines) + "\r\n";
    }
}
