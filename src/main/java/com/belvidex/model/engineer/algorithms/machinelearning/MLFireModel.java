/*
 * Decides whether the latest processed frame shows fire. The constructor loads a fire classifier
 * and builds a matrix that maps frames into a 224 by 224 bitmap. getPredictions draws the frame
 * into that bitmap, runs the classifier, which leaves its fire score in a public field, and stores
 * whether that score exceeds 0.99 for isFire to return. The detector, bitmap, matrices, busy flag
 * and result are static, so all instances share one model and one result.
 */
package com.belvidex.model.engineer.algorithms.machinelearning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.helper.ImageHelper;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MLFireModel
{
    /*
        Detects whether fire is visible in the frame.
    */

    private static final int TF_OD_API_INPUT_SIZE = 224;

    /**
     * Asset-prefixed paths; the loader strips the prefix to open the label file.
     */
    private static final String TF_OD_API_MODEL_FILE = "file:///android_asset/" + "fire_model.pb";
    private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/" + "fire_labels.txt";

    /**
     * Kept as the concrete type, not Classifier, because the result is read from its valueFire
     * field.
     */
    private static TensorFlowFireDetectionAPIModel detector;

    private static Matrix frameToCropTransform;
    private static Matrix cropToFrameTransform;

    private static Bitmap croppedBitmap;
    static int cropSize;

    private static AtomicBoolean hasFinished = new AtomicBoolean(true);  // use to block requests while result is working

    /**
     * Static, so every instance reports the same fire result.
     */
    private static AtomicBoolean isFire = new AtomicBoolean(false);

    HashMap<String,Boolean> predictions = new HashMap<>();


    public MLFireModel(Context c)
    {
        init(c);
    }

    private void reset()
    {
        for (String prediction : predictions.keySet()) {
            predictions.put(prediction, false);
        }
    }

    private void init(Context c)
    {
        try
        {
            // create returns Classifier, hence the cast to reach valueFire.
            detector = (TensorFlowFireDetectionAPIModel) TensorFlowFireDetectionAPIModel.create(
                    c.getAssets(),
                    TF_OD_API_MODEL_FILE,
                    TF_OD_API_LABELS_FILE,
                    TF_OD_API_INPUT_SIZE);
            cropSize = TF_OD_API_INPUT_SIZE;
            croppedBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);
            // Fixed source sizes 320 and 240 are used whatever size the incoming frames have.
            frameToCropTransform = ImageHelper.getTransformationMatrix(320,240,cropSize, cropSize, 0, false );
            cropToFrameTransform = new Matrix();
            frameToCropTransform.invert(cropToFrameTransform);
        }
        catch (Exception e)
        {
            ErrorHelper.logError("error init fire algorithm" , e.toString());
        }
    }

    public void getPredictions(Bitmap bitmap)
    {
        // Skipped calls leave isFire holding the previous result; with no detector (its init
        // failed) every call is skipped.
        if(detector == null || !hasFinished.compareAndSet(true, false))
        {
            return;
        }

        try
        {
            reset();

            final Canvas canvas = new Canvas(croppedBitmap);
            canvas.drawBitmap(bitmap, frameToCropTransform,null);

            // The returned list is ignored; this call's only output is the score it stores in
            // detector.valueFire.
            detector.recognizeImage(croppedBitmap);

            // Strictly greater than 0.99: a score of 0.995 sets true, 0.99 sets false; if
            // recognizeImage threw, this is skipped and the old result stays.
            isFire.set(detector.valueFire > 0.99);
        }
        catch (Exception e)
        {
            ErrorHelper.logError("error fire algorithm" , e.toString());
        }

        // Runs after the catch, so a failed frame still frees the busy flag for the next call.
        hasFinished.set(true);
    }


    //region get, set and others

    public boolean isFire()
    {
        // Reading does not clear the result, so it repeats until the next processed frame changes
        // it.
        return isFire.get();
    }

    //endregion
}
