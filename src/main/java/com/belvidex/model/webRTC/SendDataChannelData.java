package com.belvidex.model.webRTC;

import android.content.Context;

import com.belvidex.Config;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.helper.ErrorHelper;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sends messages (maps of strings, as JSON) and alert videos over a data channel, in pieces of at
 * most Config.SIZEWEBRTCMESSAGEBYTES bytes. Each piece is one channel message: a kind byte, then
 * the key of what it belongs to (a message number, or the alert's identifiant), the total size and
 * the piece's offset, then the bytes. ReceivedDataChannelData puts the pieces back together.
 */
public class SendDataChannelData {

    static final byte KIND_MAP = 1;
    static final byte KIND_VIDEO = 2;

    /**
     * Shared by every connection. Joined with the current time, it keeps two maps sent in the same
     * millisecond under different keys.
     */
    private static final AtomicLong messageNumber = new AtomicLong();
    /**
     * Videos go out one after another, off the caller's thread, since sending waits while the
     * channel's buffer is full.
     */
    private static final ExecutorService videoExecutor = Executors.newSingleThreadExecutor();
    /**
     * Connection and alert pairs waiting or being sent, so that a video is not queued twice.
     */
    private static final Set<String> videosQueued = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Nothing is sent when there is no connection with that user.
     */
    public static void send(HashMap<String, String> data, PeerConnectionDataChannel peerConnectionDataChannel) {
        if (peerConnectionDataChannel == null)
            return;
        byte[] json = new JSONObject(data).toString().getBytes(StandardCharsets.UTF_8);
        // The key must differ from any other map still being reassembled on the same channel.
        String key = System.currentTimeMillis() + "-" + messageNumber.incrementAndGet();
        try {
            sendPieces(peerConnectionDataChannel, KIND_MAP, key, new ByteArrayInputStream(json), json.length);
        } catch (Exception e) {
            ErrorHelper.logError("error send data channel", e.toString());
        }
    }

    /**
     * Sends each alert of this connection's user (its fields, type alert-video, then its video),
     * in the background. The viewer acknowledges each video with alert-received.
     */
    public static void sendVideosAlerts(final PeerConnectionDataChannel peerConnectionDataChannel, ArrayList<Alert> alerts, Context context) {
        if (peerConnectionDataChannel == null)
            return;
        for (final Alert alert : alerts) {
            if (!peerConnectionDataChannel.idUserCible.equals(alert.idUser) || alert.videoPath == null)
                continue;
            // Keyed per connection and alert, so the same alert can still be queued for another
            // connection.
            final String queued = peerConnectionDataChannel.identifiant + "/" + alert.identifiant;
            if (!videosQueued.add(queued))
                continue;
            videoExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendVideoAlert(peerConnectionDataChannel, alert);
                    } catch (Exception e) {
                        ErrorHelper.logError("error send video alert", e.toString());
                    } finally {
                        // Removed whether the send succeeded or failed, so a later call can queue
                        // the alert again.
                        videosQueued.remove(queued);
                    }
                }
            });
        }
    }

    private static void sendVideoAlert(PeerConnectionDataChannel peerConnectionDataChannel, Alert alert) throws IOException {
        File video = new File(alert.videoPath);
        // Deleted meanwhile, once the viewer acknowledged it.
        if (!video.exists() || peerConnectionDataChannel.isClosed)
            return;
        HashMap<String, String> info = new HashMap<>();
        info.put(Config.CHANNELTYPE, Config.CHANNELTYPEALERT);
        info.put("identifiant", alert.identifiant);
        info.put("title", alert.title);
        info.put("date_creation", alert.dateCreation);
        info.put("date_expiration", String.valueOf(alert.dateExpiration));
        info.put("is_motion", alert.isMotion ? "1" : "0");
        info.put("is_sound", alert.isSound ? "1" : "0");
        info.put("is_fire", alert.isFire ? "1" : "0");
        info.put("is_flood", alert.isFlood ? "1" : "0");
        info.put("is_phone", alert.isPhone ? "1" : "0");
        info.put("is_crying", alert.isCrying ? "1" : "0");
        info.put("is_human", alert.isHuman ? "1" : "0");
        info.put("is_animals", alert.isAnimals ? "1" : "0");
        info.put("is_engines", alert.isEngines ? "1" : "0");
        // The fields go out before the video's first piece on the same channel.
        send(info, peerConnectionDataChannel);

        InputStream in = new FileInputStream(video);
        try {
            sendPieces(peerConnectionDataChannel, KIND_VIDEO, alert.identifiant, in, video.length());
        } finally {
            in.close();
        }
    }

    private static void sendPieces(PeerConnectionDataChannel peerConnectionDataChannel, byte kind, String key, InputStream in, long total) throws IOException {
        // One buffer is reused for every piece. Each channel message is this data plus a header of
        // 19 bytes and the key's UTF bytes.
        byte[] piece = new byte[Config.SIZEWEBRTCMESSAGEBYTES];
        long offset = 0;
        // do-while, so a total of 0 still sends one empty piece, which the receiver treats as
        // complete.
        do {
            int length = 0;
            int read;
            // Fills the piece unless the stream ends, so only the last piece can be shorter than
            // the buffer.
            while (length < piece.length && (read = in.read(piece, length, piece.length - length)) > 0)
                length += read;
            // A stream that ends before total bytes throws after the earlier pieces have already
            // gone out.
            if (length == 0 && offset < total)
                throw new IOException("shorter than " + total + " bytes: " + key);

            // 64 bytes of room for the header. A longer key only grows the buffer.
            ByteArrayOutputStream message = new ByteArrayOutputStream(length + 64);
            DataOutputStream out = new DataOutputStream(message);
            out.writeByte(kind);
            out.writeUTF(key);
            out.writeLong(total);
            out.writeLong(offset);
            out.write(piece, 0, length);
            peerConnectionDataChannel.sendDataChannelData(message.toByteArray());
            // Sending stops once offset reaches total.
            offset += length;
        } while (offset < total);
    }
}
