/*
 * Loads a detection graph and its label list from app assets, then turns each bitmap into graph
 * input, runs the graph and maps its outputs to titled scores. create sizes every buffer once from
 * inputSize and MAX_RESULTS, and recognizeImage reuses them on every call. Calls on one instance
 * must therefore not overlap, and close must come last, since it releases the inference interface.
 */
package com.belvidex.model.engineer.algorithms.machinelearning;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

/**
 * Runs the COCO object detection graph: a byte RGB image in, up to MAX_RESULTS boxes with a score
 * and a class index out. Class indexes are line numbers of the label file.
 */
public class TensorFlowObjectCocoDetectionAPIModel implements Classifier {
    /**
     * Capacity of each fetched output array; a larger num_detections is clamped to it.
     */
    private static final int MAX_RESULTS = 100;

    private TensorFlowInferenceInterface inferenceInterface;
    private int inputSize;
    private Vector<String> labels = new Vector<>();
    private String inputName;
    private int[] intValues;
    private byte[] byteValues;
    private float[] outputLocations;
    private float[] outputScores;
    private float[] outputClasses;
    private float[] outputNumDetections;
    private String[] outputNames;
    private boolean logStats = false;

    private TensorFlowObjectCocoDetectionAPIModel() {
    }

    public static Classifier create(AssetManager assetManager, String modelFilename, String labelFilename, int inputSize) throws IOException {
        TensorFlowObjectCocoDetectionAPIModel d = new TensorFlowObjectCocoDetectionAPIModel();
        d.inputName = "image_tensor";

        String line;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(labelFilename.split("file:///android_asset/")[1])));
            while ((line = br.readLine()) != null) {
                d.labels.add(line);
            }
            br.close();
        } catch (IOException e) {
            // The read failure is rethrown unchecked, with its cause kept.
            throw new RuntimeException("Problem reading label file!", e);
        }

        d.inferenceInterface = new TensorFlowInferenceInterface(assetManager, modelFilename);
        Log.e("tfl", "Read " + d.labels.size() + " labels");
        d.inputSize = inputSize;
        d.outputNames = new String[]{"detection_boxes", "detection_scores", "detection_classes", "num_detections"};

        // For inputSize 300, this gives 90000 pixels and 270000 RGB bytes.
        d.intValues = new int[inputSize * inputSize];
        d.byteValues = new byte[inputSize * inputSize * 3];
        // Four box coordinates per detection.
        d.outputLocations = new float[MAX_RESULTS * 4];
        d.outputScores = new float[MAX_RESULTS];
        d.outputClasses = new float[MAX_RESULTS];
        d.outputNumDetections = new float[1];

        return d;
    }

    @Override
    public List<Classifier.Recognition> recognizeImage(Bitmap bitmap) {
        // The bitmap must be inputSize by inputSize, because getPixels fills intValues row by row
        // and a larger bitmap overruns it.
        bitmap.getPixels(this.intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // The graph takes raw RGB bytes, three per pixel.
        for (int i = 0; i < intValues.length; ++i) {
            // A pixel 0xFF336699 gives the bytes 0x33, 0x66 and 0x99; alpha is dropped.
            byteValues[i * 3 + 0] = (byte) ((intValues[i] >> 16) & 0xFF);
            byteValues[i * 3 + 1] = (byte) ((intValues[i] >> 8) & 0xFF);
            byteValues[i * 3 + 2] = (byte) (intValues[i] & 0xFF);
        }
        // Shape 1 x inputSize x inputSize x 3: a batch of one image.
        inferenceInterface.feed(inputName, byteValues, 1, inputSize, inputSize, 3);

        inferenceInterface.run(outputNames, logStats);

        inferenceInterface.fetch(outputNames[0], outputLocations);
        inferenceInterface.fetch(outputNames[1], outputScores);
        inferenceInterface.fetch(outputNames[2], outputClasses);
        inferenceInterface.fetch(outputNames[3], outputNumDetections);

        // Detections come sorted by score; only the first num_detections are filled.
        int count = Math.min((int) outputNumDetections[0], MAX_RESULTS);
        List<Classifier.Recognition> recognitions = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Class values arrive as floats, and a class outside the label list is skipped, so the
            // result can be shorter than count; for example, num_detections 150 gives a count of
            // 100.
            int labelIndex = (int) outputClasses[i];
            if (labelIndex >= 0 && labelIndex < labels.size()) {
                recognitions.add(new Classifier.Recognition(labels.get(labelIndex), outputScores[i]));
            }
        }
        return recognitions;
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
