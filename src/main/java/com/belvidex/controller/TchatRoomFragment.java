/*
 * Lists the chat rooms returned by ListChatRooms in a vertical RecyclerView, and shows a "no
 * message" label when that list is empty each time the fragment becomes visible.
 */
package com.belvidex.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.R;
import com.belvidex.controller.adapter.chat.RecycleAdapterTchatRoom;
import com.belvidex.model.chat.chatroom.ListChatRooms;

public class TchatRoomFragment extends ParentFragment {

    private RecycleAdapterTchatRoom adapter;
    public RecyclerView mRecyclerView;
    private TextView noMessageTextView;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat_room, container, false);

        mRecyclerView= v.findViewById(R.id.recyclerView);
        noMessageTextView=v.findViewById(R.id.nomessage);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity,LinearLayoutManager.VERTICAL,false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        return v;
    }

    /**
     * Acts only when the fragment becomes visible and its view exists, because this hint can
     * arrive before onCreateView has bound the label.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            if (getView()!=null)
            {

                if (ListChatRooms.getListChatRoom(activity).size()==0)
                {
                    noMessageTextView.setVisibility(View.VISIBLE);
                }
                else {
                    noMessageTextView.setVisibility(View.GONE);
                }

            }
        }
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.toolbar.setNavigationIcon(null);
        update();
    }

    /**
     * Builds a new adapter from the current room list on each call; the empty label is not updated
     * here.
     */
    public void update(){
        adapter = new RecycleAdapterTchatRoom(activity,ListChatRooms.getListChatRoom(activity));
        mRecyclerView.setAdapter(adapter);

    }



}
