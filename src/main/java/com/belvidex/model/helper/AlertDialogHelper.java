/*
 * Builds the app's modal dialogs. One method shows a platform AlertDialog with a length-capped
 * text field and returns its EditText, so the caller can read the typed text when its Callable
 * runs. Three methods show SweetAlert confirm dialogs that run an optional Callable on confirm and
 * catch and log its exceptions. The SweetAlert variants each return true after showing. They share
 * the static list arrays through cleanAndAdd, which dismisses the dialogs tracked from earlier
 * calls once the new dialog is already on screen.
 */
package com.belvidex.model.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.model.CacheClavier;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class AlertDialogHelper {
    /**
     * Holds SweetAlert dialogs shown by this helper so that the next call to cleanAndAdd can
     * dismiss them; it is static, so it spans every caller and context.
     */
    private static ArrayList<SweetAlertDialog> arrays = new ArrayList<>();

    /**
     * Shows a non-cancelable dialog whose input accepts at most max characters and returns that
     * EditText right after show(). The text is typically read inside endFunc, which runs when the
     * positive button labelled textBouton is pressed.
     */
    public static  EditText  createAlertDialogWithInputOneB(final MainActivity activity, String title, int max, final Callable endFunc, String textBouton) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.alert_dialog_input, null);

        EditText editText = view.findViewById(R.id.editText);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDial);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setCancelable(false);

        // A one-slot array lets the anonymous listener reach the dialog, which is only created
        // after the listener is built, since a local captured by an inner class must be
        // effectively final.
        final AlertDialog[] alertDialog = new AlertDialog[1];
        alertDialogBuilder.setPositiveButton(textBouton, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            CacheClavier.cacheClavier(activity);
                            // Hides the keyboard through the focused view's window token; if the
                            // dialog has no focused view, the exception is caught and printed, and
                            // endFunc is not reached.
                            View view = alertDialog[0].getCurrentFocus();
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            endFunc.call();
                        } catch (Exception   e) {
                            e.printStackTrace();
                        }
                    }
                });

        alertDialog[0] = alertDialogBuilder.create();
        // SOFT_INPUT_STATE_VISIBLE makes the keyboard open as soon as the dialog appears, so the
        // user can type without tapping the field.
        alertDialog[0].getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog[0].show();
        // getButton returns null until the dialog has been shown, so the positive button's color
        // and alpha can only be set after show().
        alertDialog[0].getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.black));
        alertDialog[0].getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1f);
        return editText;
    }
    public interface OnClickAlertDialogLV {
        public void onClick(int position);
    }

    /**
     * A null endFunc is allowed; confirming then only closes the dialog. The cancel button, if
     * requested, uses the R.string.annuler text and just dismisses.
     */
    public static boolean createAlertDialogNoInput(Context context, final Callable endFunc, String text, String buttonYes, boolean cancelButtonButton, String title) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context).setTitleText(title)
                .setContentText(text)
                .setConfirmText(buttonYes)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        if (endFunc != null) {
                            try {
                                // Cancels before endFunc runs, so this dialog is already closing
                                // if endFunc opens another one; if endFunc throws, the error is
                                // logged and dismiss still runs.
                                sweetAlertDialog.cancel();
                                endFunc.call();
                            } catch (Exception   e) {
                                ErrorHelper.logError("error alert dialog", e.toString());
                                e.printStackTrace();

                            }
                        }
                        sweetAlertDialog.dismiss();
                    }
                });
        if (cancelButtonButton) {
            sweetAlertDialog.showCancelButton(true).setCancelText(context.getString(R.string.annuler)).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
        }
        sweetAlertDialog.show();
        cleanAndAdd(sweetAlertDialog);

        return true;
    }

    /**
     * Same flow as createAlertDialogNoInput, but styleId is passed to the SweetAlertDialog
     * constructor to choose its dialog type. The cancel button starts hidden and is switched on
     * only when cancelButtonButton is true.
     */
    public static boolean createAlertDialogNoInputDrawable(Context context, final Callable endFunc, String text, String buttonYes, boolean cancelButtonButton, String title, int styleId) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, styleId).setTitleText(title)
                .setContentText(text)
                .showCancelButton(false)
                .setConfirmText(buttonYes)

                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        if (endFunc != null) {
                            try {
                                sweetAlertDialog.cancel();
                                endFunc.call();
                            } catch (Exception   e) {
                                ErrorHelper.logError("error alert dialog", e.toString());
                                e.printStackTrace();
                            }
                        }
                        sweetAlertDialog.dismiss();
                    }
                });
        if (cancelButtonButton) {
            sweetAlertDialog.showCancelButton(true).setCancelText(context.getString(R.string.annuler)).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
        }
        sweetAlertDialog.show();
        cleanAndAdd(sweetAlertDialog);
        return true;
    }
     /**
      * Unlike the other variants, confirm runs endFunc while the dialog is still open and
      * dismisses only after it returns. The cancel button runs whenCancel before closing.
      */
     public static boolean createAlertDialogNoInputWithCancelListener(Context context, final Callable endFunc, final Callable whenCancel, String text, String buttonYes, boolean cancelButtonButton, String title, int styleId) {

        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, styleId).setTitleText(title)
                .setContentText(text)
                .setConfirmText(buttonYes)

                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        if (endFunc != null) {
                            try {
                                endFunc.call();
                            } catch (Exception   e) {
                                ErrorHelper.logError("error alert dialog", e.toString());
                                e.printStackTrace();
                            }
                        }
                        sweetAlertDialog.dismiss();
                    }
                });
        if (cancelButtonButton) {
            sweetAlertDialog.showCancelButton(true).setCancelText(context.getString(R.string.annuler)).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                     try {
                         // A null whenCancel throws here; the exception is caught and logged, and
                         // the dialog still closes.
                         whenCancel.call();
                     } catch (Exception e) {
                         e.printStackTrace();
                         ErrorHelper.logError("error alert dialog",e.toString());
                     }
                    sweetAlertDialog.dismiss();
                }
            });
        }
        sweetAlertDialog.show();
        cleanAndAdd(sweetAlertDialog);
        return true;
    }

    /**
     * Called after the new dialog's show(). Every dialog in the list is dismissed before the new
     * one is appended, and the new dialog is not yet in the list, so it stays open until a later
     * call dismisses it.
     */
    private static void cleanAndAdd(SweetAlertDialog sweetAlertDialog) {
        for (int i = 0; i < arrays.size(); i++) {
            arrays.get(i).dismiss();
        }
        for (int i = 0; i < arrays.size(); i++) {
            arrays.remove(i);
        }
        arrays.add(sweetAlertDialog);
    }
}
