/*
 * Shows the expanded player screen for either a station show or a YouTube video, and routes the
 * mini-player's controls to the matching playback engine. onCreate reads the intent extras.
 * setupExpandedPlayer then chooses the player type. A URL extra selects the video player and adds
 * a YouTube fragment, whose initialisation callback hands the player back to this activity.
 * Otherwise the show comes from the extra, the played show or the current show. On a fresh start
 * with autoplay, invokePlay may request a preroll and then calls play, which hands the show to the
 * playback service; in video mode the control callbacks drive the YouTube player and store its
 * position in PreferenceSettings.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PageModel.Type;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.CastPlayerWrapper;
import com.sollavo.core.player.NativePlayerWrapper;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.ActionBarListener;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.LinkChecker;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.KissActionBar;
import com.sollavo.v2.view.MiniPlayerView;
import com.sollavo.v2.view.MiniPlayerView.PlayerType;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the YouTube initialisation, playback and state listener for its own fragment, and as the
 * reminders listener; the video callbacks update the mini-player's playback state.
 */
public class ExpandedPlayerActivity extends DrawerBaseActivity implements YouTubePlayer.OnInitializedListener,
        YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener, RemindersManager.Listener{

    private static final int DELETE_BUTTON = 68473421;
    /**
     * Runs the share and get-in-touch actions for the show passed to it in setupHeroView, so it
     * must be given the show before either button is tapped.
     */
    private ActionBarListener _actionListener;

    /**
     * True only when onCreate ran without a saved state, which is the only case where autoplay or
     * the stored-position check runs.
     */
    private boolean isNotSavedInstanceExists;
    /**
     * Created once and reused; it is registered on each observeDownloadNotifications call and
     * released and set to null by stopObservingDownloadNotifications.
     */
    private BroadcastReceiver _downloadManagerBroadcastReceiver;
    /**
     * Intent extra keys; the URL, title, summary and landscape keys are set by getVideoIntent and
     * read by onCreate and manageIntent.
     */
    protected static final String URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
    protected static final String TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";
    protected static final String SUMMARY_KEY = "com.sollavo.kiss.WebActivity.WEB_SUMMARY_KEY";
    protected static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY";
    /**
     * Keys for the show-mode extras; onCreate and invokePlay read them with defaults of null,
     * false, or true for ISPLAYABLE.
     */
    public static final String SHOW_MODEL_KEY = "com.sollavo.kiss.showdetails.SHOW_MODEL_KEY";
    public static final String ENDLESS_KEY = "com.sollavo.kiss.showdetails.ENDLESS";
    public static final String BY_SHOWS_KEY = "com.sollavo.kiss.showdetails.BYSHOWS";
    public static final String SHAREDNAME_KEY = "com.sollavo.kiss.showdetails.SHAREDNAME";
    public static final String AUTOPLAY = "com.sollavo.kiss.showdetails.AUTOPLAY";
    public static final String ISPLAYABLE = "com.sollavo.kiss.showdetails.ISPLAYABLE";
    public static final String AUTOOPENPLAYER = "com.sollavo.kiss.showdetails.AUTOOPENPLAYER";

    public static final String FROM_DEEP_LINK = "com.sollavo.kiss.showdetails.FROMDEEPLINK";
    protected static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY";

    private static final String TAG = "ExpandedPlayerActivity";

    private HeroView mHeroView;
    private MiniPlayerView mPlayerView;
    private FrameLayout youtubeContainer;
    private YouTubePlayer mYouTubePlayer;
    /**
     * Starts as POSTPLAYER and is changed to VIDEOPLAYER or LIVEPLAYER by setupExpandedPlayer
     * before it is passed to the mini-player.
     */
    private PlayerType playerType;
    private ShowModel mShow;
    private boolean shouldStartPlay;
    /**
     * Only assigned in getToolbarTitle, and it stays false until that method runs; it decides
     * between close and drawer behaviour, share visibility and whether a missing show closes the
     * screen.
     */
    private boolean isFullPlayerAsHome = false;
    /**
     * When set, play records the played show but does not start the playback service or show the
     * loading state.
     */
    private boolean isFromDeepLink = false;
    private boolean isPlayable;
    private ImageView shareBtn;
    private ImageView contactUs;
    /**
     * Start and end Y of a touch on the hero container; 0 means unset, so a gesture that starts or
     * ends exactly at y=0 never counts as a swipe.
     */
    private float globalY1;
    private float globalY2;
    private ImageView closePlayer;


    /**
     * URL of the current YouTube video or playlist; it is replaced when the skip buttons load
     * another video from the posts list.
     */
    protected String mUrl;
    private static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On KitKat and later the layout extends behind the status bar while keeping stable
        // insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // The pixel format is set before super.onCreate, so the window is created with 32-bit
        // colour.
        getWindow().getAttributes().format = PixelFormat.RGBA_8888;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expanded_player_activity);

        mHeroView = (HeroView) findViewById(R.id.showDetailsHeroView);
        youtubeContainer = (FrameLayout) findViewById(R.id.youtube_container);
        mPlayerView = getMiniPlayerView();
        if(mPlayerView != null){
            // In full-player-as-home mode the mini-player's buttons are disabled; this reads the
            // flag as it stands when onCreate reaches this line.
            mPlayerView.setButtonsEnabling(!isFullPlayerAsHome);
        }
        configureHeroView(mHeroView);
        playerType = PlayerType.POSTPLAYER;
        mUrl = getIntent().getStringExtra(URL_KEY);
        mShow = getIntent().getParcelableExtra(SHOW_MODEL_KEY);
        // Stores the by-shows choice from the intent globally, and defaults to false when the
        // extra is absent.
        PreferenceSettings.getInstance().setSwitchByShows(getIntent().getBooleanExtra(BY_SHOWS_KEY, false));
        closePlayer = (ImageView) findViewById(R.id.close_player_button);
        if(isFullPlayerAsHome){
            // As the home screen, the close button becomes a drawer icon and the drawer is
            // unlocked; otherwise the drawer is locked and the button closes the player.
            closePlayer.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_drawer));
            unlockDrawer();
        }else{
            lockDrawer();
        }
        closePlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isFullPlayerAsHome){
                    closeExpandedPlayer();
                }else{
                    openDrawer();
                }
            }
        });
        contactUs = (ImageView) findViewById(R.id.contact_us_button);
        shareBtn = (ImageView) findViewById(R.id.share_button);
        _actionListener = new ActionBarListener(this);
        // Captured before the autoplay decision below, so a recreated activity does not start
        // playback again.
        isNotSavedInstanceExists = savedInstanceState == null;
        findViewById(R.id.expanded_hero_container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean handled = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only the start point is recorded here, and the last gesture's end is
                        // cleared. Returning true keeps the gesture stream coming to this
                        // listener, so the later up event is delivered.
                        globalY1 = event.getY();
                        globalY2 = 0;
                        handled = true;
                        break;
                    // The up event records the end point and falls through into the default
                    // branch, so the swipe check runs at once.
                    case MotionEvent.ACTION_UP:
                        globalY2 = event.getY();
                    default:
                        // a downward swipe closes the player
                        if (globalY1 != 0 && globalY2 != 0 && globalY1 < globalY2) {
                            closeExpandedPlayer();
                        }
                        // Every event except the down event is also passed to the activity's own
                        // touch handling, which decides the return value.
                        handled = ExpandedPlayerActivity.super.onTouchEvent(event);
                        break;
                }
                return handled;
            }
        });
        // Runs before the autoplay extras are read, because it sets mShow and the player type that
        // invokePlay and the mini-player depend on.
        setupExpandedPlayer();
        final boolean autoPlay = getIntent().getBooleanExtra(AUTOPLAY, false);
        isFromDeepLink = getIntent().getBooleanExtra(FROM_DEEP_LINK , false);
        isPlayable = getIntent().getBooleanExtra(ISPLAYABLE, true);
        // A show that is not playable puts the mini-player into its scheduled-show layout.
        if(mPlayerView != null && !isPlayable){
            mPlayerView.setupScheduledShow(isPlayable);
        }
        String sharedName = getIntent().getStringExtra(SHAREDNAME_KEY);
        // Playback is suppressed only when the shared name extra is exactly "hero"; a missing
        // extra allows playback.
        shouldStartPlay = !(sharedName != null && sharedName.equals("hero"));

        Log.d("BJ", "ShowDetailsActity savedInstanceState=" + isNotSavedInstanceExists + " autoPlay=" + autoPlay);

        if (isNotSavedInstanceExists) {
            // Both operands are always evaluated with the non-short-circuit &. Autoplay marks the
            // service to reload and starts playback; without autoplay, a saved position above 0
            // marks it not to reload.
            if (shouldStartPlay & autoPlay) {
                PlaybackService.setShouldReload(true);
                invokePlay();
            } else if (getStoredPosition() > 0) {
                PlaybackService.setShouldReload(false);
            }
        }
    }

    @Override
    protected String getToolbarTitle() {
        // Returns an empty title, and as a side effect sets isFullPlayerAsHome to whether the
        // client's page list holds a page of this activity's drawer type.
        Type drawerItemType = getDrawerItemType();
        ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();
        isFullPlayerAsHome = (featuresModel != null && featuresModel.getPagesModel() != null &&
                featuresModel.getPagesModel().getPages() != null && searchForFullPlayerType(featuresModel.getPagesModel().getPages(), drawerItemType));
        return "";
    }

    /**
     * Linear search over the pages by type; a null or empty list gives false. For example, pages
     * of types A and FULLPLAYERHOME with FULLPLAYERHOME sought stop at the second page and return
     * true.
     */
    private boolean searchForFullPlayerType(List<PageModel> pages, Type drawerItemType){
        boolean istype = false;
        if(pages == null || pages.isEmpty()){
            return istype;
        }
        for(PageModel page: pages){
            if(page.getType() == drawerItemType){
                istype = true;
                break;
            }
        }
        return istype;
    }

    /**
     * In on-demand-only mode the position comes from the last played podcast; otherwise it is the
     * position saved under the played show's stream URL. A live endless show, or no show at all,
     * gives 0.
     */
    public int getStoredPosition() {
        int position = 0;
        if (isOnDemandOnly) {
            PodcastOnlyModel model = PreferenceSettings.getInstance().getLastPlayedShow();
            if (model != null)
                position = model.getPlayedPosition();
        } else {
            ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
            if (show != null && !(show.isLive() && show.isEndless())) {
                position = PreferenceSettings.getInstance().getShowPosition(show.getStreamUrl());
            }
        }
        return position;
    }

    @Override
    protected boolean isMainScreen() {
        // The full player counts as the main screen only when the client features list it as a
        // page.
        return isFullPlayerAsHome;
    }

    @Override
    protected Type getDrawerItemType() {
        return Type.FULLPLAYERHOME;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home arrow closes the player, the same as the back button and the close
        // button.
        if(id == android.R.id.home) {
            closeExpandedPlayer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean shouldInflateMenu() {
        // No menu is inflated, and onCreateOptionsMenu below returns true without adding items, so
        // the toolbar shows no menu entries.
        return false;
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
    }

    /**
     * Shows the hero image without blur or the show info overlay, and invalidates the view so it
     * redraws with these settings.
     */
    private void configureHeroView(HeroView heroView) {
        heroView.setBlurBackground(false);
        heroView.setShowInfoVisibility(false);
        heroView.configureHeroImage();
        heroView.invalidate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Played-show changes reach notifiedModelFetched only between onStart and onStop.
        PlaybackDataStore.getInstance().registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlaybackDataStore.getInstance().unregisterListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
        // Volume monitoring on the mini-player is turned off while the screen is not visible.
        getMiniPlayerView().volumeMonitoring(false);
        // For a non-playable show whose played show has an empty stream URL, the previously played
        // show is restored when the screen stops.
        if(!isPlayable && PlaybackDataStore.getInstance().getPlayedShow() != null &&
        TextUtils.isEmpty(PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl())) {
            PlaybackDataStore.getInstance().returnPreviousShow();
        }
    }

    /**
     * Chooses between video mode and show mode. Video mode hides the hero view, shows the YouTube
     * container and builds the fragment in manageIntent. Show mode resolves mShow through its
     * fallbacks and may finish the activity.
     */
    private void setupExpandedPlayer() {
        if (!TextUtils.isEmpty(mUrl)) {
            playerType = PlayerType.VIDEOPLAYER;
            if(mHeroView != null){
                mHeroView.setVisibility(View.GONE);
            }
            if(youtubeContainer != null){
                youtubeContainer.setVisibility(View.VISIBLE);
            }
            // The same posts request is made again by the skip handlers, which step through its
            // video list; the result is not used here.
            SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, getPageSourceValue(),false);
            manageIntent();
        } else{
            if(mShow == null){
                // Fallback order when no show came in the intent: the show being played, then the
                // latest played show in on-demand-only mode, otherwise the station's current show.
                mShow = PlaybackDataStore.getInstance().getPlayedShow();
                if (mShow == null) {
                    if (isOnDemandOnly)
                        mShow = getLatestPlayedShow();
                    else
                        mShow = SollavoDataStore.getInstance().getCurrentShow();
                }
            }
            // Without a show the screen can only stay open as the home screen; otherwise it
            // finishes.
            if(mShow == null && !isFullPlayerAsHome){
                Log.e(TAG, "onCreate. Show is null. Closing activity.");
                finish();
                return;
            }else{
                // The live player is chosen only when the show's stream URL equals the current
                // station show's stream URL, and never in on-demand-only mode.
                if(!isOnDemandOnly && SollavoDataStore.getInstance().getCurrentShow() != null && mShow.getStreamUrl() != null && mShow.getStreamUrl().equals(SollavoDataStore.getInstance().getCurrentShow().getStreamUrl()))
                    playerType = PlayerType.LIVEPLAYER;
            }

        }

        // The mini-player is set up after the player type is final, because its seek controls
        // depend on that type.
        boolean isContinuous = getIntent().getBooleanExtra("continuousPlay", false);
        mPlayerView.setPlayerType(playerType);
        mPlayerView.setContinuousPlay(isContinuous);
        mPlayerView.setSeekControlsVisibility();

        if(mShow != null && mShow.isEndless() && mShow.isLive()){
        }
        // The get-in-touch button is hidden when there is no show or the show has no contact data.
        if(mShow == null || mShow.getGetInTouch() == null){
            contactUs.setVisibility(View.GONE);
        }
        // As the home screen the share button is hidden, and neither the share nor the contact
        // click handler is attached.
        if(isFullPlayerAsHome){
            shareBtn.setVisibility(View.GONE);
        }else{
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlayerShareTapped();
                }
            });
            contactUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlayerContactTapped();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mShow == null) {
            Log.e(TAG, "onResume. Show is null. Closing activity.");
        } else {
            Logger.logE("ERROR: in OnCreate heroview success found " + (mHeroView != null));
            setupHeroView();

            ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();
            // Download state is tracked only for past shows and only when the client features
            // enable downloads.
            if (featuresModel != null && featuresModel.isDownloadsEnabled(false) && mShow.getTense() == DateHelper.Tense.PAST) {
                refreshDownloadState();
                observeDownloadNotifications();
            }
            mPlayerView.setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing the schedule listener stops reminder callbacks from reaching a screen that is
        // not in the foreground.
        RemindersManager.getInstance().setOnScheduleReadyListener(null);
        stopObservingDownloadNotifications();
        // In video mode the YouTube position and duration are saved under the video URL; the video
        // is marked finished only when the position equals the duration exactly.
        if(playerType == PlayerType.VIDEOPLAYER && mYouTubePlayer != null) {
            PreferenceSettings.getInstance().saveShowPosition(mUrl, mYouTubePlayer.getCurrentTimeMillis(), mYouTubePlayer.getDurationMillis());
            PreferenceSettings.getInstance().setShowFinished(mUrl, mYouTubePlayer.getCurrentTimeMillis() == mYouTubePlayer.getDurationMillis());
        }

        // The service is stopped only when the activity is finishing and nothing is playing or
        // buffering. The true flag is passed only outside on-demand-only mode when the screen was
        // not opened from a notification; that flag is also cleared here.
        if (isFinishing() && !PlaybackServiceHelper.isPlaying() & !PlaybackServiceHelper.isBuffering()) {
            Logger.logE("ERROR: ShowDetailsActivity will stop service");
            if(!isOnDemandOnly) {
                if (PreferenceSettings.getInstance().getOpenedFromNotification()) {
                    PlaybackServiceHelper.stop(this, false);
                    PreferenceSettings.getInstance().setOpenedFromNotification(false);
                } else
                    PlaybackServiceHelper.stop(this, true);
            } else
                PlaybackServiceHelper.stop(this, false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always closes the player, even in home mode, instead of the default back handling.
        closeExpandedPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The YouTube player is released when the activity is destroyed, so a screen that is
        // left and shown again keeps its player. A new player is only created by initialising
        // the fragment again.
        if(mYouTubePlayer != null){
            mYouTubePlayer.release();
            mYouTubePlayer = null;
        }
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
        // The hero view is refreshed only when a different show object arrives; the check compares
        // references, not equals.
        if (notificationName.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)) {
            if(model != null) {
                if (mShow != model) {
                    mShow = (ShowModel) model;
                    setupHeroView();
                }
            }
        }
        // Current-show updates replace the displayed show only when the full player is the home
        // screen.
        if(notificationName.equals(SollavoDataStore.CURRENT_SHOW_NOTIFICATION)){
            if(isFullPlayerAsHome){
                if(model != null) {
                    if (mShow != model) {
                        mShow = (ShowModel) model;
                        setupHeroView();
                    }
                }
            }
        }
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
        if (notificationName.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)) {
            Logger.logE("Failed to get current show from data store");
        }
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {
        if (mShow != null) {
            if (isLive && isPlayable && playerType != PlayerType.POSTPLAYER) {
                if (song != null)
                    mHeroView.setSong(song);
                else if (show != null)
                    mHeroView.setShow(show);
            }
            else
                mHeroView.setShow(mShow);
        }
    }

    @Override
    protected void retryMainModelRequest() {

    }

    @Override
    protected void showErrorMessage(String message) {

    }

    @Override
    protected void hideErrorContainer() {

    }

    /**
     * Keeps the hero view and the action listener on the same show, so share and contact act on
     * what is displayed.
     */
    private void setupHeroView() {
        mHeroView.setShow(mShow);
        _actionListener.setShow(mShow);
    }

    /**
     * Stops any current or buffering playback before the new show is recorded as played. The
     * loading state is shown only when a service exists and its player is not the cast wrapper.
     * The mini-player is always refreshed, even for deep links, which skip starting the service.
     */
    private void play(ShowModel show) {
        if ((PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying())
                || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying()) {
            PlaybackServiceHelper.stop(this);
        }
        PlaybackDataStore.getInstance().setPlayedShow(show);
        if(!isFromDeepLink){
            if(PlaybackService.getInstance() != null && PlaybackService.getInstance().getPlaerClass() != CastPlayerWrapper.class){
                updateMiniPlayerUI(PlaybackService.PlaybackState.LOADING);
            }
            PlaybackServiceHelper.play(ExpandedPlayerActivity.this, show, getPageSourceValue());
        }
        refreshMiniPlayer();
    }

    private void refreshDownloadState() {

        // Only the downloading status reads the progress; any other status reports 0.
        if (SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)) {
            ShowsDownloadManager downloadManager = ShowsDownloadManager.getInstance(this);
            int status = downloadManager.getStatus(mShow);
            float progress = 0.0f;
            // status 1: download in progress
            if (status == 1)
                progress = downloadManager.getProgress(mShow);
            setDownloadState(status, progress, null);
        }
    }

    private void setDownloadState(int status, float progress, String message) {
        if (!SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)) {
        }
    }

    private void observeDownloadNotifications() {
        // The receiver is built only once but registered on every call, so this must be paired
        // with stopObservingDownloadNotifications, which onPause calls.
        if (_downloadManagerBroadcastReceiver == null) {
            _downloadManagerBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED.equals(intent.getAction())) {
                        // A broadcast without an ID gets Long.MIN_VALUE and is treated as
                        // concerning this show; otherwise it must match the download manager's
                        // identifier for mShow.
                        long identifier = intent.getLongExtra(ShowsDownloadManager.ID_KEY, Long.MIN_VALUE);
                        if (identifier == Long.MIN_VALUE || identifier == ShowsDownloadManager.getInstance(ExpandedPlayerActivity.this).identifier(mShow)) {
                            int status = intent.getIntExtra(ShowsDownloadManager.STATUS_KEY, 0);
                            float progress = intent.getFloatExtra(ShowsDownloadManager.PROGRESS_KEY, 0f);
                            String message = intent.getStringExtra("MESSAGE_KEY");
                            setDownloadState(status, progress, message);
                        }
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter(ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED);
        registerReceiver(_downloadManagerBroadcastReceiver, intentFilter);
    }

    private void stopObservingDownloadNotifications() {
        if (_downloadManagerBroadcastReceiver != null) {
            // The field is set to null after unregistering, so a second call does nothing and the
            // next observe call builds a new receiver.
            unregisterReceiver(_downloadManagerBroadcastReceiver);
            _downloadManagerBroadcastReceiver = null;
        }
    }

    private void invokePlay() {
        // If this show is already playing, only a reload is flagged and playback is not restarted.
        if (mShow.equals(PlaybackDataStore.getInstance().getPlayedShow()) && PlaybackServiceHelper.isPlaying()) {

            PlaybackService.setShouldReload(true);

        } else {

            ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();
            DateHelper.Tense tense = mShow.getTense();

            // Past shows and shows opened as endless go through the preroll or direct-play path,
            // ongoing shows start the live stream, and any other tense starts nothing.
            if (tense == DateHelper.Tense.PAST || getIntent().getBooleanExtra(ENDLESS_KEY, false)) {
                if (featuresModel != null && featuresModel.shouldWaitForPreRoll()) {
                    long currentTime = System.currentTimeMillis();
                    long restTime = AdsManager.getAdTimeInterval();
                    boolean isPaused = false;
                    final OnPlayRequest onPlayRequest = new OnPlayRequest();
                    if(PlaybackService.getInstance() != null && PlaybackService.getInstance().getIsPaused()){
                        isPaused = true;
                    }
                    mLastPrerollRequestTime = PreferenceSettings.getInstance().getPreviousPrerollTime();
                    // A preroll is due when more than the ad interval has passed since the stored
                    // time and the service is not paused. For example, with a 300000 ms interval
                    // and 400000 ms elapsed, the handler is attached, the show is recorded and the
                    // time is saved; at 200000 ms the show plays directly.
                    if (currentTime - mLastPrerollRequestTime > restTime && !isPaused) {
                        onPlayRequest.setHandler(mOnPlayHandler);
                        PlaybackDataStore.getInstance().setPlayedShow(mShow);
                        PreferenceSettings.getInstance().setPreviousPrerollTime(currentTime);
                    }else{
                        playWithSoundCloudCheck(tense);
                    }
                    // The request is sent in both branches, but only the due-preroll branch
                    // attaches mOnPlayHandler, which then plays the show.
                    onPlayRequest.send();
                } else {
                   playWithSoundCloudCheck(tense);
                }

            } else if (tense == DateHelper.Tense.ONGOING) {

                PlaybackServiceHelper.playLive(this);

            }

        }
    }

    private void playWithSoundCloudCheck(DateHelper.Tense tense) {
        // Outside web-view mode the stream URL may first be validated by LinkChecker. A valid link
        // plays natively and an invalid one opens the show's other link. In web-view mode a past
        // show with that other link opens it, and anything else plays natively.
        boolean isInWebView = SollavoDataStore.getInstance().getClientFeatures().isSCInWebView();
        boolean shouldCallChecker = checkForChecker();
        if (!isInWebView) {
            if (shouldCallChecker) {
                final LinkChecker linkChecker = new LinkChecker(mShow.getStreamUrl(), new LinkChecker.ResponseListener() {
                    @Override
                    public void valid() {
                        play(mShow);
                    }

                    @Override
                    public void invalid() {
                        openSCLink(mShow.getLawStreamUrl());
                    }
                });
                linkChecker.execute();
            } else {
                play(mShow);
            }
        } else {
            if (tense == DateHelper.Tense.PAST && !TextUtils.isEmpty(mShow.getLawStreamUrl())) {
                // The show is recorded as played before the link opens, so the played show matches
                // what is shown.
                PlaybackDataStore.getInstance().setPlayedShow(mShow);
                openSCLink(mShow.getLawStreamUrl());
            } else
                play(mShow);
        }
    }

    /**
     * The link check is needed when the service uses the native player wrapper. Without ExoPlayer
     * it is also needed for any show that is not live-endless, or for an HLS stream.
     */
    private boolean checkForChecker() {
        boolean result = false;
        if (PlaybackService.getInstance() != null && PlaybackService.getInstance().getPlaerClass() == NativePlayerWrapper.class)
            result = true;
        else if (!SollavoDataStore.getInstance().getClientFeatures().getShouldUseExoPlayer() && (!mShow.isEndless() || !mShow.isLive() || mShow.getStreamUrlType() == StreamingConsts.StreamType.HLS)) ///On-Demand or HLS Live
            result = true;
        return result;
    }

    @Override
    public void onPlayerShareTapped() {
        // Both taps go through the action listener, which setupHeroView keeps on the current show.
        _actionListener.onActionTapped(KissActionBar.ActionBarItemType.Share, null);
    }

    @Override
    public void onPlayerContactTapped() {
        _actionListener.onActionTapped(KissActionBar.ActionBarItemType.GetInTouch, null);
    }

    @Override
    public void onScheduleLoaded() {
        // The listener is cleared after one result, so each schedule request is answered at most
        // once.
        RemindersManager.getInstance().setOnScheduleReadyListener(null);
    }

    @Override
    public void onScheduleLoadFailed() {
        RemindersManager.getInstance().setOnScheduleReadyListener(null);
        Toast.makeText(ExpandedPlayerActivity.this, LocaleUtils.getInstance().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPlayTapped() {
        // Outside video mode the control goes to the base class's audio handling; in video mode it
        // acts on the YouTube player, if one is ready.
        if(mPlayerView != null && mPlayerView.getPlayerType() != PlayerType.VIDEOPLAYER) {
            super.onPlayTapped();
            return;
        }
        if(mYouTubePlayer != null) {
            mYouTubePlayer.play();
        }
    }

    @Override
    public void onStopTapped() {
        if(mPlayerView != null && mPlayerView.getPlayerType() != PlayerType.VIDEOPLAYER) {
            super.onStopTapped();
            return;
        }
        if(mYouTubePlayer != null) {
            // Stop and pause both save the position and finished flag before pausing, the same as
            // onPause.
            PreferenceSettings.getInstance().saveShowPosition(mUrl, mYouTubePlayer.getCurrentTimeMillis(), mYouTubePlayer.getDurationMillis());
            PreferenceSettings.getInstance().setShowFinished(mUrl, mYouTubePlayer.getCurrentTimeMillis() == mYouTubePlayer.getDurationMillis());
            mYouTubePlayer.pause();
        }
    }

    @Override
    public void onPauseTapped() {
        if(mPlayerView != null && mPlayerView.getPlayerType() != PlayerType.VIDEOPLAYER) {
            super.onPauseTapped();
            return;
        }
        if(mYouTubePlayer != null) {
            PreferenceSettings.getInstance().saveShowPosition(mUrl, mYouTubePlayer.getCurrentTimeMillis(), mYouTubePlayer.getDurationMillis());
            PreferenceSettings.getInstance().setShowFinished(mUrl, mYouTubePlayer.getCurrentTimeMillis() == mYouTubePlayer.getDurationMillis());
            mYouTubePlayer.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        // Reports only the YouTube player's state, whatever the mini-player's type is.
        return mYouTubePlayer != null && mYouTubePlayer.isPlaying();
    }

    @Override
    public void onBackwardTapped30() {
        if(mPlayerView.getPlayerType() != PlayerType.VIDEOPLAYER) {
            super.onBackwardTapped30();
            return;
        }
        // Jumps are in seconds; calculateSeekPosition clamps them to the video's length.
        calculateSeekPosition(-30);
    }

    @Override
    public void onForwardTapped30() {
        if(mPlayerView.getPlayerType() != PlayerType.VIDEOPLAYER) {
            super.onForwardTapped30();
            return;
        }
        calculateSeekPosition(30);
    }

    @Override
    public void onBackwardTapped() {
        if(mPlayerView.getPlayerType() != PlayerType.VIDEOPLAYER) {
            super.onBackwardTapped();
            return;
        }
        try{
            // The video list comes from the posts store; the current video is found by comparing
            // each post's click URL with mUrl.
            PostsModel videoModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, getPageSourceValue(),false);
            PostModel videoToStart = null;
            if(videoModel != null){
                ArrayList<PostModel> videos = videoModel.getPosts();
                int currentValue = mYouTubePlayer != null ? mYouTubePlayer.getCurrentTimeMillis() : 0;
                // within the first 10 seconds go to the previous video, otherwise restart the current one
                if(currentValue < 10000){
                    int videoIndex = -1;
                    for(int i = 0; i<videos.size(); i++){
                        videoToStart = videos.get(i);
                        if(videoToStart.getClickURL().equals(mUrl)){
                            videoIndex = i;
                            break;
                        }
                    }
                    // With three videos and the current one at index 2, index 1 is loaded. At
                    // index 0 the target would be -1, so videoToStart stays the current video and
                    // it is reloaded.
                    int videoIndexToStart = videoIndex - 1;
                    if(videoIndexToStart >= 0){
                        videoToStart = videos.get(videoIndexToStart);
                    }
                }else{
                    if(mYouTubePlayer != null){
                        mYouTubePlayer.seekToMillis(0);
                    }
                }
            }
            // Switching needs both a target and a ready player. mUrl is updated first, because
            // loadYoutubeUrl reads it, and the mini-player's title and summary follow the new
            // video.
            if(videoToStart != null && mYouTubePlayer != null){
                mUrl = videoToStart.getClickURL();
                mYouTubePlayer.pause();
                loadYoutubeUrl(mUrl);
                mPlayerView.setPlayed(videoToStart.getTitle(), videoToStart.getSummary());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onForwardTapped() {
        if(mPlayerView.getPlayerType() != PlayerType.VIDEOPLAYER) {
            super.onForwardTapped();
            return;
        }
        try {
            PostsModel videoModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, getPageSourceValue(),false);
            PostModel videoToStart = null;
            if (videoModel != null) {
                ArrayList<PostModel> videos = videoModel.getPosts();
                int videoIndex = -1;
                for (int i = 0; i < videos.size(); i++) {
                    videoToStart = videos.get(i);
                    if (videoToStart.getClickURL().equals(mUrl)) {
                        videoIndex = i;
                        break;
                    }
                }
                // With three videos and the current one at index 1, index 2 is loaded. From the
                // last index the target equals the size, so the current video is reloaded.
                int videoIndexToStart = videoIndex + 1;
                if (videoIndexToStart < videos.size()) {
                    videoToStart = videos.get(videoIndexToStart);
                }
            }
            if (videoToStart != null && mYouTubePlayer != null) {
                mUrl = videoToStart.getClickURL();
                mYouTubePlayer.pause();
                loadYoutubeUrl(mUrl);
                mPlayerView.setPlayed(videoToStart.getTitle(), videoToStart.getSummary());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        try {
            mYouTubePlayer = youTubePlayer;
            // The chromeless style hides YouTube's own controls, so the mini-player's buttons,
            // joined to the player here, drive playback.
            mYouTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
            mPlayerView.joinToYouTube(mYouTubePlayer);
            mYouTubePlayer.setPlaybackEventListener(this);
            mYouTubePlayer.setPlayerStateChangeListener(this);
            // Without a URL the player falls back to a fixed default video.
            if(mUrl == null || TextUtils.isEmpty(mUrl)){
                mUrl = "https://www.youtube.com/watch?v=Wji-BZ0oCwg";
            }
            // A restored player keeps the video it had, so only a fresh player loads the URL.
            if (!wasRestored) {
                loadYoutubeUrl(mUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects mYouTubePlayer to be set. An empty URL is replaced by the default and stored in
     * mUrl. For example, a URL ending in "watch?v=abc" loads video "abc", and one ending in
     * "?list=PLx" loads playlist "PLx".
     */
    private void loadYoutubeUrl(String url){
        if(TextUtils.isEmpty(url)) {
            mUrl = "https://www.youtube.com/watch?v=Wji-BZ0oCwg";
            url = mUrl;
        }
        // Playlist URLs load the ID after the last "list="; other URLs load the text after the
        // last "v=", or the last path segment of a short link without one.
        if (mUrl.lastIndexOf("list=") != -1) {
            String playlistID = url.substring(url.lastIndexOf("list=") + 5);
            mYouTubePlayer.loadPlaylist(playlistID);
        } else {
            String videoID = url.contains("v=") ? url.substring(url.lastIndexOf("v=") + 2) : Uri.parse(url).getLastPathSegment();
            mYouTubePlayer.loadVideo(videoID);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        Logger.logD("Error to init youtube player. ");
        // On failure the player is released and detached from the mini-player, and the same URL
        // and title open in WebActivity after this screen finishes.
        if(mYouTubePlayer != null) {
            mYouTubePlayer.release();
        }
        mYouTubePlayer = null;
        if(mPlayerView != null) {
            mPlayerView.joinToYouTube(null);
        }
        String redirectMessage = LocaleUtils.getInstance().getString(R.string.redirect_to_webview);
        Toast.makeText(this, redirectMessage, Toast.LENGTH_SHORT).show();
        Intent webActivityIntent = WebActivity.getWebActivityIntent(this, mUrl, getIntent().getStringExtra(TITLE_KEY), false, false, false);
        finish();
        startActivity(webActivityIntent , null, true, false, false);
    }

    private void manageIntent(){
        boolean allowLandscape = getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, false);
        // Video mode locks the screen to portrait unless the intent allows landscape.
        if (!allowLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        String title = getIntent().getStringExtra(TITLE_KEY);
        setToolbarTitle(title);
        String summary = getIntent().getStringExtra(SUMMARY_KEY);
        // The intent's title goes to both the toolbar and the mini-player, and the summary to the
        // mini-player.
        mPlayerView.setPlayed(title, summary);

        mUrl = getIntent().getStringExtra(URL_KEY);

        Logger.logE(String.format("Web activity url [%s]", mUrl));

        Log.d(TAG, "url: " + mUrl);
        PlayerYouTubeFrag playerFrag = PlayerYouTubeFrag.newInstance(mUrl);
        // commitAllowingStateLoss lets the fragment swap go through even after the activity's
        // state was saved. Initialisation starts after the commit, and its callbacks come back to
        // this activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.youtube_container, playerFrag).commitAllowingStateLoss();
        playerFrag.init(this);
    }

    @Override
    protected void calculateSeekPosition(int second) {
        if(mPlayerView != null && mPlayerView.getPlayerType() != PlayerType.VIDEOPLAYER) {
            super.calculateSeekPosition(second);
            return;
        }
        if(mYouTubePlayer != null) {
            // Positions are in milliseconds and clamped to the video. For example, at 20000 ms a
            // jump of -30 gives -10000, clamped to 0; with a 60000 ms video, 45000 plus 30 seconds
            // gives 75000, clamped to 60000.
            int currentPosition = mYouTubePlayer.getCurrentTimeMillis();
            currentPosition += second * 1000;
            if(currentPosition < 0){
                currentPosition = 0;
            }else if(currentPosition > mYouTubePlayer.getDurationMillis()){
                currentPosition =  mYouTubePlayer.getDurationMillis();
            }
            mYouTubePlayer.seekToMillis(currentPosition);
        }
    }


    /**
     * YouTube fragment that keeps the URL in its arguments under "url" and is initialised by the
     * activity through init.
     */
    public static class PlayerYouTubeFrag extends YouTubePlayerSupportFragment {

        public static PlayerYouTubeFrag newInstance(String url) {
            PlayerYouTubeFrag playerYouTubeFrag = new PlayerYouTubeFrag();
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            playerYouTubeFrag.setArguments(bundle);
            return playerYouTubeFrag;
        }

        private void init(YouTubePlayer.OnInitializedListener mInitializedListener) {
            // Starts YouTube player initialisation with the listener passed in; the result arrives
            // in onInitializationSuccess or onInitializationFailure.
            initialize(YOUTUBE_API_KEY, mInitializedListener);
        }
    }

    /**
     * Builds the intent for video mode. A non-empty URL makes setupExpandedPlayer choose the video
     * player, and title and summary are added only when non-null, so they read back as null
     * otherwise.
     */
    public static Intent getVideoIntent(Activity context, String url, String title, String summary,
                                          boolean allowsLandscape,boolean showMenuButton, boolean enableBanners) {
        Intent intent = new Intent(context, ExpandedPlayerActivity.class);
        intent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton);
        if(title != null) intent.putExtra(TITLE_KEY, title);
        if(summary != null) intent.putExtra(SUMMARY_KEY, summary);
        intent.putExtra("KissBaseActivity.Enable_Banners_Key", enableBanners);
        return intent;
    }

    @Override
    public void onPlaying() {
        // Pause and stop both map to the mini-player's initial state; only playing shows the
        // playing state.
        mPlayerView.setPlaybackState(PlaybackService.PlaybackState.PLAYING);
    }

    @Override
    public void onPaused() {
        mPlayerView.setPlaybackState(PlaybackService.PlaybackState.INITIAL);
    }

    @Override
    public void onStopped() {
        mPlayerView.setPlaybackState(PlaybackService.PlaybackState.INITIAL);
    }

    @Override
    public void onBuffering(boolean b) {

    }

    @Override
    public void onSeekTo(int i) {

    }

    @Override
    public void onLoading() {

    }

    @Override
    public void onLoaded(String s) {

    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoEnded() {

    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        // Only a not-playable video falls back to WebActivity, with the same release and redirect
        // steps as a failed initialisation; other errors are ignored.
        if(errorReason == YouTubePlayer.ErrorReason.NOT_PLAYABLE){
            String redirectMessage = LocaleUtils.getInstance().getString(R.string.redirect_to_webview);
            if(mYouTubePlayer != null) {
                mYouTubePlayer.release();
            }
            mYouTubePlayer = null;
            if(mPlayerView != null) {
                mPlayerView.joinToYouTube(null);
            }
            Toast.makeText(this, redirectMessage, Toast.LENGTH_SHORT).show();
            Intent webActivityIntent = WebActivity.getWebActivityIntent(this, mUrl, getIntent().getStringExtra(TITLE_KEY), false, false, false);
            finish();
            startActivity(webActivityIntent , null, true, false, false);
        }
    }

    /**
     * Response to the preroll request sent from invokePlay. A preroll with a non-empty audio URL
     * is played first, and its banner intent is built only when it has both an image and a click
     * URL. A missing or empty preroll plays the show directly.
     */
    protected ModelRequest.ResponseHandler mOnPlayHandler = new ModelRequest.ResponseHandler() {
        @Override
        public void onSuccess(ModelRequest mr, Model m) {
            String prerollUrl = null;
            PrerollModel preroll = (PrerollModel) m;
            if (preroll != null)
                prerollUrl = preroll.getAudioUrl();
            if (!TextUtils.isEmpty(prerollUrl)) {
                int duration;
                String prerollImage;
                String prerollClick;
                playNow(preroll);
                duration = preroll.getDuration();
                prerollImage = preroll.getImageUrl();
                prerollClick = preroll.getClickUrl();
                if(prerollImage != null && prerollClick != null) {
                    preRollIntent = new Intent(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED);
                    preRollIntent.putExtra(PlaybackService.IS_PREROLL_KEY, true);
                    preRollIntent.putExtra(PlaybackService.PREROLL_IMAGE_URL_KEY, prerollImage);
                    preRollIntent.putExtra(PlaybackService.PREROLL_CLICK_URL_KEY, prerollClick);
                    preRollIntent.putExtra(PlaybackService.PREROLL_DURATION_KEY, duration);
                }
            } else
                play(mShow);
        }

        @Override
        public void onFailure(ModelRequest mr, Throwable error, String message) {
            // A failed preroll request still plays the show, so the preroll never blocks playback.
            play(ExpandedPlayerActivity.this.mShow);
        }
    };
}
