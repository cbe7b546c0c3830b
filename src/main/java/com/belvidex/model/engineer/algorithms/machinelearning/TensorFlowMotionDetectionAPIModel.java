/*
 * Wraps a frozen TensorFlow graph that judges motion from two consecutive frames. create reads the
 * labels, opens the graph, sizes the output from the "dense_2/Sigmoid" node and allocates buffers
 * for a current frame, a previous frame and six input channels per pixel. recognizeImage stores
 * its first bitmap as the previous frame and returns; each later call stacks the current and
 * previous pixels, runs the graph, keeps the current frame for the next call and writes the
 * no-motion and motion scores to two public fields. The frame history lives in this instance, so
 * call order matters and each call compares against the frame before it.
 */
package com.belvidex.model.engineer.algorithms.machinelearning;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.belvidex.model.helper.ErrorHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class TensorFlowMotionDetectionAPIModel implements Classifier {
    private static final int MAX_RESULTS = 100;

    private TensorFlowInferenceInterface inferenceInterface;
    private int inputSize;
    private Vector<String> labels = new Vector<>();
    private String inputName;
    private int[] intValues;
    /**
     * Pixels of the last frame passed in, used as the second half of each input.
     */
    private int[] intValuesAvant;
    private float[] floatValues;
    private float[] outputs;
    private String[] outputNames;
    private boolean logStats = false;

    /**
     * Both scores start at 0 and keep their last values on the first call, which runs no
     * inference.
     */
    public float valueMotion = 0f;
    public float valueNoMotion = 0f;
    /**
     * Set once by the first frame and never cleared, so every later call runs inference.
     */
    private boolean bitmapAvantOK = false;

    private TensorFlowMotionDetectionAPIModel() {
    }

    public static Classifier create(AssetManager assetManager, String modelFilename, String labelFilename, int inputSize) throws IOException {
        TensorFlowMotionDetectionAPIModel d = new TensorFlowMotionDetectionAPIModel();
        d.inputName = "input_1";

        String line;
        try {
            // Removes the asset prefix from the label path; a path without it splits into one
            // element and index 1 throws.
            BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(labelFilename.split("file:///android_asset/")[1])));
            while ((line = br.readLine()) != null) {
                d.labels.add(line);
                // Logs each label line as it is read.
                ErrorHelper.logError("new label", line);

            }
            br.close();
        } catch (IOException e) {
            Log.e("Problem label file!", e.toString());
            throw new RuntimeException("Problem reading label file!", e);
        }

        d.inferenceInterface = new TensorFlowInferenceInterface(assetManager, modelFilename);
        // Taken from the second dimension of the sigmoid output; indexes 0 and 1 are read later,
        // so it must be at least 2.
        int numClasses = (int) d.inferenceInterface.graphOperation("dense_2/Sigmoid").output(0).shape().size(1);
        Log.e("tfl", "Read " + d.labels.size() + " labels, output layer size is " + numClasses);
        d.inputSize = inputSize;
        d.outputNames = new String[]{"dense_2/Sigmoid"};

        int numPixels = inputSize * inputSize;
        d.intValues = new int[numPixels];
        d.intValuesAvant = new int[numPixels];
        // Six floats per pixel: for 224 that is 50176 pixels and 301056 floats.
        d.floatValues = new float[numPixels * 3 * 2];
        d.outputs = new float[numClasses];

        return d;
    }

    @Override
    public List<Classifier.Recognition> recognizeImage(Bitmap bitmap) {
        // The first frame is only stored as the previous frame
        if( !bitmapAvantOK){
            // The bitmap must be at most inputSize by inputSize or the pixel array overflows.
            bitmap.getPixels(this.intValuesAvant, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            bitmapAvantOK = true;
            return null;
        }
        bitmap.getPixels(this.intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Six channels per pixel: RGB of the current frame, then RGB of the previous frame
        for (int i = 0; i < intValues.length; ++i) {

            final int nowImage = intValues[i];
            final int previousImage = intValuesAvant[i];
            // Channels stay in 0 to 255, unscaled; pixel 2 fills slots 12 to 17, its current RGB
            // then its previous RGB.
            floatValues[i * 3 * 2 + 0] = ((nowImage >> 16) & 0xFF);
            floatValues[i * 3 * 2 + 1] = ((nowImage >> 8) & 0xFF);
            floatValues[i * 3 * 2 + 2] = ((nowImage) & 0xFF);
            floatValues[i * 3 * 2 + 3] = ((previousImage >> 16) & 0xFF);
            floatValues[i * 3 * 2 + 4] = ((previousImage >> 8) & 0xFF);
            floatValues[i * 3 * 2 + 5] = ((previousImage) & 0xFF);
        }
        // Copied after the input is built so this frame becomes the previous one for the next
        // call.
        System.arraycopy( intValues, 0, intValuesAvant, 0, intValues.length );
        // Shape batch 1, height, width, 6 channels, matching the per-pixel interleaving above.
        inferenceInterface.feed(inputName, floatValues, new long[]{1, inputSize, inputSize, 6});

        inferenceInterface.run(outputNames, logStats);

        inferenceInterface.fetch(outputNames[0], outputs);
        // Output 1 is read as motion and output 0 as no motion; MLMotionModel compares the two.
        valueMotion =  outputs[1];
        valueNoMotion = outputs[0];

        // Always null; results are read from valueMotion and valueNoMotion.
        return null;
    }


    @Override
    public void enableStatLogging(boolean logStats) {
        this.logStats = logStats;
    }

    @Override
    public String getStatString() {
        return this.inferenceInterface.getStatString();
    }

    @Override
    public void close() {
        this.inferenceInterface.close();
    }
}
