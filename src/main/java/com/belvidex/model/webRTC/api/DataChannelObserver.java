package com.belvidex.model.webRTC.api;

import org.webrtc.DataChannel;

/**
 * Observes the channel the remote side opened: its messages go to the events, and once it opens
 * the link counts as connected if the channel this side sends on is open too.
 */
public class DataChannelObserver implements DataChannel.Observer {

    private final DataChannel dataChannel;
    private final PeerConnectionEvents events;
    private final String idUser;

    public DataChannelObserver(DataChannel dataChannel, PeerConnectionEvents events, String idUser) {
        this.dataChannel = dataChannel;
        this.events = events;
        this.idUser = idUser;
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
    }

    @Override
    public void onStateChange() {
        // Called on every state change. Only a change to OPEN is reported, and it is reported each
        // time it happens.
        if (dataChannel != null && dataChannel.state() == DataChannel.State.OPEN && events != null)
            events.onDataChannelConnected(idUser);
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // The buffer goes on as it is; ReceivedDataChannelData.parse reads all its remaining
        // bytes.
        if (events != null)
            events.onReceivedDataChannel(buffer.data, idUser);
    }
}
