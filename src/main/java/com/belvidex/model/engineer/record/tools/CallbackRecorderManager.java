package com.belvidex.model.engineer.record.tools;

import com.belvidex.model.alert.Alert;
import com.belvidex.model.clients.Client;

import java.util.ArrayList;

public interface CallbackRecorderManager
{
    /**
     * Called after a clip is finished with the viewers to store it for; the old recorders pass an
     * empty client list.
     */
    public void onVideoRecorded(Alert alert, ArrayList<Client> clientList);
}
