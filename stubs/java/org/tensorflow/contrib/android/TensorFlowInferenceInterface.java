// Stand-in for org.tensorflow.contrib.android.TensorFlowInferenceInterface (TensorFlow's Android
// inference library), whose native code cannot run on a host JVM. It plays the three graphs this
// app runs, recognised by their node names, and computes each fetched output from the fed input in
// the plainest way:
// - motion (input_1 [1,h,w,6] -> dense_2/Sigmoid [1,2] = {no motion, motion}): share of pixels that
//   changed between the two frames packed in the input;
// - fire (Placeholder [1,h,w,3] in 0..1 -> final_result [1,2] = {fire, not fire}): share of
//   flame-coloured pixels;
// - object detection (image_tensor [1,h,w,3] bytes -> detection_boxes, detection_scores,
//   detection_classes, num_detections): nothing it can honestly tell, so no detections.
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class TensorFlowInferenceInterface
{
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final int MAX_DETECTIONS = 100;

    // A pixel moved when one of its channels changed by more than this (0..255 scale).
    private static final float MOTION_PIXEL_THRESHOLD = 25f;
    // Share of moved pixels at which the motion score reaches 0.5 and beats no-motion.
    private static final float MOTION_SHARE = 0.02f;
    // Share of flame-coloured pixels at which the fire score reaches 1.
    private static final float FIRE_SHARE = 0.1f;

    private final HashMap<String, Object> inputs = new HashMap<>();
    private final HashMap<String, float[]> outputs = new HashMap<>();
    private long lastRunMs = 0;

    public TensorFlowInferenceInterface(AssetManager assetManager, String model)
    {
        String name = model.startsWith(ASSET_PREFIX) ? model.substring(ASSET_PREFIX.length()) : model;
        try
        {
            // Only checks that the asset opens; the library also loads the graph from it.
            InputStream is = assetManager.open(name);
            is.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
    }

    public Operation graphOperation(String operationName)
    {
        if(operationName.equals("dense_2/Sigmoid") || operationName.equals("final_result"))
        {
            // A fixed shape {-1, 2}; the library reads it from the loaded graph.
            return new Operation(new long[]{-1, 2});
        }
        throw new RuntimeException("Node '" + operationName + "' does not exist in model");
    }

    /**
     * dims is ignored, unlike the library, which builds the tensor from it.
     */
    public void feed(String inputName, float[] src, long... dims)
    {
        inputs.put(inputName, src);
    }

    public void feed(String inputName, byte[] src, long... dims)
    {
        inputs.put(inputName, src);
    }

    public void run(String[] outputNames)
    {
        run(outputNames, false);
    }

    public void run(String[] outputNames, boolean enableStats)
    {
        long start = System.currentTimeMillis();
        outputs.clear();
        for(String outputName : outputNames)
        {
            outputs.put(outputName, compute(outputName));
        }
        lastRunMs = System.currentTimeMillis() - start;
    }

    public void fetch(String outputName, float[] dst)
    {
        float[] output = outputs.get(outputName);
        if(output == null)
        {
            throw new IllegalArgumentException("Node '" + outputName + "' was not run");
        }
        System.arraycopy(output, 0, dst, 0, Math.min(output.length, dst.length));
    }

    public String getStatString()
    {
        return "last run: " + lastRunMs + " ms";
    }

    public void close()
    {
        inputs.clear();
        outputs.clear();
    }

    private float[] compute(String outputName)
    {
        switch (outputName)
        {
            case "dense_2/Sigmoid":
            {
                // Six floats per pixel: RGB of the current frame, then RGB of the previous one.
                float[] in = (float[]) input("input_1");
                int pixels = in.length / 6;
                int moved = 0;
                for(int i = 0; i < pixels; i++)
                {
                    for(int c = 0; c < 3; c++)
                    {
                        if(Math.abs(in[i * 6 + c] - in[i * 6 + 3 + c]) > MOTION_PIXEL_THRESHOLD)
                        {
                            moved++;
                            break;
                        }
                    }
                }
                // E.g. 10000 pixels with 200 moved give 200 / 400 = 0.5, where motion ties
                // no-motion.
                float motion = Math.min(1f, moved / (2 * MOTION_SHARE * pixels));
                return new float[]{1 - motion, motion};
            }
            case "final_result":
            {
                float[] in = (float[]) input("Placeholder");
                int pixels = in.length / 3;
                int flames = 0;
                for(int i = 0; i < pixels; i++)
                {
                    float r = in[i * 3], g = in[i * 3 + 1], b = in[i * 3 + 2];
                    // Bright red, less green, even less blue: the colours of flames.
                    if(r > 0.7f && r > g && g > b && r - b > 0.3f)
                    {
                        flames++;
                    }
                }
                float fire = Math.min(1f, flames / (FIRE_SHARE * pixels));
                return new float[]{fire, 1 - fire};
            }
            case "detection_boxes":
                return new float[MAX_DETECTIONS * 4];
            case "detection_scores":
            case "detection_classes":
                return new float[MAX_DETECTIONS];
            case "num_detections":
                return new float[]{0};
            default:
                throw new IllegalArgumentException("Node '" + outputName + "' does not exist in model");
        }
    }

    private Object input(String inputName)
    {
        Object in = inputs.get(inputName);
        if(in == null)
        {
            throw new IllegalStateException("Input '" + inputName + "' was not fed");
        }
        return in;
    }

    /**
     * Stands in for org.tensorflow.Operation, Output and Shape: callers only read an output's shape.
     */
    public static class Operation
    {
        private final long[] shape;

        Operation(long[] shape)
        {
            this.shape = shape;
        }

        public Operation output(int index)
        {
            return this;
        }

        public Operation shape()
        {
            return this;
        }

        public long size(int dimension)
        {
            return shape[dimension];
        }
    }
}
