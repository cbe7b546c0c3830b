/*
 * Shows the indices of one DeviceCam in a grid and posts the ones the adapter has gathered in
 * listeNegatifs to the updateTimeTable route. deviceCam must be set before onActivityCreated,
 * which reads its indices and user id. The cancel and confirm buttons are looked up on the
 * activity, not in this fragment's view. Only an "OK" answer stores the indices locally and leaves
 * the screen.
 */
package com.belvidex.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Config;
import com.belvidex.R;
import com.belvidex.controller.adapter.timetable.RecyclerAdapterTimeTable;
import com.belvidex.model.devicecams.DeviceCam;
import com.belvidex.model.requete.DuringTaskDo;
import com.belvidex.model.requete.ResponseRoute;
import com.belvidex.model.requete.Router;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class TimeTableFragment extends ParentFragment {

    GridView gridview ;
    RecyclerView recyclerView;
    public DeviceCam deviceCam;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timetable, container, false);
        gridview = v.findViewById(R.id.gridview);
        recyclerView=v.findViewById(R.id.rvNumbers);
        return v;
    }



    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the action bar; nothing in this class shows it again.
        activity.getSupportActionBar().hide();


        final RecyclerAdapterTimeTable recyclerAdapterTimeTable = new RecyclerAdapterTimeTable(activity,deviceCam.getIndices(activity),deviceCam);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, Config.NUMBER_COLS));
        recyclerView.setAdapter(recyclerAdapterTimeTable);
        activity.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });

        activity.findViewById(R.id.valider).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String value="";
                final ArrayList<String> indices= new ArrayList<>();
                // Builds a comma-joined string and a string list from the same values. For
                // example, [3, 7, 12] gives "3,7,12", with no leading comma because value is still
                // "" on the first pass. An empty set sends "".
                for (int i : recyclerAdapterTimeTable.listeNegatifs)
                {

                    if (value.equals(""))
                       value+=String.valueOf(i);
                    else {
                        value+= ","+String.valueOf(i);
                    }
                    indices.add(String.valueOf(i));

                }


                final HashMap<String,Object> hashMap= new HashMap<>();
                hashMap.put("liste_indices_negatifs",value);
                hashMap.put("id_user_cible",deviceCam.idUser);
                // A progress dialog runs during the request. On "OK" the device's local indices
                // are replaced with the sent list and the screen closes. "NO" and any other answer
                // leave the screen open with nothing changed.
                Router.updateTimeTable.duringTaskDo(DuringTaskDo.progressDial).execute(activity, hashMap, new ResponseRoute() {
                    @Override
                    public void onResponseJSON(JSONObject jsonObject) {
                        switch (jsonObject.optString("answer"))
                        {
                            case "OK":
                                deviceCam.updateIndices(indices,getContext());

                                activity.onBackPressed();

                                break;
                            case "NO":
                                break;

                        }
                    }
                });


            }
        });
    }


}
