// Stand-in for the YouTube Android Player API: YouTubePlayerSupportFragment, a support Fragment that hands out a player.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * initialize() reports once the fragment is attached: a PlainYouTubePlayer when the YouTube app
 * is installed, SERVICE_MISSING otherwise.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener mInitListener;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        mInitListener = listener;
        reportInitialization();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reportInitialization();
    }

    private void reportInitialization() {
        if (mInitListener == null || getActivity() == null) return;
        YouTubePlayer.OnInitializedListener listener = mInitListener;
        mInitListener = null;
        if (YouTubeIntents.isYouTubeInstalled(getActivity())) {
            listener.onInitializationSuccess(this, new PlainYouTubePlayer(), false);
        } else {
            listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
        }
    }
}
