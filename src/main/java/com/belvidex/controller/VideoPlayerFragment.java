/*
 * Shows one alert's video: onActivityCreated sets up the player with the alert's file path and
 * title, and onDestroyView releases every player so playback stops with the screen.
 */
package com.belvidex.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import com.belvidex.R;
import com.belvidex.model.alert.Alert;

/**
 * Plays the video of one alert. MainActivity releases the player on pause and gives it the back
 * key first.
 */
public class VideoPlayerFragment extends ParentFragment {

    /**
     * Must be set before onActivityCreated; its videoPath and title feed the player.
     */
    public Alert alert;

    JZVideoPlayerStandard videoPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video_player, container,false);

        videoPlayer=(JZVideoPlayerStandard)view.findViewById(R.id.videoplayer);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.toolbar.setTitle(getString(R.string.evenements));

        videoPlayer.setUp(alert.videoPath, JZVideoPlayer.SCREEN_WINDOW_NORMAL, alert.title);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        JZVideoPlayer.releaseAllVideos();
    }

}
