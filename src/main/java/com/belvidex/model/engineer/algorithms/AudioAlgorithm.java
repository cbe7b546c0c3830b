/*
 * Raises a sound alert when the average intensity over a window of about one second clearly
 * exceeds the mean of recent windows. The last twenty window averages are kept in a static ring
 * buffer.
 */
package com.belvidex.model.engineer.algorithms;

import com.belvidex.model.helper.ErrorHelper;

import java.io.FileWriter;

public class AudioAlgorithm {
    public static int SIZE_MEMORY = 20 ;

    public static int[] audioMemory = new int[SIZE_MEMORY] ;
    public static int indice = 0;

    public static int AUDIO_THRESHOLD = 50;

    static FileWriter fileWriter ;


    static int somme = 0 ;
    static long timestamp = 0  ;
    static boolean isSoundAlert(int intensite) {
        boolean resutl = false;
        somme+= intensite ;
        long time = System.currentTimeMillis() ;

        if(timestamp == 0) {
            timestamp = time ;
        }
        else if(time > timestamp + 1000)
        {
            // The average per millisecond of elapsed time: intensities summing to 12000 over 1200
            // ms give 10.
            int actual = (int) (somme / (time - timestamp)) ;
            timestamp = time ;
            somme = 0 ;

            // No comparison is made until more than 20 windows are stored, so the mean covers real
            // values. The bar is 1.4 times the mean plus 50: a mean of 100 needs an average above
            // 190.
            if(indice > SIZE_MEMORY)
            {
                if(actual > 1.4 * getMean() + AUDIO_THRESHOLD)
                {
                    resutl = true ;
                }
                ErrorHelper.logError("audio info" , getMean() + " VS " + actual);
            }
            audioMemory[indice % SIZE_MEMORY] = actual ;
            indice++ ;

        }


        return resutl ;
    }



    public static int getMean() {
        int somme = 0 ;
        for(int i = 0 ; i < SIZE_MEMORY ; i++)
        {
            somme += audioMemory[i] ;
        }

        // Integer division, so the mean is rounded down.
        return somme / SIZE_MEMORY;
    }

}
