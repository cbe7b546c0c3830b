/*
 * Lets a Bitmap pass through Java serialization by writing it as a PNG byte block prefixed with
 * its length, and decoding it into a new Bitmap on read.
 */
package com.belvidex.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BitmapDataObject implements Serializable{
    private Bitmap currentImage;

    public BitmapDataObject(Bitmap b){
        this.currentImage = b;
    }

    public Bitmap getBitmap(){
       return currentImage;}

    private void writeObject(ObjectOutputStream out)throws IOException{
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect; a null currentImage would
        // throw here.
        currentImage.compress(Bitmap.CompressFormat.PNG, 100, stream);

        byte[] byteArray = stream.toByteArray();
        // The length prefix tells readObject how large a buffer to allocate and how many bytes
        // belong to the image.
        out.writeInt(byteArray.length);
        out.write(byteArray);
    }

    private void readObject(ObjectInputStream in)throws IOException, ClassNotFoundException{
        int bufferLength = in.readInt();
        byte[] byteArray = new byte[bufferLength];
        int pos = 0;
        // A single read may return fewer bytes than requested, so this loops until the buffer is
        // full or the stream ends.
        do{
            int read = in.read(byteArray, pos, bufferLength - pos);
            if (read != -1){
                pos += read;
            } else {
                break;
            }
        }while(pos < bufferLength);

        currentImage = BitmapFactory.decodeByteArray(byteArray, 0, bufferLength);
    }
}
