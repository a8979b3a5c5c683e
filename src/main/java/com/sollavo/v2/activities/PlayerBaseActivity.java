/*
 * Data-store listeners and volume monitoring run from onStart to onStop. The playback broadcast
 * receiver runs only from onResume to onPause, so only the resumed screen reacts to state changes,
 * and each resume brings the mini player back in step with the service. The mini player, preroll
 * image and button callbacks all act through PlaybackServiceHelper, PlaybackService and the played
 * show in PlaybackDataStore. The layout must contain views with ids mini_player and preroll_image,
 * which are looked up by id each time.
 */
package com.sollavo.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.common.ActionBarListener;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.view.KissActionBar;
import com.sollavo.v2.view.MiniPlayerView;
import com.nobexinc.v2.rc.R;

/**
 * Base of the screens with the mini player: keeps it in step with the playback service's state
 * broadcasts, answers its buttons, and passes the station's data-store notifications to the
 * screen's hooks.
 */
public abstract class PlayerBaseActivity extends AppCompatActivity implements DataStore.ModelsListener {

    /**
     * False until client features are known. It is kept current by the features notification and
     * used by onPlayTapped to fall back to the last played show.
     */
    protected boolean isOnDemandOnly;
    protected long mLastPrerollRequestTime;
    // Set by a screen that started a preroll with an image; shown when the service reports the
    // preroll playing.
    protected Intent preRollIntent;

