/*
 * Callback receiving a Router response body parsed as a JSONObject.
 */
package com.belvidex.model.requete;

import org.json.JSONObject;

public interface ResponseRoute {

    void onResponseJSON(JSONObject jsonObject);
}
