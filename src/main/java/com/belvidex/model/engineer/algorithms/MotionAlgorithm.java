/*
 * Detects a change in a frame's overall colour by comparing it with the colour seen on the
 * previous call, kept in static fields shared by both overloads. The first call only stores the
 * colour and reports no motion. Later calls report motion when red, green or blue differs by more
 * than 20.
 */
package com.belvidex.model.engineer.algorithms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.belvidex.model.helper.ErrorHelper;

import java.io.FileWriter;

public class MotionAlgorithm {

    static Bitmap bmAvant;

    static Integer lastR = null;
    static Integer lastG = null;
    static Integer lastB = null;


    static FileWriter fileWriter ;


    /**
     * Takes an r,g,b triple directly; it shares lastR, lastG and lastB with the bitmap overload,
     * so calls to either compare against the latest colour from both.
     */
    public static boolean isMotion(int r , int g , int b) {

        boolean res = false ;
        if(lastR == null)
        {
            lastR = r ;
            lastG = g ;
            lastB = b ;
        }
        else {
            // With 100,100,100 stored and 100,125,100 now, green differs by 25, so motion is
            // reported.
            if ((Math.abs(r - lastR) > 20 || Math.abs(g - lastG) > 20 || Math.abs(b - lastB) > 20))
                res = true ;
            else
                res = false ;

            lastR = r ;
            lastG = g ;
            lastB = b ;

        }


        ErrorHelper.logError("r-g-b" , "" + r + "-" + g + "-" + b + " " + (res ? "1": "0"));

        return res ;
    }


    public static boolean isMotion(Bitmap bitmap , Context context) {

        boolean res = false ;
        // Shrinking to 1x1 reduces the frame to a single colour to compare.
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap,1,1,false);
        int pixel =newBitmap.getPixel(0,0);
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);


        if(MotionAlgorithm.lastR == null)
        {
            MotionAlgorithm.lastR = r ;
            MotionAlgorithm.lastG = g ;
            MotionAlgorithm.lastB = b ;
        }
        else {
            if ((Math.abs(r - MotionAlgorithm.lastR) > 20 || Math.abs(g - MotionAlgorithm.lastG) > 20 || Math.abs(b - MotionAlgorithm.lastB) > 20))
                res = true ;
            else
                res = false ;

            // The colour is stored on every call, so change is measured between consecutive calls,
            // not against a fixed background; a drift of a few units per call never triggers.
            MotionAlgorithm.lastR = r ;
            MotionAlgorithm.lastG = g ;
            MotionAlgorithm.lastB = b ;

        }


        ErrorHelper.logError("r-g-b" , "" + r + "-" + g + "-" + b + " " + (res ? "1": "0"));

        return res ;
    }


}
