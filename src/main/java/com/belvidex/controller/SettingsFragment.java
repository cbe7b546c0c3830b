/*
 * Shows and edits the settings of one DeviceCam. onCreateView only looks up the views, and
 * onActivityCreated fills them from the deviceCam field and wires four click handlers. The caller
 * must assign deviceCam before the activity-created step runs, since the initial fill and every
 * handler read it without a null check. Renaming saves through the camera object. The timetable
 * button hands off to the host activity. Deleting and validating send a Router request, and they
 * change local state and recreate the app only when the JSON reply's answer is "OK".
 */
package com.belvidex.controller;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.belvidex.R;
import com.belvidex.model.devicecams.DeviceCam;
import com.belvidex.model.devicecams.DeviceCams;
import com.belvidex.model.helper.AlertDialogHelper;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.requete.DuringTaskDo;
import com.belvidex.model.requete.ResponseRoute;
import com.belvidex.model.requete.Router;
import com.suke.widget.SwitchButton;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class SettingsFragment extends ParentFragment {
    /**
     * Assigned by the code that creates this fragment and read from onActivityCreated onward.
     */
    public DeviceCam deviceCam;
    /**
     * Holds the last name typed in the rename dialog and is written only in its callback.
     */
    String nomDevice;
    TextView textViewTimeTable, textViewId;
    View edit, editTimeTable, buttonDelete, buttonValider;
    TextView textViewNomTel;
    /**
     * Sixteen switches are declared and initialised from deviceCam, but only the first nine map to
     * server parameters.
     */
    SwitchButton switchMotion, switchFire, switchSound, switchFlood, switchHuman, switchPhone
            ,  switchAnimals, switchEngines, switchCrying, switchRat, switchSpyder, switchSnake, switchFight, switchCockroack, switchTornado, switchFall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are only looked up here; their state is set later in onActivityCreated.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        edit = view.findViewById(R.id.edit);
        textViewTimeTable = view.findViewById(R.id.TextViewTimeTable);
        editTimeTable = view.findViewById(R.id.editTimeTable);
        textViewNomTel = view.findViewById(R.id.nomTel);
        textViewId = view.findViewById(R.id.textViewId);
        buttonDelete = view.findViewById(R.id.textViewDelete);
        buttonValider = view.findViewById(R.id.textViewValidate);
        switchMotion = view.findViewById(R.id.switch_motion);
        switchFire = view.findViewById(R.id.switch_fire);
        switchSound = view.findViewById(R.id.switch_sound);
        switchFlood = view.findViewById(R.id.switch_flood);
        switchHuman = view.findViewById(R.id.switch_human);
        switchPhone = view.findViewById(R.id.switch_phone);
        switchAnimals = view.findViewById(R.id.switch_animals);
        switchEngines = view.findViewById(R.id.switch_engines);
        switchCrying = view.findViewById(R.id.switch_crying);
        switchSnake = view.findViewById(R.id.switch_snake);
        switchFight = view.findViewById(R.id.switch_fight);
        switchFall = view.findViewById(R.id.switch_fall);
        switchSpyder = view.findViewById(R.id.switch_spyder);
        switchCockroack = view.findViewById(R.id.switch_cockroach);
        switchTornado = view.findViewById(R.id.switch_tornado);
        switchRat = view.findViewById(R.id.switch_rat);

        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.toolbar.setTitle(R.string.settings);

       // The id label shows idRoom, while both server requests identify the camera by idUser.
       textViewId.setText(getString(R.string.idphone) + " " + deviceCam.idRoom);
        if(deviceCam.nom!=null)
            textViewNomTel.setText(deviceCam.nom);
        // Nine flags are copied with if/else and the last seven directly, and both forms leave
        // each switch equal to its stored flag.
        if(deviceCam.detectFire)
            switchFire.setChecked(true);
        else
            switchFire.setChecked(false);

        if(deviceCam.detectMotion)
            switchMotion.setChecked(true);
        else
            switchMotion.setChecked(false);
        if(deviceCam.detectSound)
            switchSound.setChecked(true);
        else
            switchSound.setChecked(false);
        if(deviceCam.detectFlood)
            switchFlood.setChecked(true);
        else
            switchFlood.setChecked(false);
        if(deviceCam.detectHuman)
            switchHuman.setChecked(true);
        else
            switchHuman.setChecked(false);
        if(deviceCam.detectPhone)
            switchPhone.setChecked(true);
        else
            switchPhone.setChecked(false);
        if(deviceCam.detectCrying)
            switchCrying.setChecked(true);
        else
            switchCrying.setChecked(false);
        if(deviceCam.detectEngines)
            switchEngines.setChecked(true);
        else
            switchEngines.setChecked(false);
        if(deviceCam.detectAnimals)
            switchAnimals.setChecked(true);
        else
            switchAnimals.setChecked(false);
        switchSnake.setChecked(deviceCam.detectSnake);
        switchRat.setChecked(deviceCam.detectRat);
        switchTornado.setChecked(deviceCam.detectTornado);
        switchFall.setChecked(deviceCam.detectFall);
        switchSpyder.setChecked(deviceCam.detectSpyder);
        switchCockroack.setChecked(deviceCam.detectCoackroach);
        switchFight.setChecked(deviceCam.detectFight);

        // This replaces the label set above, so a camera with a null nom shows its idRoom instead.
        if(deviceCam.nom == null)
            textViewNomTel.setText(deviceCam.idRoom);
        else
            textViewNomTel.setText(deviceCam.nom);
        // An empty list from getIndices shows the alltimes string, and one or more entries show
        // the adapted string.
        if(deviceCam.getIndices(activity).size()==0)
            textViewTimeTable.setText(getString(R.string.alltimes));
        else
            textViewTimeTable.setText(getString(R.string.adapted));
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input is prefilled with the same text as the label: the current name, or
                // idRoom when there is none.
                new MaterialDialog.Builder(activity)
                        .title(R.string.entername)
                        .positiveText(getString(R.string.valider))
                        .negativeText(getString(R.string.annuler))
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input(getString(R.string.entername), deviceCam.nom==null ? deviceCam.idRoom : deviceCam.nom, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                nomDevice = input.toString();
                                // The new name goes through updateName first, and then the
                                // in-memory field and the label follow it.
                                deviceCam.updateName(nomDevice, activity);
                                deviceCam.nom = nomDevice;
                                textViewNomTel.setText(nomDevice);
                            }
                        }).show();
            }
        });
        editTimeTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Timetable editing is delegated to the host activity with this camera, and the
                // timetable label is not refreshed here.
                activity.envoiTimeTable(deviceCam);
            }
        });
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent until the user confirms the warning dialog. The Callable starts
                // the request and returns null because it has no result to pass back.
                AlertDialogHelper.createAlertDialogNoInputDrawable(activity, new Callable() {
                    @Override
                    public Object call() throws Exception {
                        HashMap<String, Object> paramList = new HashMap<>();
                        // The server identifies the camera by idUser, the same key the validate
                        // request sends.
                        paramList.put("id_user_cible", deviceCam.idUser);
                        Router.deleteRelation.duringTaskDo(DuringTaskDo.progressDial).execute(activity, paramList, new ResponseRoute() {
                            @Override
                            public void onResponseJSON(JSONObject response) {
                                // optString yields an empty string when answer is missing, so any
                                // reply other than "OK" leaves local data and the screen
                                // unchanged.
                                String answer = response.optString("answer");
                                switch (answer) {
                                    case "OK":
                                        try {
                                            // The local record is removed only after the server
                                            // confirms. The cached camera list is then refreshed
                                            // before the activity's list and the app are rebuilt.
                                            deviceCam.delete(activity);
                                            //Mise à jour de deviceCams
                                            DeviceCams.update(activity);
                                            activity.updateListCams();
                                            activity.recreateApp();
                                        } catch (Exception e) {
                                            // Only the first stack frame is logged before the
                                            // exception is rethrown.
                                            ErrorHelper.logError("errpr", e.getStackTrace()[0].toString());
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // rethrow the original exception unchanged on the UI thread
                                                    try {
                                                        // Throwing e and catching it as Throwable lets the
                                                        // helper rethrow the same object, so the posted task
                                                        // fails on the UI thread with the original
                                                        // exception.
                                                        throw e;
                                                    } catch (Throwable thrown) {
                                                        throw rethrow(thrown);
                                                    }
                                                }

                                                @SuppressWarnings("unchecked")
                                                private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                                                    throw (T) thrown;
                                                }
                                            });
                                        }
                                        break;
                                }
                            }
                        });
                        return null;
                    }
                }, getString(R.string.suretodelete), getString(R.string.yes), true, getString(R.string.informations), SweetAlertDialog.WARNING_TYPE);
            }
        });
        buttonValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nine flags are sent, each as 1 or 0. For example, motion on and fire off give
                // detect_motion=1 and detect_fire=0.
                HashMap<String , Object> paramsList = new HashMap<>();
                paramsList.put("detect_motion", switchMotion.isChecked() ? 1 : 0);
                paramsList.put("detect_fire", switchFire.isChecked() ? 1 : 0);
                paramsList.put("detect_sound", switchSound.isChecked() ? 1 : 0);
                paramsList.put("detect_flood", switchFlood.isChecked() ? 1 : 0);
                paramsList.put("detect_human", switchHuman.isChecked() ? 1 : 0);
                paramsList.put("detect_crying", switchCrying.isChecked() ? 1 : 0);
                paramsList.put("detect_phone", switchPhone.isChecked() ? 1 : 0);
                paramsList.put("detect_engines", switchEngines.isChecked() ? 1 : 0);
                paramsList.put("detect_animals", switchAnimals.isChecked() ? 1 : 0);
                paramsList.put("id_user_cible", deviceCam.idUser);
                Router.detectChange.duringTaskDo(DuringTaskDo.progressDial).execute(activity, paramsList, new ResponseRoute() {
                    @Override
                    public void onResponseJSON(JSONObject response) {
                        String answer = response.optString("answer");
                        switch (answer) {
                            case "OK":
                                // All sixteen switch states are stored locally after the server
                                // accepts the nine it was sent. The booleans are positional
                                // (sound, motion, fire, flood, crying, phone, animals, engines,
                                // human, then the seven others), so reordering them would store
                                // flags under the wrong names.
                                deviceCam.updateDetection(switchSound.isChecked(), switchMotion.isChecked(), switchFire.isChecked(), switchFlood.isChecked(),
                                        switchCrying.isChecked(), switchPhone.isChecked(), switchAnimals.isChecked(), switchEngines.isChecked(),
                                        switchHuman.isChecked(), switchSnake.isChecked(), switchRat.isChecked(), switchTornado.isChecked(),
                                        switchFall.isChecked(), switchSpyder.isChecked(), switchCockroack.isChecked(), switchFight.isChecked(), activity);
                                // The peer connection is rebuilt before the whole app is
                                // recreated.
                                activity.rebuildPeerConnection();
                                activity.recreateApp();
                                break;
                        }
                    }
                });
            }
        });
    }

    public void buildTableLayout() {

    }
}
