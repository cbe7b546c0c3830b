package com.belvidex.model.chat.chatmessage;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.belvidex.MainActivity;

/**
 * It's a specific type of chat which may deserve a specific database and a different class adapter
 */
public class ChatMessagePresentation extends ChatMessageParent {
    public Bitmap image;
    public String urlPicture;
    /**
     * Package-private, so only classes in this package can create these messages.
     */
    ChatMessagePresentation(MainActivity mainActivity, Cursor tchat, Bitmap image, String urlPicture){
        super(mainActivity, tchat);
        this.image = image;
        this.urlPicture = urlPicture;
    }

}
