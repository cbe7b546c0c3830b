package com.belvidex.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belvidex.R;
import com.belvidex.model.SessionManager;
import com.belvidex.model.User;

/**
 * Signs this phone in with its stored device account (User.login) and then shows the cameras. A
 * refused login leaves the screen in place with the error dialog, so the button can be pressed
 * again.
 */
public class LoginFragment extends ParentFragment {

    Button buttonLogin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login, container,false);

        buttonLogin=(Button)view.findViewById(R.id.buttonLogin);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each press starts a new User.login, even while one is still pending.
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same continuation as the first start: the usage time restarts at 0 before the
                // cameras are shown.
                User.login(activity, new Runnable() {
                    @Override
                    public void run() {
                        SessionManager.getSession(activity).setString("duree_m",String.valueOf(0));
                        // Runs from the login's continuation, after the usage time is reset.
                        activity.envoiPrincipal();
                    }
                });

            }
        });

    }

}
