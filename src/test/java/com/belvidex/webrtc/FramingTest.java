/*
 * Checks how SendDataChannelData splits messages and videos into data-channel pieces and how
 * ReceivedDataChannelData puts them back together, without any network. Pieces collects every byte
 * array it is given to send, the test feeds those arrays to the parser, and the parser's callbacks
 * are recorded as events on an OtherPhone. link runs before each test, pointing Config.ROOT_FILE
 * at the application's files directory and creating a new Pieces.
 */
package com.belvidex.webrtc;

import android.content.Context;

import com.belvidex.Config;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.clients.Client;
import com.belvidex.model.webRTC.PeerConnectionDataChannel;
import com.belvidex.model.webRTC.ReceivedDataChannelData;
import com.belvidex.model.webRTC.SendDataChannelData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.belvidex.webrtc.OtherPhone.idle;
import static com.belvidex.webrtc.OtherPhone.until;
import static com.belvidex.webrtc.ViewerLinkTest.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** SendDataChannelData's pieces, put back together by ReceivedDataChannelData. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {

    /** A link that keeps what it is given to send. */
    static class Pieces extends PeerConnectionDataChannel {
        /**
         * The list is safe to add to from a sending thread while the test polls its size.
         */
        final List<byte[]> sent = new CopyOnWriteArrayList<>();

        Pieces(Context context) {
            // Id "9" matches the parser's id and the alert's user.
            super(context, null, "9", (Client) null, 1);
        }

        @Override
        public void sendDataChannelData(byte[] data) {
            sent.add(data);
        }
    }

    final OtherPhone received = new OtherPhone();
    final ReceivedDataChannelData parser = new ReceivedDataChannelData(received.recorder(ReceivedDataChannelData.CallBack.class), "9");
    Pieces pieces;

    @Before
    public void link() {
        Config.ROOT_FILE = RuntimeEnvironment.getApplication().getFilesDir();
        pieces = new Pieces(RuntimeEnvironment.getApplication());
    }

    @Test
    public void anAlertVideoArrivesWholeWithItsProgress() throws Exception {
        File video = new File(Config.ROOT_FILE, "video_5.mp4");
        // The expected progress values, 49 and then 99, come from the share of bytes received
        // after the first and the second full-size chunk; the last 100 bytes complete the file.
        byte[] content = new byte[2 * Config.SIZEWEBRTCMESSAGEBYTES + 100];
        new Random(1).nextBytes(content);
        Files.write(video.toPath(), content);
        Alert alert = new Alert();
        alert.identifiant = "5_9";
        alert.idUser = "9";
        alert.videoPath = video.getPath();

        SendDataChannelData.sendVideosAlerts(pieces, new ArrayList<>(Collections.singletonList(alert)), RuntimeEnvironment.getApplication());
        // Sending happens asynchronously, so the test waits for all four pieces.
        until(() -> pieces.sent.size() == 4, 5);
        for (byte[] piece : pieces.sent)
            parser.parse(ByteBuffer.wrap(piece));
        // A short idle lets the parser finish writing the file.
        idle(0.2);

        File arrived = new File(Config.ROOT_FILE, "video_5_9.mp4");
        // The first event is the alert-video message itself, followed by two progress reports and
        // the final received event.
        assertEquals(4, received.events.size());
        assertTrue(received.events.get(0).contains("type=alert-video"));
        assertEquals(Arrays.asList("onVideoProgress 5_9 49", "onVideoProgress 5_9 99", "onVideoReceived 5_9 " + arrived.getPath()),
                received.events.subList(1, 4));
        assertArrayEquals(content, Files.readAllBytes(arrived.toPath()));
    }

    @Test
    public void piecesWithoutTheirBeginningOrUnreadableAreDropped() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each 'é' takes two bytes in UTF-8, so this text is longer than one message and the
        // message splits into three pieces.
        for (int i = 0; i < Config.SIZEWEBRTCMESSAGEBYTES; i++)
            text.append('é');
        SendDataChannelData.send(map("type", "battery", "value", text.toString()), pieces);
        assertEquals(3, pieces.sent.size());

        // Neither continuation piece has the first piece before it, so both are dropped.
        parser.parse(ByteBuffer.wrap(pieces.sent.get(1)));
        parser.parse(ByteBuffer.wrap(pieces.sent.get(2)));
        parser.parse(ByteBuffer.wrap(new byte[]{1, 0}));
        // A first piece cut short at 40 bytes is dropped as unreadable.
        parser.parse(ByteBuffer.wrap(Arrays.copyOf(pieces.sent.get(0), 40)));
        byte[] video = pieces.sent.get(1).clone();
        // A copy of a continuation piece with its first byte set to 2 is also dropped, and no
        // video_ file may be created from it.
        video[0] = 2;
        parser.parse(ByteBuffer.wrap(video));
        idle(0.2);
        assertEquals(Collections.emptyList(), received.events);
        assertFalse(Arrays.stream(Config.ROOT_FILE.list()).anyMatch(name -> name.startsWith("video_") && !name.equals("video_5.mp4")));

        // After all these drops, the complete sequence still gives exactly one event, so the
        // dropped pieces left nothing behind in the parser.
        for (byte[] piece : pieces.sent)
            parser.parse(ByteBuffer.wrap(piece));
        assertEquals(1, received.events.size());
    }
}
