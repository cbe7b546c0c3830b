package com.belvidex.model.helper;

public class ColorHelper {
    /**
     * Packs 0-255 channels into an opaque ARGB int; bits above 8 in each input are dropped.
     * Example: 255, 128, 0 gives 0xFFFF8000.
     */
    public static int getIntFromColor(int Red, int Green, int Blue){
        Red = (Red << 16) & 0x00FF0000; //Shift red 16-bits and mask out other stuff
        Green = (Green << 8) & 0x0000FF00; //Shift Green 8-bits and mask out other stuff
        Blue = Blue & 0x000000FF; //Mask out anything not blue.

        return 0xFF000000 | Red | Green | Blue;
    }
}
