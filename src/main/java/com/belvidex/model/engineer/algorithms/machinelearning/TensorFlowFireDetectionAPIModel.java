/*
 * Wraps a frozen TensorFlow graph that classifies a square RGB bitmap and exposes the score of the
 * label "fire". create reads one label per line from an asset file, opens the graph, reads the
 * class count from the "final_result" node's shape and sizes the pixel, input and output buffers
 * from inputSize. recognizeImage must be given a bitmap of that size; it fills the input from the
 * bitmap, runs the graph, and writes the fire score into valueFire instead of returning
 * recognitions. The buffers are reused across calls, so one instance runs one image at a time.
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

public class TensorFlowFireDetectionAPIModel implements Classifier {
    private static final int MAX_RESULTS = 100;

    private TensorFlowInferenceInterface inferenceInterface;
    private int inputSize;
    private Vector<String> labels = new Vector<>();
    private String inputName;
    private int[] intValues;
    private float[] floatValues;
    private float[] outputs;
    private String[] outputNames;
    private boolean logStats = false;

    /**
     * Public result of the latest recognizeImage call; keeps its old value if the label list has
     * no "fire".
     */
    public float valueFire;

    private TensorFlowFireDetectionAPIModel() {
    }

    public static Classifier create(AssetManager assetManager, String modelFilename, String labelFilename, int inputSize) throws IOException {
        TensorFlowFireDetectionAPIModel d = new TensorFlowFireDetectionAPIModel();
        d.inputName = "Placeholder";

        String actualFilename = labelFilename.split("file:///android_asset/")[1];

        String line;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(actualFilename)));
            while ((line = br.readLine()) != null) {
                d.labels.add(line);
            }
            br.close();
        } catch (IOException e) {
            // Read failures surface as an unchecked exception, so callers must catch Exception
            // rather than only IOException.
            throw new RuntimeException("Problem reading label file!", e);
        }

        d.inferenceInterface = new TensorFlowInferenceInterface(assetManager, modelFilename);
        // Size of the output's second dimension; outputs is sized from it, so label indexes beyond
        // it overflow in recognizeImage.
        int numClasses = (int) d.inferenceInterface.graphOperation("final_result").output(0).shape().size(1);
        Log.e("tfl", "Read " + d.labels.size() + " labels, output layer size is " + numClasses);
        d.inputSize = inputSize;
        d.outputNames = new String[]{"final_result"};

        // For 224 this is 50176 pixels and 150528 floats, three per pixel.
        int numPixels = inputSize * inputSize;
        d.intValues = new int[numPixels];
        d.floatValues = new float[numPixels * 3];
        d.outputs = new float[numClasses];

        return d;
    }

    @Override
    public List<Classifier.Recognition> recognizeImage(Bitmap bitmap) {
        // Stride is the bitmap width and the array holds inputSize squared pixels, so a bitmap
        // larger than inputSize by inputSize overflows intValues and throws.
        bitmap.getPixels(this.intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // RGB channels normalized to [0, 1]
        for (int i = 0; i < intValues.length; ++i) {
            final int val = intValues[i];
            // Alpha is dropped and each channel scaled into 0 to 1; red 255 gives 1.0, 128 gives
            // about 0.502.
            floatValues[i * 3 + 0] = ((val >> 16) & 0xFF) / 255.0f;
            floatValues[i * 3 + 1] = ((val >> 8) & 0xFF) / 255.0f;
            floatValues[i * 3 + 2] = (val & 0xFF) / 255.0f;
        }
        // Shape is batch 1, height, width, 3 channels, matching the interleaved RGB order filled
        // above.
        inferenceInterface.feed(inputName, floatValues, new long[]{1, inputSize, inputSize, 3});

        inferenceInterface.run(outputNames, logStats);

        inferenceInterface.fetch(outputNames[0], outputs);
        // Label line i pairs with output i; if "fire" appears twice, the later line wins.
        for(int i=0; i<labels.size(); i++) {
            if (labels.get(i).equals("fire")) {
                ErrorHelper.logError(labels.get(i), String.valueOf(outputs[i]));
                valueFire = outputs[i];
            }
        }

        // Always null; callers read valueFire instead.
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
