/*
 * Home screen. It shows the user's room id from the session and a button that calls
 * envoiInviteClient. The menu icon opens the left drawer in place of the back arrow.
 */
package com.belvidex.controller;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belvidex.R;
import com.belvidex.model.SessionManager;

public class PrincipalFragment extends ParentFragment {

    Button buttonInviteFriend;
    TextView textViewMonId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_principal, container,false);

        buttonInviteFriend=(Button)view.findViewById(R.id.invite_friend);

        textViewMonId=(TextView)view.findViewById(R.id.yourid);


        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hasBack=false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.toolbar.setTitle(R.string.app_name);

        // Done after super.onActivityCreated, so it replaces the back arrow from setTopBar, just
        // as the title above overrides the one set there.
        activity.toolbar.setNavigationIcon(R.drawable.menu);
        activity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        SessionManager sessionManager=SessionManager.getSession(activity);
        // If room_id is not stored, string concatenation shows the word null after the label.
        textViewMonId.setText(getString(R.string.yourid)+" "+sessionManager.getString("room_id",null));

        buttonInviteFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.envoiInviteClient();

            }
        });

    }
}
