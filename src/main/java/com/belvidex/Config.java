/*
 * Central constants for the app: the keys and values of server responses, the keys and type values
 * of data channel messages, message status codes and fixed user ids. It also holds a few settings
 * that can change at runtime. ROOT_FILE starts unset and is assigned the app's internal files
 * directory in MainActivity.onCreate, so code that reads it before then gets null. NUMBER_COLS and
 * NUMBER_ROWS are static but not final, so any code can change them for the whole process.
 */
package com.belvidex;

import java.io.File;

public class Config {
    /* MANAGE OUT OF SYSTEM RESOURCES  */

    public static File ROOT_FILE;
    public static int NUMBER_COLS = 8;
    public static int NUMBER_ROWS = 48;


    /* RESPONSE SERVER */

    public static final String REPMSG = "msg"; // PARAMETER ERROR MSG
    /**
     * JSON key of a response's status; checkUpgrade reads it with optString and treats the value
     * REPOK as success.
     */
    public static final String REPANSWER = "answer"; // PARAMETER OK, NO
    public static final String REPCONTENT = "contents"; // PARAMETER CONTENT
    public static final String REPOK = "OK"; // TRUE
    public static final String REPNO = "NO"; // FALSE
    public static final String REPDUPLICATEENTRY = "Duplicate entry";

    public static final String PACKAGENAME = "com.belvidex";
    /* DATABASE */
    public static final int DATABASE_VERSION = 2;

    public static final String DATA = "data";

    /* SETTING */

    public static final int SIZEWEBRTCMESSAGEBYTES = 16000;

    /**
     * Compared with the server's min_version in MainActivity.checkUpgrade: a min_version of 19 is
     * greater than 18 and brings up the upgrade dialog, while 18 or lower does nothing.
     */
    public static final int VERSION = 18;
    public static final boolean DEBUG = false;

    /* MESSAGE STATUS */

    public static final String MESSAGENOTSEND = "0";
    /**
     * Message status codes are kept as strings, "0" to "2", not as ints.
     */
    public static final String MESSAGEISENT = "1";
    public static final String MESSAGEISENDING = "2";

    /* APP SPECIFIQUE */

    public static final String IDUSERVERT = "-1";
    /**
     * Fixed user ids are strings that hold negative or zero numbers.
     */
    public static final String IDUSERPAYBILL = "-10";
    public static final String IDUSERROUGE = "-9";
    public static final String IDUSERPRESENTATION = "0";

    public static final int NUMBER_LIMIT_MESSAGES = 20;

    /* CHANNEL TYPES */

    public static final String CHANNELTYPE = "type";
    public static final String CHANNELTYPEMICSTOP = "mic-stop";
    public static final String CHANNELTYPEALERT = "alert-video";
    public static final String CHANNELTYPEALERTRECEIVED = "alert-received";
    /**
     * MainActivity reads this key's value: "offer" starts or refuses a video call, and any other
     * value goes to an open VideoCallFragment.
     */
    public static final String CHANNELTYPEWEBRTC = "web-rtc";
    /**
     * Sent back as the CHANNELTYPE value when an offer arrives while a VideoCallFragment is
     * already on screen.
     */
    public static final String CHANNELTYPEINCALL = "already-in-call";
    public static final String CHANNELTYPEMICENABLE = "mic-enable";

    public static final String CHANNELTYPEAVATARBITMAP = "avatar-bitmap";
    public static final String CHANNELTYPEDIMENSION = "dimension";

    public static final String CHANNELTYPEBATTERY = "battery";
    public static final String CHANNELTYPESTARTFLASH = "start-flash";
    public static final String CHANNELTYPEENDFLASH = "end-flash";

    public static final String CHANNELTYPESTARTVIDEO = "start-video";
    public static final String CHANNELTYPEENDVIDEO = "end-video";

    public static final String CHANNELVALUE = "value";

    public static final String FILETOKEN = "token";

    public static final String ID_SENDER = "id_user";

    /**
     * Local broadcast action that MainActivity registers its receiver for while it is resumed.
     */
    public static final String PUSH_NOTIFICATION = "pushNotification";

}
