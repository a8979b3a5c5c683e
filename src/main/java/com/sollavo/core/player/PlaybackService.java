/*
 * Runs audio playback as a media browser service: start commands and media-button intents become
 * play, pause, stop, volume and skip calls on one PlayerWrapper, whose kind (cast, native,
 * streamer or ExoPlayer) is picked from the cast session, client features, stream type and CPU
 * architecture. The wrapper reports back through onStateChanged, which plays the preroll before
 * content and drives Wi-Fi locking, auto-reconnect, the stop timer, saved positions and state
 * broadcasts. Audio focus, a once-a-second internet check and a volume sampler run on the main
 * thread; delayed stops and reconnects run on a single-thread executor and post back to the main
 * looper.
 */
package com.sollavo.core.player;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnEndRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.auto.PackageValidator;
import com.sollavo.v2.auto.utils.CarHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * The service is itself the listener for audio focus, the location client and player state, so the
 * one running instance (published through the static instance field in onCreate) receives all of
 * these callbacks, and scheduled executor tasks post back to the main looper before they touch the
 * player.
 */
public class PlaybackService extends MediaBrowserServiceCompat implements
		AudioManager.OnAudioFocusChangeListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		PlayerWrapper.StateListener {
	/**
	 * Root id handed to accepted browser clients in onGetRoot; onLoadChildren answers it with one
	 * item per station.
	 */
	private static final String MEDIA_ID_ROOT = "sollavo.media.root";

	private final static String TAG = PlaybackService.class.getSimpleName();
	private final static Object LOG_TAG = "PlaybackService: ";

	/**
	 * shouldAutoReconnect compares autoReconnectAttemptCount with this, and the count goes back to
	 * zero on PREPARED or STARTED and on every PLAY intent.
	 */
	private static final int MAXIMUM_RECONNECT_ATTEMPTS = 2;
    /**
     * Counted in ticks of the one-second internet check, so about 30 offline ticks with a pending
     * reconnect make the monitor stop playback.
     */
    private static final int MAXIMUM_RECONNECT_TIMER = 30;    //sec
	/**
	 * Base reconnect delay in seconds, multiplied by the attempt number: the first attempt waits 3
	 * s and the second 6 s.
	 */
	private static final long MIN_RECONNECT_DELAY_INTERVAL = 3;
  
    /**
     * State broadcasts carry PLAYBACK_STATE_KEY, PLAYBACK_ERROR_KEY and PLAYBACK_STATE_EXTRA_KEY
     * and go out only while shouldSendBroadcast holds; the preroll notice and the volume notice
     * are sent without that check.
     */
    public static final String MESSAGE_PLAYBACK_STATE_CHANGED = "com.sollavo.playback.STATE_CHANGED";
    public static final String MESSAGE_PLAYBACK_VOLUME_CHANGED = "com.sollavo.playback.VOLUME_CHANGED";
    public static final String MESSAGE_PLAYBACK_STATION_SWITCHED = "com.sollavo.playback.STATION_SWITCHED";
    public static final String MESSAGE_PLAYBACK_STATE_REDIRECT = "com.sollavo.playback.STATE_REDIRECT";

    /**
     * Actions read by onStartCommand, which maps each one to a numeric code before dispatch;
     * media-button intents are first translated into one of these by parseMediaIntent.
     */
    public static final String ACTION_PLAY = "com.sollavo.core.player.action.PLAY";
    public static final String ACTION_PAUSE = "com.sollavo.core.player.action.PAUSE";
    public static final String ACTION_RESUME = "com.sollavo.core.player.action.RESUME";
    public static final String ACTION_STOP = "com.sollavo.core.player.action.STOP";
    public static final String ACTION_VOLUME_SET = "com.sollavo.core.player.action.VOLUME_SET";
    public static final String ACTION_MUTE = "com.sollavo.core.player.action.MUTE";
    public static final String ACTION_UNMUTE = "com.sollavo.core.player.action.UNMUTE";
    public static final String ACTION_SKIP_TO_NEXT = "com.sollavo.core.player.action.NEXT";
    public static final String ACTION_SKIP_TO_PREVIOUS = "com.sollavo.core.player.action.PREVIOUS";

    /**
     * The stream and preroll URL and type keys are read by parseIntent on PLAY, VOLUME_KEY by
     * VOLUME_SET and by the volume broadcast, and the state keys are written into broadcasts.
     */
    public static final String VOLUME_KEY = "VOLUME_KEY";
    public static final String SOURCE_KEY = "SOURCE_KEY";
	public static final String PLAYBACK_STATE_KEY = "PLAYBACK_STATE_KEY";
	public static final String NOTIFICATION_CONTINUOUS_KEY = "NOTIFICATION_CONTINUOUS_KEY";
	public static final String STREAM_URL_KEY = "STREAM_URL_KEY";
	public static final String STREAM_TYPE_KEY = "STREAM_TYPE_KEY";
	public static final String PREROLL_URL_KEY = "PREROLL_URL_KEY";
	public static final String PREROLL_TYPE_KEY = "PREROLL_TYPE_KEY";
	public static final String PREROLL_IMAGE_URL_KEY = "PREROLL_IMAGE_URL_KEY";
	public static final String PREROLL_DURATION_KEY = "PREROLL_DURATION_KEY";
	public static final String PREROLL_CLICK_URL_KEY = "PREROLL_CLICK_URL_KEY";
    public static final String IS_PREROLL_KEY = "IS_PREROLL_KEY";
	public static final String PLAYBACK_ERROR_KEY = "PLAYBACK_ERROR_KEY";
	public static final String PLAYBACK_STATE_EXTRA_KEY = "PLAYBACK_STATE_EXTRA_KEY";

	/**
	 * Period of the primaryVolumeUpdater loop.
	 */
	private static final int VOLUME_MONITOR_RATE_MS = 1000; // in milliseconds

	/**
	 * Created lazily by getPlayerWrapper and dropped by releasePlayerWrapper; while it is null,
	 * isPlaying, getVolume and the position getters return their defaults.
	 */
	private PlayerWrapper playerWrapper;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Pending 30 second stop for a paused continuous stream; only updateStopTimer sets or cancels
	 * it, and the task clears it when it fires.
	 */
	private ScheduledFuture scheduledStop;
	private ScheduledExecutorService executor;
	/**
	 * Set in onCreate so other components can reach the running service through getInstance.
	 */
	private static PlaybackService instance;

	/**
	 * Last player volume seen by the sampler; a volume broadcast goes out only when the current
	 * value differs from it.
	 */
	private float monitoredVolume;
	private final Handler volumeHandler = new Handler();
    private final Handler internetHandler = new Handler();

    /**
     * doReconnect rises on the first offline tick of the internet check and drops when the content
     * is replayed, the monitor gives up, or a PLAY or RESUME arrives; stopReconnectTimer counts
     * offline ticks toward MAXIMUM_RECONNECT_TIMER and is zeroed on PLAY and after a replay;
     * shouldMonitoring keeps the check loop alive.
     */
    private boolean doReconnect = false;
    private boolean shouldMonitoring;
    private int stopReconnectTimer = 0;

    /**
     * Limits the reconnect error broadcast to one per PLAY request; only PLAY clears it.
     */
    private boolean lostConnectionHasBeenShowed = false;

	/**
	 * hadAnySuccess becomes true only after the content URL, not a preroll, reaches PREPARED or
	 * STARTED, and no auto-reconnect is tried before that; a pending scheduledReconnect makes
	 * getPlaybackState report LOADING instead of ERROR.
	 */
	private int autoReconnectAttemptCount;
	private boolean hadAnySuccess;
	private ScheduledFuture<?> scheduledReconnect;
	/**
	 * currentStreamUrl is whatever was last handed to play() and may be the preroll, while
	 * contentStreamUrl is the programme itself; isPlayingPreroll tells them apart by comparing
	 * currentStreamUrl with prerollUrl.
	 */
	private String currentStreamUrl;
	private StreamingConsts.StreamType currentStreamUrlType;
	private String contentStreamUrl;
	private StreamingConsts.StreamType contentStreamType;
	private String prerollUrl;
	private StreamingConsts.StreamType prerollUrlType;
    /**
     * Model from the last successful preroll answer handled by mOnPlayHandler.
     */
    PrerollModel preroll;
	/**
	 * Continuous content selects the streamer wrapper, forces a fresh prepare in play() unless the
	 * previous URL was the preroll, arms the paused stop timer and enables the Wi-Fi or cellular
	 * reconnect rule; non-continuous content saves positions instead.
	 */
	private boolean isContinuous;
    /**
     * While set, stop() calls forcedStop() and play() refuses to start any non-native wrapper,
     * until a PLAY or RESUME intent clears it.
     */
    private boolean isForcedStop;
    /**
     * Source id from the PLAY intent; skipTo passes it to the data store to fetch the show and
     * post lists.
     */
    private String source;
	/**
	 * Sampler loop flag; clearing it ends the loop at its next tick.
	 */
	private boolean sampleVolume;
	/**
	 * True only between a pause() that actually paused and the next play() or stop(); a
	 * headset-hook press becomes PLAY only while it is set.
	 */
	private boolean isPaused;
	/**
	 * Gates saving the last played show in on-demand-only mode, and is set back to true whenever
	 * playback reaches PREPARED or STARTED.
	 */
	static boolean shouldReload = true;

	/**
	 * isAudioFocusLost marks a transient focus loss, during which stop() keeps the player and
	 * focus and a later gain replays; isMuteSticky makes onAudioFocusChange ignore every change;
	 * audioDidDuck and previousAudioVolume hold the ducked state and the volume to restore;
	 * isStationSwitching is passed to the session helper on stop.
	 */
	private boolean isAudioFocusLost;
	private boolean isMuteSticky;
	private boolean isStationSwitching;
	private boolean audioDidDuck;
	private float previousAudioVolume;
    /**
     * Music stream volume at the last sample, so each change can be reported as a signed step
     * delta.
     */
    private int currentAudioStreamVolume;

    private GoogleApiClient mGoogleApiClient;

	/**
	 * Recomputed from client features at the start of every start command; it picks between the
	 * ExoPlayer wrapper and the native or streamer pair, and skips the reconnect branches of the
	 * internet monitor.
	 */
	private boolean shouldUseExoPlayer = false;
    /**
     * sessionManager stays null when casting is disabled or the cast setup threw, which
     * getWrapperClass treats as no cast session; needContinueToPlay remembers that local playback
     * was stopped for a connecting cast session so it can be resumed once connected.
     */
    private SessionManager sessionManager = null;
    private boolean needContinueToPlay = false;

    private MediaSessionUtils mMediaSessionUtils;

	/**
	 * Coarse state handed to the UI through broadcasts and getPlaybackState.
	 */
	public enum PlaybackState {
		INITIAL, LOADING, PLAYING, PAUSED, ERROR, REDIRECT;

		/**
		 * PREPARING becomes LOADING, STARTED becomes PLAYING, STOPPED becomes INITIAL, ERROR and
		 * REDIRECT keep their names, and every other state, for example PREPARED, IDLE or
		 * PLAYBACK_COMPLETE, becomes PAUSED.
		 */
		public static PlaybackState convert(PlayerWrapper.State state) {
			PlaybackState convertedState;
			switch (state)
			{
			case PREPARING:
				convertedState = LOADING;
				break;
			case STARTED:
				convertedState = PLAYING;
				break;
			case STOPPED:
				convertedState = INITIAL;
				break;
			case ERROR:
				convertedState = ERROR;
				break;
			case REDIRECT:
				convertedState = REDIRECT;
				break;
			default:
				convertedState = PAUSED;
				break;
			}
			return convertedState;
		}
	}

    /**
     * Extras given to the media session, holding the slot reservation flags set in onCreate.
     */
    private Bundle mSessionExtras;
    PackageValidator mPackageValidator;

    public static final String EXTRA_CONNECTED_CAST = "com.example.android.uamp.CAST_NAME";

    /**
     * Builds the media session and sets its token, points the session at TabsBaseActivity and
     * reports PAUSED, records the music stream volume as the sampler baseline, then sets up focus
     * handling, the executor, defaults (continuous AAC content), the location client and, when
     * casting is enabled, a cast state listener. Any exception in the cast setup leaves
     * sessionManager null so playback stays local.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logD(LOG_TAG+"onCreate");
        mMediaSessionUtils = new MediaSessionUtils(this);
        setSessionToken(mMediaSessionUtils.useForAndroidAuto());

        Intent sessionIntent = new Intent(SollavoApplication.getAppContext(), TabsBaseActivity.class);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 99 , sessionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mMediaSessionUtils.setPendingIntent(pi);
        mSessionExtras = new Bundle();
        CarHelper.setSlotReservationFlags(mSessionExtras, true, true, true);
        mMediaSessionUtils.setParams(mSessionExtras);
        mMediaSessionUtils.onStateChanged(PlayerWrapper.State.PAUSED, false);

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        currentAudioStreamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        instance = this;
        CompatFroyo.createAudioFocus();
        // One thread, so the stop timer and reconnect tasks run one at a time, and each posts its
        // real work back to the main looper.
        executor =  Executors.newScheduledThreadPool(1);

        mPackageValidator = new PackageValidator(this);
        isContinuous = true;
        contentStreamType = StreamingConsts.StreamType.AAC;

        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;
        isForcedStop = false;
        needContinueToPlay = false;

        buildGoogleApiClient();

        if(AppConfigDataStore.getInstance().isChromecastEnabled()) {
            try {
                sessionManager = CastContext.getSharedInstance(this).getSessionManager();
                if (sessionManager != null) {
                    // On CONNECTING, local playback or buffering is stopped and flagged; on
                    // CONNECTED the played show is started again, and because getWrapperClass now
                    // sees a connected session, play() builds a cast wrapper. The flag is cleared
                    // even when no show is stored.
                    sessionManager.addCastStateListener(new CastStateListener() {
                        @Override
                        public void onCastStateChanged(int newCastState) {
                            switch (newCastState) {
                                case com.google.android.gms.cast.framework.CastState.CONNECTING:{
                                    if(isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying()) {
                                        stop();
                                        PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                        needContinueToPlay = true;
                                    }
                                    break;
                                }
                                case com.google.android.gms.cast.framework.CastState.CONNECTED:{
                                    if(needContinueToPlay) {
                                        ShowModel m = PlaybackDataStore.getInstance().getPlayedShow();
                                        if(m != null) {
                                            play(m.getStreamUrl(), m.getStreamUrlType());
                                        }
                                        needContinueToPlay = false;
                                    }
                                    break;
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                sessionManager = null;
            }
        }

    }

    /**
     * Only clients binding with SERVICE_INTERFACE get a binder; for them client features are
     * loaded if missing, the current show and songs are requested, and the session helper gets
     * setAndroidAutoPlay(true). Any other bind returns null and sets that flag to false.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "Playback service onBind has been called");
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            if(SollavoDataStore.getInstance().getClientFeatures() == null){//If session will not initialized into the restart screen
                SollavoDataStore.getInstance().getClientFeatures(true);
            }

            SollavoDataStore.getInstance().getCurrentShow();
            SollavoDataStore.getInstance().getPlayingSongs();
            mMediaSessionUtils.setAndroidAutoPlay(true);
            return super.onBind(intent);

        } else {
            mMediaSessionUtils.setAndroidAutoPlay(false);
            return null;
        }
    }

    /**
     * Lets other components ask for forcedStop() on the next stop(); PLAY and RESUME clear it
     * again.
     */
    public void setForcedStop(boolean isForcedStop) {
        this.isForcedStop = isForcedStop;
    }

    @Override
    public String getPackageName() {
        return super.getPackageName();
    }

    /**
     * Hands the intent to the media session first, then settles the ExoPlayer flag: it comes from
     * client features, is forced off below Jelly Bean, and is forced on above it when the streamer
     * would be chosen on a CPU that cannot run it. The action is mapped to a code from 0 to 8, and
     * -1 does nothing. A NullPointerException, for example from missing client features or a null
     * action, stops the service, and START_NOT_STICKY keeps the system from restarting it.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
        int actionCode = 0;
        Log.e(TAG, "onStartCommand has been called");
        MediaButtonReceiver.handleIntent(mMediaSessionUtils.getmMediaSession(), intent);

        try {
            shouldUseExoPlayer = SollavoDataStore.getInstance().getClientFeatures().getShouldUseExoPlayer();
            if (shouldUseExoPlayer && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                shouldUseExoPlayer = false;
                Logger.logE("ERROR: PlaybackService. The version of Android OS is less then JELLY_BEAN. shouldUseExoplayer = false.");
            }

            if (shouldUseExoPlayer == false && !isAllowedProcessorArchitecture(getWrapperClass()) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                shouldUseExoPlayer = true;
            }

            action = intent.getAction();
            // The translated media-button action is remembered as the last action; an unmapped key
            // gives an empty string, which falls to code -1.
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                action = parseMediaIntent(intent);
                PlaybackServiceHelper.setLastAction(action);
            }

            Log.d(TAG, "onStartCommand action: " + action);

            switch (action) {
                case ACTION_PLAY:
                    actionCode = 0; break;
                case ACTION_PAUSE:
                    actionCode = 1; break;
                case ACTION_RESUME:
                    actionCode = 2; break;
                case ACTION_STOP:
                    actionCode = 3; break;
                case ACTION_VOLUME_SET:
                    actionCode = 4; break;
                case ACTION_MUTE:
                    actionCode = 5; break;
                case ACTION_UNMUTE:
                    actionCode = 6; break;
                case ACTION_SKIP_TO_NEXT:
                    actionCode = 7; break;
                case ACTION_SKIP_TO_PREVIOUS:
                    actionCode = 8; break;
                default:
                    actionCode = -1; break;
            }

            switch (actionCode) {
                // PLAY stores the intent's URLs and flags, clears the forced stop and the one-shot
                // error flag, plays the preroll if one was given or else the content, reports the
                // play and restarts the internet monitor.
                case 0:
                    parseIntent(intent);
                    Logger.logV("PlaybackService PLAY action");
                    Logger.logV("PlaybackService playedShow" + PlaybackDataStore.getInstance().getPlayedShow());

                    isForcedStop = false;
                    lostConnectionHasBeenShowed = false;

                    // The preroll here comes only from the PLAY intent, so a missing
                    // PREROLL_URL_KEY leaves prerollUrl null and the content plays directly.
                    boolean hasPreroll = false;
                    if(prerollUrl != null) hasPreroll = true;
                    //If there is a preroll, it is played first
                    if(hasPreroll){
                        play(prerollUrl, prerollUrlType);
                    }else{
                        play(contentStreamUrl, contentStreamType);
                    }

                    stopReconnectTimer = 0;
                    sendOnPlayRequest();

                    Logger.logE("ERROR: onStartCommand with ACTION_PALY doReconnect = " + doReconnect);
                    doReconnect = false;
                    shouldMonitoring = true;
                    startInternetMonitoring();

                    break;
                case 1:
                    pause();
                    Logger.logE("ERROR: onStartCommand with ACTION_PAUSE");
                    shouldMonitoring = false;
                    break;
                // RESUME restarts a preroll in progress from its URL; otherwise
                // sendOnPlayRequest(false) plays the content at once without asking for a new
                // preroll.
                case 2:
                    isForcedStop = false;
                    if (isPlayingPreroll()) {
                        play(prerollUrl, prerollUrlType);
                    } else {
                        sendOnPlayRequest(false);
                    }
                    Logger.logE("ERROR: Start playing in onStartCommand with ACTION_RESUME");

                    doReconnect = false;
                    shouldMonitoring = true;
                    startInternetMonitoring();

                    break;
                // The isStationSwitch extra is kept so stop() can pass it to the session helper's
                // onStop.
                case 3:
                    isStationSwitching = intent.getBooleanExtra("isStationSwitch", false);
                    Logger.logE("ERROR: Came action = ACTION_STOP");
                    stop();
                    break;
                // Zero or negative volumes, including the -1 default for a missing extra, are
                // ignored.
                case 4:
                    float volume = intent.getFloatExtra(VOLUME_KEY, -1);
                    if (volume > 0) {
                        setVolume(volume, true);
                    }
                    break;
                // MUTE is sticky, so focus changes are ignored until UNMUTE; 0.001 is used as the
                // muted level.
                case 5:
                    mute(true, 0.001f);
                    break;
                case 6:
                    unmute();
                    break;
                // Skips pass PLAYBACK_COMPLETE as the state skipTo reports to the session when no
                // lists are available.
                case 7:
                    skipTo(ACTION_SKIP_TO_NEXT, PlayerWrapper.State.PLAYBACK_COMPLETE);
                    break;
                case 8:
                    skipTo(ACTION_SKIP_TO_PREVIOUS, PlayerWrapper.State.PLAYBACK_COMPLETE);
                    break;
            }

        } catch (NullPointerException e){
            Logger.logE("PlaybackService: onStartCommand - null pointer exception");
            e.printStackTrace();
            stopSelf();
        }
		return START_NOT_STICKY;
	}

    /**
     * Stops the sampler so its next tick ends the loop, releases playback, shuts down the executor
     * so pending stop and reconnect tasks are dropped, disconnects the location client and calls
     * the session helper's onDestroy before the base class.
     */
    @Override
    public void onDestroy() {
        Logger.logD("Playback service onDestroy");

		stopVolumeMonitoring();

        Logger.logE("ERROR: Call stop() in onDestroy");
        // A pause for a transient focus loss keeps the player, but a destroyed service releases it.
        isAudioFocusLost = false;
        stop();
        executor.shutdownNow();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        mMediaSessionUtils.onDestroy();

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logD("PlaybackService onUnbind");
        Logger.logE("ERROR: PlaybackService onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Once the location client connects, the last known location is stored through Utils.
     */
    @Override
    public void onConnected(Bundle bundle) {
        setCurrentLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

	/**
	 * Only ACTION_DOWN events are mapped, so the matching ACTION_UP yields the empty action;
	 * HEADSETHOOK maps to PLAY only while paused, and pressing it during playback yields nothing.
	 */
	private String parseMediaIntent(Intent intent) {
		String action = "";

		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		int eventAction = event != null ? event.getAction() : -1;
		Log.d(TAG, "Key event action: " + MediaSessionUtils.actionToString(eventAction));

		if (eventAction == KeyEvent.ACTION_DOWN) {
            int eventCode = event.getKeyCode();
			Log.d(TAG, "Key event code: " + MediaSessionUtils.keyCodeToString(eventCode));

			switch (eventCode) {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    action = ACTION_STOP;
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (isPaused) {
                        action = ACTION_PLAY;
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    action = ACTION_PAUSE;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    action = ACTION_RESUME;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    action = ACTION_SKIP_TO_PREVIOUS;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    action = ACTION_SKIP_TO_NEXT;
                    break;
            }
		}
		return action;
	}

	/**
	 * Builds a location-only client and starts connecting at once; onConnected then reads the
	 * location, and the play request methods reconnect it when it is neither connected nor
	 * connecting.
	 */
	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		mGoogleApiClient.connect();
	}

	public static PlaybackService getInstance() {
		return instance;
	}

	/**
	 * Returns without playing while a forced stop is set unless the current wrapper is the native
	 * one, and ignores a null URL. The wrapper is fetched after currentStreamUrl is updated,
	 * because getWrapperClass checks isPlayingPreroll and so depends on the new URL. Any exception
	 * becomes an ERROR state change, which may schedule a reconnect.
	 */
	public void play(String urlString, StreamingConsts.StreamType streamType) {

        try {
            if (isForcedStop && !(playerWrapper instanceof NativePlayerWrapper)) {
                Logger.logE("ERROR: Exit from play, because still forced stop - " + isForcedStop);
                return;
            }

            isAudioFocusLost = false;
            if (urlString != null) {
                // Read before currentStreamUrl changes, so it tells whether the previous stream
                // was the preroll.
                boolean wasPreroll = isPlayingPreroll();

                currentStreamUrl = urlString;
                currentStreamUrlType = streamType;

                PlayerWrapper playerWrapper = getPlayerWrapper();
                if (playerWrapper != null) {
                    //can be streamer play wrapper
                    if (playerWrapper.getClass() == StreamerPlayerWrapper.class) {
                        StreamerPlayerWrapper pw = (StreamerPlayerWrapper) playerWrapper;
                        pw.setStreamType(streamType);
                    }

                    // A fresh reset and prepareAsync is done for a continuous stream not coming
                    // off the preroll, for a new URL, or when the wrapper is not paused. Only a
                    // paused wrapper holding the same URL, such as an on-demand show resumed after
                    // pause(), is started in place and keeps its position.
                    if ((isContinuous && !wasPreroll)
                            || !urlString.equals(playerWrapper.getDataSource())
                            || playerWrapper.getState() != PlayerWrapper.State.PAUSED) {

                        Logger.logE("ERROR: player will be restarted in PlaybackService.play(). Is it forced = " + isForcedStop);
                        playerWrapper.reset();
                        playerWrapper.setDataSource(urlString);
                        playerWrapper.prepareAsync();
                    } else {
                        Logger.logE("ERROR: player will be start.");
                        playerWrapper.start();
                    }

                    Log.d(TAG, "Play called for [" + playerWrapper + "]");
                    // Focus is requested on every play, and isPaused is cleared so the headset
                    // hook no longer means PLAY.
                    requestAudioFocus();
                    isPaused = false;

                    // For Android AUTO send broadcast for change play state
                    mMediaSessionUtils.onPlay();
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
            onStateChanged(playerWrapper, PlayerWrapper.State.ERROR, null);
        }
	}

    public boolean getIsPaused() {
        return this.isPaused;
    }

    /**
     * Only the streamer wrapper is restricted: it needs an os.arch value containing "arm", so for
     * example "armv7l" passes and "x86_64" fails, while every other class passes.
     */
    private boolean isAllowedProcessorArchitecture(Class clazz){
        if(clazz.equals(StreamerPlayerWrapper.class)) {
            String arch = System.getProperty("os.arch");
            return arch.toLowerCase().contains("arm");
        }else{
            return true;
        }
    }

    /**
     * Switches to another item without a PLAY intent: a null or empty content URL keeps the old
     * one, while the types, preroll and continuity are always replaced. Non-cast wrappers are
     * marked PREPARING before an OnPlayRequest is sent and the content URL is handed to
     * changePlayedUrl on the wrapper.
     */
    public void changePlayedParams(String contentUrl,
                                   StreamingConsts.StreamType contentType,
                                   String prerollUrl,
                                   StreamingConsts.StreamType prerollType,
                                   boolean isContinuous) {
        if (contentUrl != null && contentUrl.length() > 0) {
            this.contentStreamUrl = contentUrl;
            this.currentStreamUrl = contentUrl;
        }
        this.isContinuous = isContinuous;
        this.contentStreamType = contentType;
        this.currentStreamUrlType = contentType;
        this.prerollUrl = prerollUrl;
        this.prerollUrlType = prerollType;

        if(!(getPlayerWrapper() instanceof CastPlayerWrapper)) {
            getPlayerWrapper().setState(PlayerWrapper.State.PREPARING);
        }

        new OnPlayRequest().send();
        getPlayerWrapper().changePlayedUrl(contentUrl);
    }

    /**
     * Refreshes the location when the client is connected, or starts a connection when it is
     * neither connected nor connecting, then sends an OnPlayRequest with no handler set.
     */
    private void sendOnPlayRequest(){
        if (mGoogleApiClient.isConnected()) {
            setCurrentLocation();
        }
        else if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
        
        new OnPlayRequest().send();
    }

    /**
     * Time of the last preroll request, used to space preroll requests at least
     * AdsManager.getAdTimeInterval() apart.
     */
    private long mLastPrerollRequestTime;
    /**
     * A failed preroll request falls back to the content stream; a success plays the returned
     * preroll audio when it has a URL, else the content, so exactly one play() follows either way.
     */
    private ModelRequest.ResponseHandler mOnPlayHandler = new ModelRequest.ResponseHandler() {

        @Override
        public void onFailure(ModelRequest request, Throwable error,
                              String content) {
            play(contentStreamUrl, contentStreamType);
        }

        @Override
        public void onSuccess(ModelRequest request, Model response) {

            preroll = (PrerollModel) response;
            prerollUrl = preroll != null ? preroll.getAudioUrl() : null;
            prerollUrlType = preroll != null ? preroll.getAudioType() : null;
            if (!TextUtils.isEmpty(prerollUrl)) {
                play(prerollUrl, prerollUrlType);
            } else {
                play(contentStreamUrl, contentStreamType);
            }
        }
    };

    /**
     * With requestPreroll true, a preroll is asked for only when more than the ad interval has
     * passed since the last request and playback is not paused, and play is then left to
     * mOnPlayHandler. Otherwise the content plays at once and the request is still sent, with no
     * handler. Example: an interval of 60000 against 20000 elapsed fails the test, so the content
     * plays immediately.
     */
    private void sendOnPlayRequest(boolean requestPreroll){
        if (mGoogleApiClient.isConnected()) {
            setCurrentLocation();
        }
        else if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }

        long now = System.currentTimeMillis();
        long restTime = AdsManager.getAdTimeInterval();

        OnPlayRequest request = new OnPlayRequest();

        if (requestPreroll
                && now - mLastPrerollRequestTime > restTime
                && !isPaused) {
            request.setHandler(mOnPlayHandler);
            mLastPrerollRequestTime = now;
        } else {
            play(contentStreamUrl, contentStreamType);
        }

        request.send();
    }

    /**
     * Sent without a foreground check each time the preroll reaches PREPARED or STARTED.
     */
    private void sendPrerollBroadcast() {
        Intent intent = new Intent(MESSAGE_PLAYBACK_STATE_CHANGED);
        intent.putExtra(IS_PREROLL_KEY, true);
        sendBroadcast(intent);
    }

	/**
	 * A SecurityException, as thrown without location permission, is swallowed and leaves the
	 * stored location unchanged.
	 */
	private void setCurrentLocation() {
		if (mGoogleApiClient.isConnected()) {
			try {
				Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
				Utils.setCurrentLocation(mLastLocation);
			}catch (SecurityException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing unless a player is playing; Wi-Fi is released and the position saved before
	 * isPaused is set and the session told.
	 */
	public void pause() {
		Log.d(TAG, "pause");
		if (isPlaying()) {
			unlockWifi();
			getPlayerWrapper().pause();
			saveLatestPlayedStation();
			isPaused = true;

            // For Android AUTO send broadcast for change play state
            mMediaSessionUtils.onPause();
		}
	}

	/**
	 * No-op without a wrapper. Saves the position, releases Wi-Fi, lets the internet monitor end
	 * at its next tick, then stops plainly or with forcedStop(). While isAudioFocusLost is set,
	 * focus and the wrapper are kept so a later focus gain can replay.
	 */
	public void stop() {
		Log.d(TAG, "stop");
		if (playerWrapper != null) {

			saveLatestPlayedStation();
			isPaused = false;
			unlockWifi();

			Logger.logE("ERROR: player will stop()");
			shouldMonitoring = false;
            if(!isForcedStop) {
                getPlayerWrapper().stop();
                Logger.logE("ERROR: Easy stop.");
            }else{
                getPlayerWrapper().forcedStop();
				Logger.logE("ERROR: Forced stop.");
            }

			if(!isAudioFocusLost) {
				abandonAudioFocus();
				// The player is kept while the audio focus is temporarily lost
				releasePlayerWrapper();
			}

            // For Android AUTO send broadcast for change play state
            mMediaSessionUtils.onStop(isStationSwitching);
		}
	}

    /**
     * Detaches this service as listener before the reset, so later state reports from the old
     * wrapper no longer reach onStateChanged, and stops the volume sampler started along with it.
     */
    private void releasePlayerWrapper() {
        if(playerWrapper != null) {
            playerWrapper.setStateListener(null);
            Logger.logE("ERROR: player will be reset in releasePlayerWrapper()");
            playerWrapper.reset();
            stopVolumeMonitoring();
            playerWrapper = null;
        }
    }

	/**
	 * Wrapper exceptions are printed and reported as not playing.
	 */
	public boolean isPlaying() {
		boolean result = false;

		try{
            if (playerWrapper != null) result = playerWrapper.isPlaying();
        }catch (Exception e){
		    e.printStackTrace();
        }
		return result;
	}

	public void setVolume(float volumeLevel, boolean updateAudioSessionVolume) {
		if (playerWrapper != null)
			playerWrapper.setVolume(volumeLevel, updateAudioSessionVolume);
	}

	/**
	 * 1.0 is the fallback without a player, so mute() with no player saves full volume for the
	 * restore.
	 */
	public float getVolume() {
		float volumeLevel = 1.0f;
		if (playerWrapper != null)
			volumeLevel = playerWrapper.getVolume();
		return volumeLevel;
	}

	/**
	 * Drops the current wrapper when getWrapperClass now wants another kind, except that an
	 * ExoPlayer wrapper is kept when the wanted streamer cannot run on this CPU above Jelly Bean,
	 * since creation would fall back to ExoPlayer there. With avoidCreation false a missing
	 * wrapper is built for the wanted kind and the volume sampler started. The listener is
	 * reattached on every call.
	 */
	private PlayerWrapper getPlayerWrapper(boolean avoidCreation) {
		boolean shouldReinit = (playerWrapper != null) && (playerWrapper.getClass() != getWrapperClass());
		if (shouldReinit) {
			shouldReinit = true;
			if(playerWrapper.getClass() == ExoPlayerWrapper.class &&
                getWrapperClass() == StreamerPlayerWrapper.class &&
                isAllowedProcessorArchitecture(getWrapperClass()) == false
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){

                shouldReinit = false;
			}

			if(shouldReinit) {
				playerWrapper.stop();
				playerWrapper.release();
				playerWrapper = null;
			}

		}
		if (playerWrapper == null && !avoidCreation) {
			Class<?> clazzOfPlayerWrapper = getWrapperClass();
			if (clazzOfPlayerWrapper == CastPlayerWrapper.class) {
				if(!(playerWrapper instanceof CastPlayerWrapper) && isPlaying()) {
				    stop();
                    PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_STOP);
                }

                playerWrapper = new CastPlayerWrapper(this, sessionManager);
                Log.e(TAG, "Will be used Cast player.");
            } else if (!shouldUseExoPlayer) {
				if(getWrapperClass() == NativePlayerWrapper.class) {
					playerWrapper = new NativePlayerWrapper(this);
				} else if(isAllowedProcessorArchitecture(getWrapperClass()) ||
                                            Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
                	playerWrapper = new StreamerPlayerWrapper(this);
                }else{
                    Log.e(TAG, "Could not create StreamerPlayer with non arm processor architecture");
                    playerWrapper = new ExoPlayerWrapper(this);
				}

			} else {
				playerWrapper = new ExoPlayerWrapper(this);
			}
			startVolumeMonitoring();
		}
		if (playerWrapper != null)
			playerWrapper.setStateListener(this);
		return playerWrapper;
	}

	/**
	 * Creates a wrapper when none exists; getPlaybackState uses the avoidCreation form instead, so
	 * a status query never builds a player.
	 */
	private PlayerWrapper getPlayerWrapper() {
		return getPlayerWrapper(false);
	}

	/**
	 * Returns the class getWrapperClass would choose now, without creating a wrapper.
	 */
	public Class getPlaerClass(){
		return getWrapperClass();
	}

	/**
	 * Decided fresh on each call: a connected cast session wins; otherwise, without ExoPlayer, the
	 * streamer serves only continuous non-HLS content that is not the preroll, and the native
	 * player serves the rest. Example: a preroll before a continuous AAC stream gets the native
	 * wrapper, and the content after it gets the streamer.
	 */
	private Class getWrapperClass() {
		CastSession session = null;

        if(sessionManager != null) {
            session = sessionManager.getCurrentCastSession();
        }
        Class<?> clazzOfPlayerWrapper;
        if (session != null && session.isConnected()) {
            clazzOfPlayerWrapper = CastPlayerWrapper.class;
            Log.e(TAG, "Now will be used Cast player for chromecast");
        } else if (!shouldUseExoPlayer) {

            Log.e(TAG, "Now will be used Native or Streamer player");

            //Compatibility with the needs of the preroll
            boolean wasPreroll = isPlayingPreroll();

            boolean useStreamer = isContinuous && contentStreamType != StreamingConsts.StreamType.HLS && !wasPreroll;
            clazzOfPlayerWrapper = useStreamer ?
                    StreamerPlayerWrapper.class : NativePlayerWrapper.class;
        } else {

            Log.e(TAG, "Now will be used Exoplayer");

            clazzOfPlayerWrapper = ExoPlayerWrapper.class;
        }

		return clazzOfPlayerWrapper;
	}

	/**
	 * Created once as a full-mode lock that is not reference counted, so the repeated acquire
	 * calls from state changes need only one release.
	 */
	private void lockWifi() {
		if (wifiLock == null) {
			WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"PlayerServiceLock");
			wifiLock.setReferenceCounted(false);
		}
		wifiLock.acquire();
	}

	private void unlockWifi() {
		if (wifiLock != null)
			wifiLock.release();
	}

	private AudioManager getAudioManager() {
		return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	private void requestAudioFocus() {
		Logger.logI(LOG_TAG + "BJ Audio Focus requested");
		audioDidDuck = false;
		CompatFroyo.requestAudioFocus(getAudioManager());
	}

	private void abandonAudioFocus() {
		Logger.logI(LOG_TAG + "BJ Audio Focus abandoned");
		CompatFroyo.abandonAudioFocus(getAudioManager());
	}

	/**
	 * Ignored when there is no player, in which case focus is abandoned, and while a sticky mute
	 * is active. A duckable loss mutes non-stickily and remembers the volume; a transient loss
	 * marks focus as lost and pauses, so stop() would keep the player; a permanent loss stops and
	 * releases it. On gain a ducked volume is restored and, after a transient loss, the current
	 * stream, which may be the preroll, is played again.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		Logger.logI(LOG_TAG + "BJ Audio Focus changed to ["
					+ audioFocusChangeToString(focusChange) + "]");

		if (playerWrapper == null) {
			abandonAudioFocus();
            Logger.logE(LOG_TAG + "BJ No point in observing audio focus change when there is no player wrapper");
			return;
		}
		if (isMuteSticky) {
            Logger.logE(LOG_TAG + "BJ Ignoring focus change, because AdMarvel audio is playing");
			return;
		}

        Logger.logE("ERROR: CAME FOCUS = " + focusChange);

        switch (focusChange) {
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (playerWrapper.isPlaying()) {
                //for TRANSIENT audio can duck trouble
                mute(false, 0.001f);
				audioDidDuck = true;
                Logger.logE("ERROR: We lost the TRANSIENT audio can duck");
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			if (playerWrapper.isPlaying()) {
				isAudioFocusLost = true;
				pause();
                Logger.logE("ERROR: Lost focus for a short time");
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			if (playerWrapper.isPlaying() && !isMuteSticky) {
				isAudioFocusLost = false;
				stop();
                Logger.logE("ERROR: We lost the audio focus for an unbounded amount of time");
			}
			break;
		case AudioManager.AUDIOFOCUS_GAIN:
			// The ducked volume is restored first, because play() clears audioDidDuck.
			if (audioDidDuck) {
				setVolume(previousAudioVolume, true);
				audioDidDuck = false;
			}

			// Resume playback
			if (isAudioFocusLost && !playerWrapper.isPlaying()) {
				play(currentStreamUrl, currentStreamUrlType);
			}

			break;
		}
	}

	/**
	 * A missing or empty URL keeps the previous content URL, and missing continuity or type extras
	 * keep the current values. Preroll extras are always replaced, so a PLAY without them clears
	 * the preroll. Reconnect counters are reset and any pending reconnect cancelled for the new
	 * request.
	 */
	private void parseIntent(Intent intent) {
        source = intent.getStringExtra(SOURCE_KEY);

        String newUrl = intent.getStringExtra(STREAM_URL_KEY);
		if (newUrl != null && newUrl.length() > 0) {
		    contentStreamUrl = newUrl;
		}
		isContinuous = intent.getBooleanExtra(NOTIFICATION_CONTINUOUS_KEY, isContinuous);
		contentStreamType = StreamingConsts.StreamType.parse(intent.getIntExtra(STREAM_TYPE_KEY, contentStreamType.value));
		autoReconnectAttemptCount = 0;
		hadAnySuccess = false;

		prerollUrl = intent.getStringExtra(PREROLL_URL_KEY);
		prerollUrlType = StreamingConsts.StreamType.parse(intent.getIntExtra(PREROLL_TYPE_KEY, StreamingConsts.StreamType.UNKNOWN.value));

		cancelPendingReconnections();
	}

	/**
	 * Reports INITIAL when there is no instance or no wrapper, and never creates one. An ERROR
	 * with a reconnect still pending is reported as LOADING so the state does not flip to error
	 * between attempts.
	 */
	public PlaybackState getPlaybackState() {
		PlaybackState state = PlaybackState.INITIAL;
		if (instance != null) {
		    PlayerWrapper playerWrapper = getPlayerWrapper(true);
            if (playerWrapper != null) state = PlaybackState.convert(playerWrapper.getState());
            if (state == PlaybackState.ERROR && scheduledReconnect != null
				    && !scheduledReconnect.isDone()) {
				state = PlaybackState.LOADING;
			}
		}
		return state;
	}

	/**
	 * A paused continuous stream is stopped after 30 seconds; a timer already pending is left
	 * alone, so repeated PAUSED reports do not push it back. Any other state, or a pause of
	 * non-continuous content, cancels the timer.
	 */
	private void updateStopTimer(PlayerWrapper.State state) {
		if (state == PlayerWrapper.State.PAUSED && isContinuous) {
			if (scheduledStop == null || scheduledStop.isCancelled() || scheduledStop.isDone()) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						Logger.logD("Stop timer fired");
						// The timer runs on the executor thread, so stop() is posted back to the
						// main looper where the player, the wifi lock and the session live.
						new Handler(getMainLooper()).post(new Runnable() {
							@Override public void run() {
								stop();
								scheduledStop = null;
							}
						});
					}
				};
				Logger.logD("Scheduling stop timer");
				scheduledStop = executor.schedule(task, 30, TimeUnit.SECONDS);
			}
		} else if (scheduledStop != null) {
			Logger.logD("Canceling stop timer");
			try{
            	scheduledStop.cancel(false);
			}catch (NullPointerException e){
				e.printStackTrace();
			}
			scheduledStop = null;
		}
	}

	private void startVolumeMonitoring() {
		sampleVolume = true;
		primaryVolumeUpdater();
	}

	/**
	 * Runs every VOLUME_MONITOR_RATE_MS while sampleVolume holds. Each tick compares the music
	 * stream volume with the previous sample and records the signed change for the played show,
	 * for example 7 to 9 gives +2, then broadcasts the player's own volume only when it changed.
	 */
	private void primaryVolumeUpdater() {
        if (sampleVolume) {
			float volume = getVolume();
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

            // The baseline moves even when no show is played, so one change is never reported on a
            // later tick.
            if(currentVolume - currentAudioStreamVolume != 0 ){
                if(PlaybackDataStore.getInstance().getPlayedShow() != null) {
                    RecordEventRequest request = RecordEventRequest.newVolumeChangedRequest(
                            PlaybackDataStore.getInstance().getPlayedShow(),
                            (currentVolume - currentAudioStreamVolume));
                    request.send();
                }

                currentAudioStreamVolume = currentVolume;
            }

            Logger.logI("Current volume" + currentVolume);
			if (volume != monitoredVolume) notifyVolume(volume);
			monitoredVolume = volume;
			volumeHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				primaryVolumeUpdater();
			}
			}, VOLUME_MONITOR_RATE_MS);
		}
	}

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean checkInternetConnection(){
        ConnectivityManager connectivityManager = (ConnectivityManager)
                this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Ticks once a second while shouldMonitoring holds, and does nothing for the streamer wrapper.
     * Without ExoPlayer, the first offline tick raises doReconnect and shows the connection-lost
     * toast, each offline tick counts toward the limit and pauses a native player for buffering,
     * and the first online tick replays the content. Past the limit with a reconnect pending,
     * playback is stopped and monitoring switched off. The wrapper is told the connection state on
     * every tick.
     */
    private void startInternetMonitoring(){
        // A PLAY or RESUME while a check is pending replaces it, so only one loop ever runs.
        internetHandler.removeCallbacksAndMessages(null);
        boolean streamer = playerWrapper instanceof StreamerPlayerWrapper;
        if(shouldMonitoring && !streamer) {
            if (!shouldUseExoPlayer) {
                //Stopped playing from InternetMonitoring after maximum timeout
                if (stopReconnectTimer >= MAXIMUM_RECONNECT_TIMER && doReconnect == true) {

                    PlaybackServiceHelper.stop(getApplicationContext(),
                            PlaybackDataStore.getInstance().isPlayedShowLive());
                    Logger.logE("ERROR: Stopped playing from InternetMonitoring");
                    doReconnect = false;
                    shouldMonitoring = false;

                    String notifyText = LocaleUtils.getInstance().getString(R.string.connection_error_message);

                    if (playerWrapper instanceof NativePlayerWrapper) {
                        Toast.makeText(this, notifyText, Toast.LENGTH_LONG).show();
                    }
                }
            }

            if (checkInternetConnection()) {
                if (!shouldUseExoPlayer) {
                    if (doReconnect) {
                        // Without a known content URL and type there is nothing to replay, so a
                        // general player error toast is shown instead.
                        if (contentStreamUrl != null & contentStreamType != null) {

                            if (playerWrapper instanceof NativePlayerWrapper) {
                                ((NativePlayerWrapper) getPlayerWrapper()).internetGain();
                            }

                            play(contentStreamUrl, contentStreamType);
                            Logger.logE("ERROR: Returned playing in InternetMonitoring. Internet turned on");
                            stopReconnectTimer = 0;
                        } else {
                            String notifyText = LocaleUtils.getInstance().getString(R.string.player_error_general);
                            Toast.makeText(this, notifyText, Toast.LENGTH_LONG).show();
                        }
                        doReconnect = false;
                    }
                }
                getPlayerWrapper().setInternetLost(false);
            } else {
                //for native player
                if (!shouldUseExoPlayer) {
                    if (stopReconnectTimer < MAXIMUM_RECONNECT_TIMER & !doReconnect) {
                        doReconnect = true;
                        showConnectionLostMessage(this);
                    }
                    // Example: offline from the first tick, doReconnect rises with the count at 0,
                    // the count reaches 30 after 30 ticks, and the limit check at the top of the
                    // next tick stops playback.
                    stopReconnectTimer++;

                    //for native
                    if (getPlayerWrapper() instanceof NativePlayerWrapper) {
                        pause();
                        ((NativePlayerWrapper) getPlayerWrapper()).bufferingOnLooseConnection();
                    }
                }
                getPlayerWrapper().setInternetLost(true);
            }

            internetHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startInternetMonitoring();
                }
            }, 1000);
        }else{
            Logger.logE("Stop Internet Monitoring because used Exoplayer - " +
                    shouldUseExoPlayer + " or monitoring stopped - " +
                    !shouldMonitoring + " It is Streamer player wrapper - " +
                    streamer);
        }
    }

	private void notifyVolume(float volume) {
		Intent intent = new Intent();
		intent.setAction(MESSAGE_PLAYBACK_VOLUME_CHANGED);
		intent.putExtra(VOLUME_KEY, volume);
		sendBroadcast(intent);
	}

	private void stopVolumeMonitoring() {
		sampleVolume = false;
	}

    public void setPosition(int pos){
        if(playerWrapper != null) {
            try {
                playerWrapper.setPosition(pos);
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The getters return -1 when there is no wrapper or the wrapper threw a NullPointerException,
     * and saveLatestPlayedStation uses those values as they are.
     */
    public int getPosition(){
        if(playerWrapper != null) {
            try {
                return playerWrapper.getPosition();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

	public int getDuration(){
		if(playerWrapper != null) {
		    try {
                return playerWrapper.getDuration();
            }catch (NullPointerException e){
		        e.printStackTrace();
            }
		}
		return -1;
    }

	/**
	 * Continuous content reconnects only after an earlier success with fewer than two attempts
	 * made, and then only on Wi-Fi or when cellular reconnects are allowed. Otherwise, with
	 * ExoPlayer, the same two conditions apply but only while there is no internet connection.
	 * Example: two ERRORs each schedule an attempt, bringing the count to 2, and a third ERROR
	 * gives false.
	 */
	private boolean shouldAutoReconnect() {
		boolean exhaustedAllAttempts = autoReconnectAttemptCount >= MAXIMUM_RECONNECT_ATTEMPTS;
        boolean shouldAutoReconnect = false;

		if (isContinuous && !exhaustedAllAttempts && hadAnySuccess) {
			shouldAutoReconnect = Utils.areWeWifi() || PlaybackDataStore.getInstance().shouldAutoReconnectOverCellular();
		} else if (shouldUseExoPlayer) {
			shouldAutoReconnect = !exhaustedAllAttempts && hadAnySuccess &&
					!checkInternetConnection();
		}

		return shouldAutoReconnect;
	}

	/**
	 * Used for the first auto-reconnect error after a PLAY, with PLAYBACK_ERROR_KEY set and the
	 * converted state attached.
	 */
	private void sendErrorMessageBroadcast(PlayerWrapper.State state){
		PlaybackState convertedState = PlaybackState.convert(state);

		Intent intent = new Intent();
		intent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
		intent.putExtra(PLAYBACK_ERROR_KEY, true);
		intent.putExtra(PLAYBACK_STATE_KEY, convertedState);
		PlaybackService.this.sendBroadcast(intent);
	}

	/**
	 * Falls back to the application context when none is given.
	 */
	public static void showConnectionLostMessage(Context context){
		String notifyText = LocaleUtils.getInstance().getString(R.string.connection_lost);
		Toast.makeText(context == null ? SollavoApplication.getAppContext() : context, notifyText, Toast.LENGTH_LONG).show();
	}

	/**
	 * True when an error would not be followed by an auto-reconnect.
	 */
	public boolean getShouldStopFlag() {
		return !shouldAutoReconnect();
	}

	/**
	 * Cancelled without interruption, so an attempt that has already started still posts its play
	 * to the main looper.
	 */
	private void cancelPendingReconnections() {
		if (scheduledReconnect != null) {
			Logger.logW("cancelPendingReconnections: Canceling pending reconnect");
			scheduledReconnect.cancel(false);
			scheduledReconnect = null;
		}
	}

	/**
	 * Each call replaces any pending attempt and adds one to the count, then waits
	 * MIN_RECONNECT_DELAY_INTERVAL times the count before replaying currentStreamUrl on the main
	 * looper. Example: the first attempt waits 3 s and the second 6 s; the count returns to 0 when
	 * the stream reaches PREPARED or STARTED.
	 */
	private void attemptReconnect() {
		cancelPendingReconnections();

		autoReconnectAttemptCount++;

		Runnable task = new Runnable() {
			public void run() {
				Logger.logD("attemptReconnect: Attempting to reconnect, attempt number ["
						+ autoReconnectAttemptCount + "]");
				Handler handler = new Handler(getMainLooper());
				handler.post(new Runnable() {
						@Override public void run() {
                            Logger.logE("ERROR: Will start play from attemptReconnect()");
							play(currentStreamUrl, currentStreamUrlType);
						}
					});
			}
		};

		scheduledReconnect = executor.schedule(task,
				MIN_RECONNECT_DELAY_INTERVAL * autoReconnectAttemptCount,
				TimeUnit.SECONDS);
	}

	/**
	 * Saves the current volume for unmute() and the focus-gain restore before lowering it, without
	 * touching the audio session volume; a sticky mute blocks focus handling until unmute().
	 */
	public void mute(boolean isSticky, float newVolume) {
		previousAudioVolume = getVolume();
		Logger.logD(LOG_TAG + "mute: prev=" + previousAudioVolume + " new=" + newVolume);
		setVolume(newVolume, false);
		isMuteSticky = isSticky;
		Logger.logD(LOG_TAG + "mute: " + (isMuteSticky ? "Sticky" : "Non-Sticky"));
	}

	/**
	 * Restores whatever volume the last mute() saved and lets focus changes be handled again.
	 */
	public void unmute() {
		Logger.logD(LOG_TAG + "unmute: prev=" + previousAudioVolume);
		setVolume(previousAudioVolume, false);
		isMuteSticky = false;
	}

	/**
	 * True when the URL being played is the preroll URL; two nulls give false, and a null on one
	 * side never matches.
	 */
	public boolean isPlayingPreroll() {
		if (prerollUrl == null && currentStreamUrl == null) return false;
		return TextUtils.equals(prerollUrl, currentStreamUrl);
	}

	/**
	 * Only the four listed focus codes are accepted; any other code throws RuntimeException.
	 */
	private static String audioFocusChangeToString(int focusChange) {
		String audioFocusChange;
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			audioFocusChange = "AUDIOFOCUS_GAIN";
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			audioFocusChange = "AUDIOFOCUS_LOSS";
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			audioFocusChange = "AUDIOFOCUS_LOSS_TRANSIENT";
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			audioFocusChange = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
			break;
		default:
			throw new RuntimeException();
		}
		return audioFocusChange;
	}

	/**
	 * An ERROR that qualifies for auto-reconnect sends at most one error broadcast per PLAY,
	 * re-enters as PREPARING so listeners see loading, and schedules an attempt. A REDIRECT sends
	 * an error-flagged broadcast, saves the played show as finished with its position and sends an
	 * OnEndRequest. Every other state goes through preroll sequencing, Wi-Fi locking, position
	 * restore, the stop timer, a state broadcast and the session update.
	 */
	@Override
	public void onStateChanged(PlayerWrapper playerWrapper, PlayerWrapper.State state, String extra) {
        Logger.logE("ERROR: PlaybackService.onStateChanged() Came state is: " + state);
		if (state == PlayerWrapper.State.ERROR && shouldAutoReconnect()) {
			//Send error broadcast only one time.
			if(!lostConnectionHasBeenShowed && shouldSendBroadcast()) {
				sendErrorMessageBroadcast(state);
				lostConnectionHasBeenShowed = true;
			}

			// Inform other components that we are preparing before reconnect
			onStateChanged(playerWrapper, PlayerWrapper.State.PREPARING, null);

			attemptReconnect();
		}
		else if (state == PlayerWrapper.State.REDIRECT) {
			PlaybackState convertedState = PlaybackState.convert(state);

			Intent intent = new Intent();
			intent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
			intent.putExtra(PLAYBACK_ERROR_KEY, true);
			intent.putExtra(PLAYBACK_STATE_KEY, convertedState);
			if (shouldSendBroadcast()) PlaybackService.this.sendBroadcast(intent);

			//Save info
			int position = getPosition();
			setLatestPlayedShow(position, PlaybackDataStore.getInstance().getPlayedShow(), System.currentTimeMillis(), true);

			new OnEndRequest(extra, false).send();
		}
		else {
			Log.d(TAG, "onStateChanged: " + state);
            Logger.logE("ERROR: onStateChanged: newState = " + state);
			// Terminal states. While the preroll is the current stream, its completion or error
			// moves on to the content through a play posted to the main looper, and other terminal
			// preroll states are passed over. For content, Wi-Fi is released and ERROR, STOPPED
			// and PAUSED send an OnEndRequest whose flag says whether playback ended in error.
			if (EnumSet.of(PlayerWrapper.State.ERROR,
					PlayerWrapper.State.IDLE,
					PlayerWrapper.State.PLAYBACK_COMPLETE,
					PlayerWrapper.State.STOPPED,
					PlayerWrapper.State.PAUSED).contains(state)) {

				if (isPlayingPreroll()) {
					if ((state == PlayerWrapper.State.PLAYBACK_COMPLETE
								|| state == PlayerWrapper.State.ERROR)) {

						onStateChanged(playerWrapper, PlayerWrapper.State.PREPARING, null);
						Handler handler = new Handler(getMainLooper());
						handler.post(new Runnable() {
								@Override public void run() {
                                    Logger.logE("ERROR: PlaybackService: onStateChanged. Handler body = play(contentStreamUrl, contentStreamType); ");
									play(contentStreamUrl, contentStreamType);
								}
							});
					}
				}
				else {
					unlockWifi();

					if (EnumSet.of(PlayerWrapper.State.ERROR,
								   PlayerWrapper.State.STOPPED,
								   PlayerWrapper.State.PAUSED).contains(state)) {
						setCurrentLocation();
						new OnEndRequest(extra, state == PlayerWrapper.State.ERROR).send();
					}
				}
			}
			else {
				// Any non-terminal state, for example PREPARING or STARTED, holds the Wi-Fi lock.
				lockWifi();
			}

			// Playback is up: attempts reset, a stored position ahead of the current one is seeked
			// to for content, pending reconnects are cancelled, and hadAnySuccess is set only for
			// the content URL, so a preroll alone never enables reconnect.
			if (EnumSet.of(PlayerWrapper.State.PREPARED,
					PlayerWrapper.State.STARTED).contains(state)) {

				autoReconnectAttemptCount = 0;
				boolean wasPreroll = isPlayingPreroll();
				int pos;
				if (!wasPreroll) {
					pos = getStoredPosition();
					if (getPosition() < pos) {
						setPosition(pos);
					}
				}
				cancelPendingReconnections();

				if (currentStreamUrl != null && currentStreamUrl.equals(contentStreamUrl)) {
					hadAnySuccess = true;
				}
				if (wasPreroll) {
					sendPrerollBroadcast();
				}

                PlaybackService.setShouldReload(true);
			}
			updateStopTimer(state);
			PlaybackState convertedState = PlaybackState.convert(state);

			Intent intent = new Intent();
            intent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            intent.putExtra(PLAYBACK_STATE_KEY, convertedState);
			intent.putExtra(PLAYBACK_ERROR_KEY, false);
            intent.putExtra(PLAYBACK_STATE_EXTRA_KEY, extra);
            Logger.logE("ERROR: PlaybackService.onStateChanged() Will send broadcast with state: " + state);

			if (shouldSendBroadcast()) PlaybackService.this.sendBroadcast(intent);
            // A finished content item goes to skipTo for the next one instead of a direct session
            // update; every other state, including a finished preroll, is passed to the session
            // helper.
            if(state == PlayerWrapper.State.PLAYBACK_COMPLETE && !isPlayingPreroll()) {
                skipTo(ACTION_SKIP_TO_NEXT, state);
            }else {
                mMediaSessionUtils.onStateChanged(state);
            }
        }
	}

    /**
     * Finds the neighbour of the played show by stream URL, in the show list or the post list
     * according to the switch-by-shows setting. A PREVIOUS past 10000 of position just seeks to 0.
     * A played show that is not found gives index -1, so NEXT takes the first entry and PREVIOUS
     * finds nothing. The chosen show plays as non-continuous HLS through changePlayedParams. With
     * neither list available the session just gets the given state.
     */
    private void skipTo(String movingDirection, PlayerWrapper.State state) {
        PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, source, false);
        ShowsModel showsModel = SollavoDataStore.getInstance().getShows(false, source);
        PostModel postModel = null;
        ShowModel nextShow = null;

        // "Previous" after more than 10 seconds of playback restarts the current show
        boolean isPlayedPosition = false;
        if(movingDirection.equals(ACTION_SKIP_TO_PREVIOUS) && getPosition() > 10000){
            isPlayedPosition = true;
        }

        if(showsModel != null || postsModel != null) {
            if (PreferenceSettings.getInstance().getSwitchByShows()) {
                if (showsModel != null) {
                    ArrayList<ShowModel> allShows = new ArrayList<>(showsModel.getAllShows());
                    // Reversed, so NEXT moves toward entries that come earlier in the shows
                    // model's own order.
                    Collections.reverse(allShows);

                    ShowModel currentShowFromStation =  PlaybackDataStore.getInstance().getPlayedShow();

                    if (!isPlayedPosition) {
                        int currentShowIndex = -1;
                        ShowModel showFromList = null;
                        for(int index = 0; index < allShows.size(); index++){
                            showFromList = allShows.get(index);
                            if( showFromList != null && currentShowFromStation != null &&
                                    showFromList.getStreamUrl() != null && currentShowFromStation.getStreamUrl() != null &&
                                    showFromList.getStreamUrl().equals(currentShowFromStation.getStreamUrl())){
                                currentShowIndex = index;
                                break;
                            }
                        }

                        //Index of the current show is found
                        if (movingDirection.equals(ACTION_SKIP_TO_NEXT)) {
                            //Use next
                            if (currentShowIndex + 1 < allShows.size()) {
                                nextShow = allShows.get(currentShowIndex + 1);
                                Logger.logE("INFOLOG: Selected next show from listen again " + nextShow.getName());
                            }
                        } else {
                            //Use previous
                            if (currentShowIndex - 1 >= 0) {
                                nextShow = allShows.get(currentShowIndex - 1);
                            }
                        }
                    } else {
                        setPosition(0);
                    }
                }

            } else {
                if (postsModel != null) {
                    ArrayList<PostModel> allPosts = postsModel.getPosts();

                    ShowModel currentShowFromStation =  PlaybackDataStore.getInstance().getPlayedShow();

                    if (!isPlayedPosition) {
                        int currentShowIndex = -1;
                        ShowModel showFromList = null;
                        for(int index = 0; index < allPosts.size(); index++){
                            showFromList = allPosts.get(index).getShow();
                            if( showFromList != null && currentShowFromStation != null &&
                                    showFromList.getStreamUrl() != null && currentShowFromStation.getStreamUrl() != null &&
                                    showFromList.getStreamUrl().equals(currentShowFromStation.getStreamUrl())){
                                currentShowIndex = index;
                                break;
                            }
                        }

                        //Index of the current show is found
                        if (movingDirection.equals(ACTION_SKIP_TO_NEXT)) {
                            //Use next
                            if (currentShowIndex + 1 < allPosts.size()) {
                                postModel = allPosts.get(currentShowIndex + 1);
                                nextShow = postModel.getShow();
                                Logger.logE("INFOLOG: Selected next show from on demand " + nextShow.getName());
                            }
                        } else {
                            //Use previous
                            if (currentShowIndex - 1 >= 0) {
                                postModel = allPosts.get(currentShowIndex - 1);
                                nextShow = postModel.getShow();
                            }
                        }
                    } else {
                        setPosition(0);
                    }
                }
            }

            // Example: with three posts and the played show at index 2, NEXT tests 3 against size
            // 3, finds nothing and leaves playback unchanged.
            if (nextShow != null) {
                boolean isContnious = false;
                StreamingConsts.StreamType streamType = StreamingConsts.StreamType.HLS;

                // Saved before setPlayedShow so the position is stored for the show that was
                // playing.
                saveLatestPlayedStation();

                PlaybackDataStore.getInstance().setPlayedShow(nextShow);

                if (postModel != null) {
                    PreferenceSettings.getInstance().writePostToRecentList(postModel);
                }

                changePlayedParams(
                        nextShow.getStreamUrl(),
                        streamType,
                        nextShow.getPrerollUrl(),
                        nextShow.getPrerollUrlType(),
                        isContnious);
            }
        }else{
            mMediaSessionUtils.onStateChanged(state);
        }
    }

    /**
     * State broadcasts go out only when an activity of this package is on top of the running task.
     */
    private boolean shouldSendBroadcast(){
		return isAppForeground(PlaybackService.this);
	}

	private boolean isAppForeground(Context mContext) {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Asked for at most one task, so the loop looks at the top task only.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && !tasks.isEmpty()) {
			for (int i = 0; i < tasks.size(); i++) {
				ComponentName topActivity = tasks.get(i).topActivity;
				if (topActivity.getPackageName().equals(mContext.getPackageName())) {
					return true;
				}
			}
		}
		return false;
	}

    public static void setShouldReload(boolean shouldReload) {
        PlaybackService.shouldReload = shouldReload;
    }

    /**
     * Any exception, such as client features not loaded yet, counts as not on-demand-only.
     */
    private boolean isOndemandOnly() {
        boolean result = false;

        try{
            result = SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();
        }catch (Exception e){
            //To check for break on startUp.
        }
        return result;
    }

	/**
	 * In on-demand-only mode the last played show's position is used when its URL matches the
	 * current stream or no stream is set; otherwise the stored per-URL position of the played show
	 * is used, except for live endless shows, which get 0. 0 is the result in every other case.
	 */
	public int getStoredPosition() {
		int position = 0;

        if (isOndemandOnly()) {
            PodcastOnlyModel lastPlayedShow = PreferenceSettings.getInstance().getLastPlayedShow();
            if (lastPlayedShow != null &&
                    (lastPlayedShow.getPlayedShow().getStreamUrl().equals(currentStreamUrl)
                            || TextUtils.isEmpty(currentStreamUrl))) {
                position = lastPlayedShow.getPlayedPosition();
            }
        } else {
            ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
            if (playedShow != null && !(playedShow.isLive() && playedShow.isEndless())) {
                position = PreferenceSettings.getInstance().getShowPosition(playedShow.getStreamUrl());
            }
        }

		return position;
	}

    /**
     * In on-demand-only mode the played show is saved as last played while shouldReload holds.
     * Otherwise only non-continuous content with a URL is touched: unfinished, its position and
     * duration are saved; finished, its position is removed and it is marked finished. Finished
     * means duration minus position below 10, so position 300 and duration 305 give 5 and count as
     * finished; with no player both are -1, which counts as finished but is skipped because
     * neither value is non-negative.
     */
    public void saveLatestPlayedStation(){
        int position = getPosition();
        int duration = getDuration();

		boolean shouldRemovePosition = (position >= 0 || duration >= 0 || isContinuous);
		boolean isFinished = (duration - position) < 10;

        if(isOndemandOnly()) {
            if (PlaybackService.shouldReload) {
                setLatestPlayedShow(position, PlaybackDataStore.getInstance().getPlayedShow(),
                        System.currentTimeMillis(), isFinished);
            }
        } else {
			if (!TextUtils.isEmpty(currentStreamUrl) && !isContinuous) {
				if (!isFinished) {
					PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, duration);
				} else if(shouldRemovePosition) {
					PreferenceSettings.getInstance().removeShowPosition(currentStreamUrl);
					PreferenceSettings.getInstance().setShowFinished(currentStreamUrl, true);
				}
			}
		}
    }

    /**
     * Keeps the played position only when the last saved show has the same stream URL; a different
     * show, or none saved, is stored at position 0. JSON failures are printed and the save is
     * dropped.
     */
    public void setLatestPlayedShow(int playedPosition, ShowModel model, long lastVisitTime, boolean isFinished){
		if (model != null) {
			try {
				PodcastOnlyModel lastPlayedShow = PreferenceSettings.getInstance().getLastPlayedShow();
				PodcastOnlyModel saveModel = lastPlayedShow != null ?
						lastPlayedShow.getPlayedShow().getStreamUrl().equals(model.getStreamUrl()) ?
								new PodcastOnlyModel(playedPosition, model, lastVisitTime, isFinished) :
								new PodcastOnlyModel(0, model, lastVisitTime, isFinished) :
						new PodcastOnlyModel(0, model, lastVisitTime, isFinished);
				PreferenceSettings.getInstance().saveShow(saveModel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }

    /**
     * Callers that pass the validator, car packages included, all receive the same root id with no
     * extras.
     */
    @Override
    @Nullable
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
                                            @Nullable Bundle rootHints) {
	    BrowserRoot browserRoot = null;
        Log.d(TAG, "OnGetRoot: clientPackageName=" + clientPackageName + "; clientUid=" + clientUid + " ; rootHints=" + rootHints);
        // To ensure you are not allowing any arbitrary app to browse your app's contents, you
        // need to check the origin:
        if (!mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // If the request comes from an untrusted package, return null. No further calls will
            // be made to other media browsing methods.
            Log.w(TAG, "OnGetRoot: IGNORING request from untrusted package " + clientPackageName);
        } else {
            if (CarHelper.isValidCarPackage(clientPackageName)) {
                // Optional: if your app needs to adapt ads, music library or anything else that
                // needs to run differently when connected to the car, this is where you should handle
                // it.
            }

	        browserRoot = new BrowserRoot(MEDIA_ID_ROOT, null);
        }
        return browserRoot;
    }

    /**
     * Sends the items for the given id, then on the first load only asks the session helper to
     * publish metadata and a PAUSED state and marks that as done.
     */
    @Override
    public void onLoadChildren(@NonNull String parentMediaId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "OnLoadChildren: parentMediaId=" + parentMediaId);
        List<MediaBrowserCompat.MediaItem> mediaItems = getMediaItemsById(parentMediaId);

        if (mediaItems != null) {
            result.sendResult(mediaItems);
        }

	    if(!mMediaSessionUtils.menegedMetadata) {
		    playLastLoadedStation();
	    }
    }

    private void playLastLoadedStation() {
        mMediaSessionUtils.callManageMetadata();
        mMediaSessionUtils.onStateChanged(PlayerWrapper.State.PAUSED);
        mMediaSessionUtils.menegedMetadata = true;
    }

    /**
     * The root id yields every station with its own logo, or the default station logo when its
     * resource id is not positive; any other non-empty id is passed to
     * getPlayableMediaItemsByGenre, and an empty id yields an empty list.
     */
    private List<MediaBrowserCompat.MediaItem> getMediaItemsById(String parentMediaId) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        if(MEDIA_ID_ROOT.equalsIgnoreCase(parentMediaId)) {
            StationInfo[] stations = SollavoDataStore.getInstance().getStationsInfo();

            for (StationInfo station : stations) {
                String genre = station.getName();
                String stationId= station.getId();
                int logo;

                if(station.getLogoResourceId() > 0)
                    logo = station.getLogoResourceId();
                else
                    logo = R.drawable.logo_station;

                MediaBrowserCompat.MediaItem item = generateBrowseableMediaItemByGenre(genre, logo, stationId);
                mediaItems.add(item);
            }
        } else if(TextUtils.isEmpty(parentMediaId) == false) {
                mediaItems = getPlayableMediaItemsByGenre(parentMediaId);
        }

        return mediaItems;
    }

    /**
     * Builds an android.resource URI from the drawable's package, type and entry names so clients
     * can load the icon by URI, and flags the item as playable with the station id as its media
     * id.
     */
    private MediaBrowserCompat.MediaItem generateBrowseableMediaItemByGenre(String genre, int logo, String mediaId) {
        Resources resources = getResources();

        Uri drawableUri = Uri.parse("android.resource://" + resources.getResourcePackageName(logo)
                        + '/' + resources.getResourceTypeName(logo)
                        + '/' + resources.getResourceEntryName(logo));

        MediaDescriptionCompat.Builder mediaDescriptionBuilder =
                new MediaDescriptionCompat.Builder().setMediaId(mediaId)
                        .setTitle(genre)
                        .setIconUri(drawableUri);

        return new MediaBrowserCompat.MediaItem(mediaDescriptionBuilder.build(),
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Returns null for an empty id and otherwise a new empty list.
     */
    private List<MediaBrowserCompat.MediaItem> getPlayableMediaItemsByGenre(String genre){
        if(TextUtils.isEmpty(genre)) return null;
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        return mediaItems;
    }

}
