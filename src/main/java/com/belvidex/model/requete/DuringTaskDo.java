/*
 * Shows and hides a loading indicator around a request. nothing shows none, progressView toggles a
 * ProgressBar supplied through withProgressBar, and progressDial opens a SweetAlert progress
 * dialog. start is called before a request and finished after it. Both catch and log any
 * exception, so a progressView without a bar, or finished before any dialog exists, only logs.
 * Enum constants are singletons, so the bar and dialog fields are shared by every caller using the
 * same constant.
 */
package com.belvidex.model.requete;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.belvidex.R;
import com.belvidex.model.helper.ErrorHelper;

//faire spinner quand on fait une requete
public enum DuringTaskDo {
    nothing, progressDial, progressView;

    public ProgressBar progressBar;
    public SweetAlertDialog progressDialog;

    /**
     * Returns the constant itself so it can be passed straight to Router.duringTaskDo.
     */
    public DuringTaskDo withProgressBar(ProgressBar pb)
    {
        progressBar = pb;
        return this;
    }

    /**
     * For nothing the switch matches no case and the call does nothing.
     */
    public void finished()
    {
        try {
            switch (this) {
                case progressView:
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                case progressDial:
                    progressDialog.dismiss();
                    break;
            }
        }
        catch (Exception e)
        {
            ErrorHelper.logError("error duringtaskdo",e.toString());
        }
    }

    public void start(Context context)
    {
        try {
            switch (this) {
                case progressView:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case progressDial:
                    // A new dialog replaces any previous one, which is dismissed first: it cannot be
                    // cancelled by the user, so finished is the only way to close it.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    progressDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
                    progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                    progressDialog.setTitleText(context.getString(R.string.pleasewait));
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    break;
            }
        }
        catch (Exception e)
        {
            ErrorHelper.logError("error DuringTaskDo on start", e.toString());
        }
    }
}
