/*
 * Lets the user send an invitation by typing another user's id. On systems older than Android 5.0
 * it shows a warning and goes back instead of sending. Otherwise it posts the typed text as
 * id_room through Router.sendInvitation while a progress dialog is shown. Depending on the JSON
 * reply, it then either calls envoiPrincipal or shows a no-match warning.
 */
package com.belvidex.controller;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.belvidex.R;
import com.belvidex.model.helper.AlertDialogHelper;
import com.belvidex.model.requete.DuringTaskDo;
import com.belvidex.model.requete.ResponseRoute;
import com.belvidex.model.requete.Router;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class InviteClientFragment extends ParentFragment {

    EditText editTextIdentifiant;
    Button buttonValider;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_client_found, container,false);

        editTextIdentifiant=(EditText)view.findViewById(R.id.identifiant);
        buttonValider=(Button)view.findViewById(R.id.buttonValidate);


        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.toolbar.setTitle(R.string.invitephone);

        buttonValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // API 21 is the cut-off. The dialog is given a callback that leaves this screen
                // through onBackPressed, and nothing is sent on older systems.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    AlertDialogHelper.createAlertDialogNoInputDrawable(activity, new Callable() {
                        @Override
                        public Object call() throws Exception {
                            activity.onBackPressed();
                            return null;
                        }
                    }, getString(R.string.sorryupgradephone), getString(R.string.suivant), false, getString(R.string.informations), SweetAlertDialog.WARNING_TYPE);

                }else{
                    // The text is sent as typed, with no trimming and no emptiness check; the
                    // server's answer decides whether it matched.
                    String id_user_cible=editTextIdentifiant.getText().toString();

                    HashMap data=new HashMap();
                    data.put("id_room",id_user_cible);

                    // The reply is handled only in onResponseJSON below; DuringTaskDo.progressDial
                    // is passed for the time the request is running.
                    Router.sendInvitation.duringTaskDo(DuringTaskDo.progressDial).execute(activity,data, new ResponseRoute() {
                        @Override
                        public void onResponseJSON(JSONObject jsonObject) {
                            // optString returns an empty string when answer is absent, so a
                            // missing answer falls to the default branch, like any value other
                            // than OK.
                            String answer=jsonObject.optString("answer");
                            switch (answer) {
                                case "OK":
                                    String id_person = jsonObject.optString("id_user_cible");

                                    // A JSON null comes back from optString as the text "null", so
                                    // the string compare is needed. Any other value, including an
                                    // empty one, moves on to envoiPrincipal.
                                    if (id_person == null || id_person.equals("null")) {
                                        AlertDialogHelper.createAlertDialogNoInputDrawable(activity, null, getString(R.string.nomatchfound), getString(R.string.suivant), false, getString(R.string.informations), SweetAlertDialog.WARNING_TYPE);
                                    } else {
                                        activity.envoiPrincipal();
                                    }


                                    break;
                                default:
                                    // Any answer other than OK shows the same no-match warning as
                                    // a null id, with no callback attached.
                                    AlertDialogHelper.createAlertDialogNoInputDrawable(activity, null, getString(R.string.nomatchfound), getString(R.string.suivant), false, getString(R.string.informations), SweetAlertDialog.WARNING_TYPE);
                                    break;

                            }
                        }
                    });

                }


            }

        });

    }

    public void buildTableLayout() {

    }

}
