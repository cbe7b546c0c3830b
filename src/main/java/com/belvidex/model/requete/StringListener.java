/*
 * Callback interface taking one String through onStringReceived.
 */
package com.belvidex.model.requete;

public interface StringListener {

    void onStringReceived(String string);
}
