/*
 * Runs an object detector over camera frames and keeps three flags telling whether the latest
 * processed frame showed a person, one of ten animal labels or one of eight vehicle labels. The
 * constructor loads the detector and builds a matrix that maps frames into a 300 by 300 bitmap.
 * getPredictions draws each frame into that bitmap, runs detection, sets the flags from results
 * above 0.5 confidence, and the getters read the flags. The detector, bitmap, matrices and busy
 * flag are static, so all instances share them and a running call on one instance blocks calls on
 * every other, while the result flags belong to each instance.
 */
package com.belvidex.model.engineer.algorithms.machinelearning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.helper.ImageHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MLCocoModel
{
    /*
        Detects whether a person, an animal or an engine is visible in the frame.
    */

    private static final int TF_OD_API_INPUT_SIZE = 300;

    /**
     * Both paths carry the asset prefix; the label path is split on it by the model loader.
     */
    private static final String TF_OD_API_MODEL_FILE = "file:///android_asset/" + "ssd_mobilenet_v1_android_export.pb";
    private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/" + "coco_labels_list.txt";

    /**
     * Static, so constructing another instance reloads the model and replaces the one every
     * instance uses.
     */
    private static Classifier detector;

    private static Matrix frameToCropTransform;
    private static Matrix cropToFrameTransform;

    /**
     * Allocated once in init and redrawn for every frame, so no bitmap is created per call.
     */
    private static Bitmap croppedBitmap;
    static int cropSize;

    /**
     * Starts true so the first call can run; shared by all instances.
     */
    private static AtomicBoolean hasFinished = new AtomicBoolean(true);  // use to block requests while result is working

    /**
     * Per-instance results, atomic so other threads can read them while getPredictions runs.
     */
    private AtomicBoolean isHuman = new AtomicBoolean(false);
    private AtomicBoolean isEngines = new AtomicBoolean(false);
    private AtomicBoolean isAnimal = new AtomicBoolean(false);


    public MLCocoModel(Context c)
    {
        init(c);
    }

    private void reset()
    {
        isHuman.set(false);
        isEngines.set(false);
        isAnimal.set(false);
    }

    private void init(Context c)
    {
        try
        {
            // If create throws, the error is only logged and detector stays null, so getPredictions
            // skips every call.
            detector = TensorFlowObjectCocoDetectionAPIModel.create(
                c.getAssets(),
                TF_OD_API_MODEL_FILE,
                TF_OD_API_LABELS_FILE,
                TF_OD_API_INPUT_SIZE);
            cropSize = TF_OD_API_INPUT_SIZE;
            croppedBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);
            // Built with fixed source sizes 320 and 240, so frames of any other size are mapped
            // with the same matrix.
            frameToCropTransform = ImageHelper.getTransformationMatrix(320,240,cropSize, cropSize, 0, false );
            cropToFrameTransform = new Matrix();
            frameToCropTransform.invert(cropToFrameTransform);
        }
        catch (Exception e)
        {
            ErrorHelper.logError("error init human algorithm" , e.toString());
        }
    }

    public void getPredictions(Bitmap bitmap)
    {
        // Check and set are one atomic step, so calls that arrive while one is running are dropped;
        // with no detector (its init failed) every call is skipped.
        if(detector == null || !hasFinished.compareAndSet(true, false))
        {
            return;
        }
        try
        {
            // Clearing first means a frame with no match reports false instead of keeping the last
            // frame's flags; a getter called mid-run can see false.
            reset();

            final Canvas canvas = new Canvas(croppedBitmap);
            canvas.drawBitmap(bitmap, frameToCropTransform,null);

            List<Classifier.Recognition> results = detector.recognizeImage(croppedBitmap);

            for(Classifier.Recognition recognition : results)
            {
                // Strictly greater: a confidence of exactly 0.5 is ignored, 0.51 is used.
                if(recognition.getConfidence() > 0.5f)
                {
                    ErrorHelper.logError("recognition" , recognition.toString());

                    // Titles are matched exactly and case-sensitively, so "Person" would not
                    // count.
                    if(recognition.getTitle().equals("person"))
                    {
                        isHuman.set(true);
                    }

                    // Each accepted result is checked against every list, and flags are only ever
                    // set here, so several results can raise several flags for one frame.
                    for( String animal : new String[] {"bird","cat", "dog","horse","sheep","cow","elephant","bear","zebra","giraffe"})
                    {
                        if(recognition.getTitle().equals(animal))
                        {
                            isAnimal.set(true);
                        }
                    }

                    for( String engine : new String[] {"bicycle","car", "motorcycle","airplane","bus","train","truck","boat"})
                    {
                        if(recognition.getTitle().equals(engine))
                        {
                            isEngines.set(true);
                        }
                    }

                }
            }
        }
        catch (Exception e)
        {
            ErrorHelper.logError("error human algorithm" , e.toString());
        }

        // Placed after the catch so an exception inside detection still releases the busy flag.
        hasFinished.set(true);
    }


    //region get, set and others

    public boolean isHuman()
    {
        return isHuman.get();
    }

    public boolean isAnimals() { return isAnimal.get(); }

    public boolean isEngines()
    {
        return isEngines.get();
    }

    //endregion
}
