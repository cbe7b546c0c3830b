// Stand-in for Android's org.webrtc.DataChannel (the Android-only WebRTC library), handing on to
// webrtc-java's RTCDataChannel.
package org.webrtc;

import java.nio.ByteBuffer;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCDataChannelObserver;

public class DataChannel {

    public static class Init {
        /**
         * Init has no settable fields here, so every channel comes out reliable and ordered,
         * unlike Android, where ordered, maxRetransmits and the rest are public fields of Init.
         */
        RTCDataChannelInit toJava() {
            RTCDataChannelInit init = new RTCDataChannelInit();
            // Android's default: reliable and ordered.
            init.ordered = true;
            init.maxPacketLifeTime = -1;
            init.maxRetransmits = -1;
            init.id = -1;
            return init;
        }
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    private final RTCDataChannel channel;

    DataChannel(RTCDataChannel channel) {
        this.channel = channel;
    }

    public void registerObserver(final Observer observer) {
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                observer.onBufferedAmountChange(previousAmount);
            }

            @Override
            public void onStateChange() {
                observer.onStateChange();
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                // The native buffer is only valid during this call: hand on a copy.
                ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
                copy.put(buffer.data);
                copy.flip();
                observer.onMessage(new Buffer(copy, buffer.binary));
            }
        });
    }

    public String label() {
        return channel.getLabel();
    }

    public State state() {
        return State.valueOf(channel.getState().name());
    }

    public long bufferedAmount() {
        return channel.getBufferedAmount();
    }

    public boolean send(Buffer buffer) {
        try {
            channel.send(new RTCDataChannelBuffer(buffer.data, buffer.binary));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void close() {
        channel.close();
    }
}
