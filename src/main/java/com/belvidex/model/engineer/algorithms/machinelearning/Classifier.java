package com.belvidex.model.engineer.algorithms.machinelearning;

import android.graphics.Bitmap;

import java.util.List;

/**
 * A detector run on one model-sized bitmap at a time.
 */
public interface Classifier
{
    /**
     * The result may be empty. The implementation shown reuses its buffers, so calls must not
     * overlap.
     */
    List<Recognition> recognizeImage(Bitmap bitmap);

    void enableStatLogging(boolean debug);

    String getStatString();

    void close();

    /**
     * One thing found in the image: its label and the model's score for it, between 0 and 1.
     */
    public class Recognition
    {
        private final String title;
        /**
         * Boxed, so toString prints "null" if no score was given.
         */
        private final Float confidence;

        public Recognition(String title, Float confidence)
        {
            this.title = title;
            this.confidence = confidence;
        }

        public String getTitle()
        {
            return title;
        }

        public Float getConfidence()
        {
            return confidence;
        }

        @Override
        public String toString()
        {
            return title + " (" + confidence + ")";
        }
    }
}
