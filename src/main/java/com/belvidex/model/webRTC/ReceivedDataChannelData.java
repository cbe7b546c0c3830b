/*
 * parse strips each message's header (a kind byte, a UTF key, the total size and the piece's
 * offset) and hands the payload to parseMap or parseVideo. Map pieces are gathered in memory per
 * key and decoded once the last byte arrives. Video pieces stream into a .part file per
 * identifiant, which is renamed to .mp4 at the end. Pieces are appended in arrival order, so a
 * piece whose transfer has no start is dropped.
 */
package com.belvidex.model.webRTC;

import android.os.Handler;
import android.os.Looper;

import com.belvidex.Config;
import com.belvidex.model.helper.ErrorHelper;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Puts back together what SendDataChannelData sent over one data channel: maps go to onReceived,
 * alert videos are written under Config.ROOT_FILE with their progress reported.
 */
public class ReceivedDataChannelData {

    /**
     * onReceived runs on whatever thread calls parse, while the two video callbacks are posted to
     * the main thread.
     */
    public interface CallBack {
        void onReceived(HashMap<String, String> data, String idUser);

        void onVideoReceived(String identifiant, String path);

        void onVideoProgress(String identifiant, int percent);
    }

    private final CallBack callBack;
    private final String idUser;
    /**
     * Maps still being gathered, by message key; an entry exists only between the first piece and
     * the last piece.
     */
    private final HashMap<String, ByteArrayOutputStream> messages = new HashMap<>();
    /**
     * Open .part files, by alert identifiant, kept under the same rule.
     */
    private final HashMap<String, FileOutputStream> videos = new HashMap<>();
    /**
     * Video reports go through the main thread, after the alert-video message that the viewer's
     * callback hands to it, so the alert row exists when its video arrives.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ReceivedDataChannelData(CallBack callBack, String idUser) {
        this.callBack = callBack;
        this.idUser = idUser;
    }

    /**
     * Takes one channel message: a piece of a map or of a video.
     */
    public void parse(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            byte kind = in.readByte();
            String key = in.readUTF();
            long total = in.readLong();
            long offset = in.readLong();
            // length is what remains after the header, and start is its index in bytes, so the
            // payload is never copied.
            int length = in.available();
            int start = bytes.length - length;
            if (kind == SendDataChannelData.KIND_MAP)
                parseMap(key, total, offset, bytes, start, length);
            else if (kind == SendDataChannelData.KIND_VIDEO)
                parseVideo(key, total, offset, bytes, start, length);
        } catch (Exception e) {
            // A header cut short or a bad JSON body ends up here, and the message is logged and
            // dropped.
            ErrorHelper.logError("error data channel message", e.toString());
        }
    }

    private void parseMap(String key, long total, long offset, byte[] bytes, int start, int length) throws Exception {
        // Removing the buffer before writing means a piece that fails later leaves no stale buffer
        // under its key.
        ByteArrayOutputStream message = offset == 0 ? new ByteArrayOutputStream(length) : messages.remove(key);
        // Its beginning was missed.
        if (message == null)
            return;
        message.write(bytes, start, length);
        // Example: a total of 300 sent in pieces of 256. Offset 0 with length 256 is stored back,
        // and offset 256 with length 44 reaches 300 and completes.
        if (offset + length < total) {
            messages.put(key, message);
            return;
        }
        JSONObject json = new JSONObject(new String(message.toByteArray(), StandardCharsets.UTF_8));
        HashMap<String, String> data = new HashMap<>();
        Iterator<String> names = json.keys();
        while (names.hasNext()) {
            String name = names.next();
            data.put(name, json.isNull(name) ? null : json.getString(name));
        }
        callBack.onReceived(data, idUser);
    }

    private void parseVideo(final String identifiant, long total, long offset, byte[] bytes, int start, int length) throws Exception {
        // Characters other than letters, digits, underscore and hyphen become underscores, so
        // identifiant a/b.c gives video_a_b_c.
        String name = "video_" + identifiant.replaceAll("[^A-Za-z0-9_-]", "_");
        // Written under a name without "mp4" until complete, so the purge of orphan videos
        // leaves it alone.
        File part = new File(Config.ROOT_FILE, name + ".part");
        FileOutputStream out = videos.remove(identifiant);
        // A new start closes any stream left from an earlier unfinished transfer, and opening the
        // file truncates the .part file.
        if (offset == 0) {
            if (out != null)
                out.close();
            out = new FileOutputStream(part);
        }
        if (out == null)
            return;
        out.write(bytes, start, length);

        long received = offset + length;
        if (received < total) {
            videos.put(identifiant, out);
            // total is above zero here, since received < total. With a total of 1000, a 16-byte
            // piece at offset 0 gives 1 % against 0 % before, so one report is posted; reports go
            // out only when the whole percent changes.
            final int percent = (int) (received * 100 / total);
            if (percent != (int) (offset * 100 / total)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onVideoProgress(identifiant, percent);
                    }
                });
            }
            return;
        }
        out.close();
        final File video = new File(Config.ROOT_FILE, name + ".mp4");
        // If the rename fails, nothing is reported and the .part file stays.
        if (!part.renameTo(video))
            return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onVideoReceived(identifiant, video.getAbsolutePath());
            }
        });
    }
}