    private final BroadcastReceiver mPlaybackStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Preroll broadcasts carry no state and return early. The pending preroll image is
            // shown once and cleared, so later preroll broadcasts show nothing until a screen sets
            // preRollIntent again.
            if (intent.getBooleanExtra(PlaybackService.IS_PREROLL_KEY, false)) {
                if (preRollIntent != null) {
                    showPreroll(preRollIntent);
                    preRollIntent = null;
                }
                return;
            }
            PlaybackService.PlaybackState state = (PlaybackService.PlaybackState) intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY);
            // Broadcasts without a state are ignored.
            if (state != null) {
                // Hides the preroll image once the service is no longer playing a preroll.
                if (!PlaybackServiceHelper.isPlayingPreroll()) {
                    findViewById(R.id.preroll_image).setVisibility(View.GONE);
                }
                // For a video mini player the show texts are left as they are, and only the state
                // is applied.
                if (getMiniPlayerView().getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER) {
                    refreshMiniPlayer();
                }
                // The mini player is updated before the screen's hook, so the hook sees it already
                // in the new state.
                updateMiniPlayerUI(state);
                onPlaybackStateChanged(state);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        // Null features, as before the first fetch, count as not on-demand-only.
        isOnDemandOnly = features != null && features.isOnDemandOnly();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SollavoDataStore.getInstance().registerListeners(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION,
                SollavoDataStore.CURRENT_SHOW_NOTIFICATION, SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
        getMiniPlayerView().volumeMonitoring(true);
        // Reading the store here shows current data each time the screen becomes visible, not only
        // when a notification arrives.
        refreshPageFromStore();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SollavoDataStore.getInstance().unregisterListeners(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION,
                SollavoDataStore.CURRENT_SHOW_NOTIFICATION, SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
        getMiniPlayerView().volumeMonitoring(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts sent while paused are missed, so the mini player is refreshed from the
        // service on every resume.
        registerReceiver(mPlaybackStateReceiver, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED));
        refreshMiniPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(mPlaybackStateReceiver);
    }

    @Override
    public void onModelFetched(String notificationName, Object fetchedModel) {
        if (SollavoDataStore.CLIENT_FEATURES_NOTIFICATION.equals(notificationName)) {
            // Updated before the screen's hook runs, so the hook sees the new value; the cast
            // relies on this notification carrying a ClientFeaturesModel.
            isOnDemandOnly = ((ClientFeaturesModel) fetchedModel).isOnDemandOnly();
        }
        notifiedModelFetched(notificationName, fetchedModel);
        // Only show and song changes refresh the page; a features change goes to the hook alone.
        if (SollavoDataStore.CURRENT_SHOW_NOTIFICATION.equals(notificationName)
                || SollavoDataStore.PLAYING_SONGS_NOTIFICATION.equals(notificationName)) {
            refreshPageFromStore();
        }
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable throwable) {
        notifiedModelFetchFailed(notificationName, throwable);
    }

    /**
     * The current show and song are read from the data store (which fetches them the first time);
     * the content counts as live when the show is live and, if songs are known, they are too.
     */
    private void refreshPageFromStore() {
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        PlayingSongsModel songs = SollavoDataStore.getInstance().getPlayingSongs();
        boolean isLive = show != null && show.isLive();
        SongModel song = null;
        if (songs != null) {
            song = songs.getCurrentSong();
            // Example: a live show with songs reported not live gives false. With no songs model
            // the show's flag decides alone, and no show gives false.
            isLive &= songs.getIsLive();
        }
        refreshPage(show, song, isLive);
    }

    // Hooks for the screens.
    protected void notifiedModelFetched(String notificationName, Object model) {
    }

    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
    }

    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {
    }

    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
    }

    protected void retryMainModelRequest() {
    }

    protected void showErrorMessage(String message) {
    }

    protected void hideErrorContainer() {
    }

    public MiniPlayerView getMiniPlayerView() {
        return (MiniPlayerView) findViewById(R.id.mini_player);
    }

    protected void updateMiniPlayerUI(PlaybackService.PlaybackState state) {
        getMiniPlayerView().setPlaybackState(state);
    }

    /**
     * Shows the played show and the service's state on the mini player.
     */
    protected void refreshMiniPlayer() {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        // With no played show the texts already shown are kept, and the state is applied either
        // way.
        if (show != null) {
            getMiniPlayerView().setPlayed(show.getName(), show.getDescription());
        }
        updateMiniPlayerUI(PlaybackServiceHelper.getPlaybackState());
    }

    private void showPreroll(Intent preroll) {
        final String clickUrl = preroll.getStringExtra(PlaybackService.PREROLL_CLICK_URL_KEY);
        SimpleDraweeView prerollImage = (SimpleDraweeView) findViewById(R.id.preroll_image);
        prerollImage.setImageURI(Uri.parse(preroll.getStringExtra(PlaybackService.PREROLL_IMAGE_URL_KEY)));
        prerollImage.setVisibility(View.VISIBLE);
        prerollImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preroll's click URL opens in the web screen without a title.
                startActivity(WebActivity.getWebActivityIntent(PlayerBaseActivity.this, clickUrl, null, false, false, false), null, true, false, false);
            }
        });
    }

    /**
     * Plays the played show after the given preroll.
     */
    protected void playNow(PrerollModel preroll) {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        // Does nothing without a played show. LOADING is shown at once, then refreshMiniPlayer
        // applies whatever state the helper reports.
        if (show != null) {
            updateMiniPlayerUI(PlaybackService.PlaybackState.LOADING);
            PlaybackServiceHelper.play(this, show, preroll);
            refreshMiniPlayer();
        }
    }

    /**
     * The source (page) the screen was opened from, as RecentShowsFragment passes it.
     */
    public String getPageSourceValue() {
        // Null when the intent has no source extra.
        return getIntent().getStringExtra("source");
    }

    protected ShowModel getLatestPlayedShow() {
        PodcastOnlyModel lastPlayed = PreferenceSettings.getInstance().getLastPlayedShow();
        return lastPlayed != null ? lastPlayed.getPlayedShow() : null;
    }

    protected void openSCLink(String url) {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        startActivity(WebActivity.getWebActivityIntent(this, url, show != null ? show.getName() : null, false, false, false), null, true, false, false);
    }

    /**
     * Starts the activity; without animation the transition is cut, finishCurrent closes this
     * screen and clearTop brings an existing instance forward instead of stacking a new one.
     */
    public void startActivity(Intent intent, Bundle options, boolean animated, boolean finishCurrent, boolean clearTop) {
        if (clearTop) {
            // SINGLE_TOP together with CLEAR_TOP makes an existing instance receive the intent in
            // onNewIntent instead of being recreated.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(intent, options);
        if (!animated) {
            // Must follow startActivity directly to affect this transition.
            overridePendingTransition(0, 0);
        }
        if (finishCurrent) {
            finish();
        }
    }

    // The mini player's buttons.
    public void onPlayTapped() {
        // A paused service resumes where it was instead of starting over.
        if (PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED) {
            PlaybackServiceHelper.resume(this);
            return;
        }
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        // The last played show is the fallback only for an on-demand-only station with nothing
        // played yet. Storing it as the played show lets refreshMiniPlayer show its texts.
        if (show == null && isOnDemandOnly && getLatestPlayedShow() != null) {
            show = getLatestPlayedShow();
            PlaybackDataStore.getInstance().setPlayedShow(show);
        }
        updateMiniPlayerUI(PlaybackService.PlaybackState.LOADING);
        if (show != null) {
            PlaybackServiceHelper.play(this, show, getPageSourceValue());
        } else {
            // With no show at all the live stream is played.
            PlaybackServiceHelper.playLive(this);
        }
        refreshMiniPlayer();
    }

    public void onPauseTapped() {
        PlaybackServiceHelper.pause(this);
    }

    public void onStopTapped() {
        PlaybackServiceHelper.stop(this, false);
    }

    public boolean isPlaying() {
        return PlaybackServiceHelper.isPlaying();
    }

    public void onBackwardTapped30() {
        calculateSeekPosition(-30);
    }

    public void onForwardTapped30() {
        calculateSeekPosition(30);
    }

    /**
     * Moves the service's position by the given seconds, kept inside the show.
     */
    protected void calculateSeekPosition(int second) {
        PlaybackService service = PlaybackService.getInstance();
        // Does nothing while the service does not exist.
        if (service != null) {
            int position = service.getPosition() + second * 1000;
            int duration = service.getDuration();
            // Example with -30: a position of 20000 ms becomes -10000 and is clamped to 0. With
            // +30 at 3590000 of 3600000 it becomes 3620000 and is clamped to 3600000. A duration
            // of 0 or less leaves no upper bound.
            if (position < 0) {
                position = 0;
            } else if (duration > 0 && position > duration) {
                position = duration;
            }
            service.setPosition(position);
        }
    }

    // Previous and next show.
    public void onBackwardTapped() {
        // Skipping goes through a service intent rather than the helper.
        startService(new Intent(this, PlaybackService.class).setAction(PlaybackService.ACTION_SKIP_TO_PREVIOUS));
    }

    public void onForwardTapped() {
        startService(new Intent(this, PlaybackService.class).setAction(PlaybackService.ACTION_SKIP_TO_NEXT));
    }

    public void onPlayerShareTapped() {
        // Shares the played show, which may be null when nothing has been played.
        new ActionBarListener(this).onActionTapped(KissActionBar.ActionBarItemType.Share, PlaybackDataStore.getInstance().getPlayedShow());
    }

    public void onPlayerContactTapped() {
        new ActionBarListener(this).onActionTapped(KissActionBar.ActionBarItemType.GetInTouch, PlaybackDataStore.getInstance().getPlayedShow());
    }
}
