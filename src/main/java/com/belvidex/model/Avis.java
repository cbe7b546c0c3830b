/*
 * Opens a success-style dialog with the pleasenote message, a yes button and the informations
 * title. Both callables are handed to AlertDialogHelper.
 */
package com.belvidex.model;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.belvidex.MainActivity;
import com.belvidex.R;
import com.belvidex.model.helper.AlertDialogHelper;

import java.util.concurrent.Callable;

/**
 * Shows the vote prompt, voteCallable passed before cancelCallable as the helper expects.
 */
public class Avis {

    /**
     * The raw Callable types accept callables with any result type.
     */
    public static void pleaseVote(MainActivity activity, final Callable cancelCallable, final Callable voteCallable){
        String pleaseVoteMessage = activity.getString(R.string.pleasenote);
        String buttonYes = activity.getString(R.string.yes);
        AlertDialogHelper.createAlertDialogNoInputWithCancelListener(
                activity,
                voteCallable,
                cancelCallable,
                pleaseVoteMessage,
                buttonYes,
                true,
                activity.getString(R.string.informations),
                SweetAlertDialog.SUCCESS_TYPE);

    }
}
