/*
 * Decides whether motion occurred between two processed frames. The constructor loads a motion
 * classifier and builds a matrix that maps frames into a 224 by 224 bitmap. getPredictions draws
 * each frame into that bitmap and passes it to the classifier, which keeps the previous frame
 * itself and leaves a motion and a no-motion score in public fields; motion is recorded when the
 * first score is the larger. isMotion hands out the result once and then clears it. The detector,
 * bitmap, busy flag and result are static, so all instances share one frame history and one
 * result.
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

public class MLMotionModel
{
    /*
        Detects whether motion occurred between the previous frame and the current one.
    */

    private static final int TF_OD_API_INPUT_SIZE = 224;

    private static final String TF_OD_API_MODEL_FILE = "file:///android_asset/" + "motion_model.pb";
    private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/" + "motion_labels.txt";

    /**
     * Concrete type so valueMotion and valueNoMotion can be read after each run.
     */
    private static TensorFlowMotionDetectionAPIModel detector;

    private static Matrix frameToCropTransform;
    private static Matrix cropToFrameTransform;

    private static Bitmap croppedBitmap;
    static int cropSize;

    /**
     * Calls dropped while busy never reach the detector, so the stored previous frame is the last
     * one actually processed, not the last one offered.
     */
    private static AtomicBoolean hasFinished = new AtomicBoolean(true);  // use to block requests while result is working

    /**
     * Static and cleared on read, so with several instances only the first reader sees a true
     * result.
     */
    private static AtomicBoolean isMotion = new AtomicBoolean(false);

    HashMap<String,Boolean> predictions = new HashMap<>();


    public MLMotionModel(Context c)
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
            detector = (TensorFlowMotionDetectionAPIModel) TensorFlowMotionDetectionAPIModel.create(
                    c.getAssets(),
                    TF_OD_API_MODEL_FILE,
                    TF_OD_API_LABELS_FILE,
                    TF_OD_API_INPUT_SIZE);

            cropSize = TF_OD_API_INPUT_SIZE;
            croppedBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);
            // Fixed 320 by 240 source sizes, as in the other models.
            frameToCropTransform = ImageHelper.getTransformationMatrix(320,240,cropSize, cropSize, 0, false );
            cropToFrameTransform = new Matrix();
            frameToCropTransform.invert(cropToFrameTransform);
        }
        catch (Exception e)
        {
            ErrorHelper.logError("error init motion algorithm" , e.toString());
        }
    }

    public void getPredictions(Bitmap bitmap)
    {
        // With no detector (its init failed) every call is skipped.
        if(detector == null || !hasFinished.compareAndSet(true, false))
        {
            return;
        }
        try
        {
            reset();

            final Canvas canvas = new Canvas(croppedBitmap);
            canvas.drawBitmap(bitmap, frameToCropTransform,null);

            // On the first call the detector only stores the frame and leaves both scores at their
            // initial 0, so the comparison below gives false.
            detector.recognizeImage(croppedBitmap);
            // Logs both scores, motion first, through the error logger on every processed frame.
            ErrorHelper.logError("voici le motion ", String.valueOf(detector.valueMotion) + "-"+String.valueOf(detector.valueNoMotion));
            // Compares the two outputs with no fixed threshold: 0.6 against 0.4 sets true, equal
            // scores set false.
            isMotion.set(detector.valueMotion > detector.valueNoMotion);
        }
        catch (Exception e)
        {
            ErrorHelper.logError("error motion algorithm" , e.toString());
        }
        hasFinished.set(true);

    }

    //region get, set and others

    // Returns the last result and clears it, in one atomic step.
    public boolean isMotion()
    {
        return isMotion.getAndSet(false);
    }

    //endregion
}
