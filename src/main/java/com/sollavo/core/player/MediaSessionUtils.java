/*
 * Connects a playback service to a compat media session and to the foreground media notification.
 * The constructor builds the session with a media-button receiver and the MediaCallback transport
 * handler, and registers for station-switch events. The service then drives the session through
 * onPlay, onPause, onStop, onStateChanged and onDestroy. Each state change publishes a
 * PlaybackStateCompat whose allowed actions depend on live versus recorded content and on the
 * station count, and may then call handleNotification. That method builds metadata on a background
 * thread from the played show, the listener-fed show and the current song, attaches artwork, and
 * then builds the notification from whatever metadata the session holds.
 */
package com.sollavo.core.player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat.Action;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.auto.StationSwitcher;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.ImageUtils;
import com.nobexinc.v2.rc.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * One instance serves one playback service. It listens for show and playing-songs models from the
 * data store and for station-switch results, and it keeps the session, notification builder and
 * style for reuse across every publish.
 */
public class MediaSessionUtils implements DataStore.ModelsListener, StationSwitcher.StationSwitchListener {

    private final static String TAG = "MediaSessionUtils";

    /**
     * The same id is passed to every startForeground call, so each publish replaces the previous
     * notification instead of adding a second one.
     */
    private final static int NOTIFICATION_ID = 9;

    /**
     * Set to null in onDestroy; most methods check it and fall back to the application context.
     */
    private PlaybackService mPlaybackService;
    /**
     * Created in the constructor and released in onDestroy. publishNotification builds a plain
     * session, with no media-button receiver, if this is null.
     */
    private MediaSessionCompat mMediaSession;

    /**
     * Latest show delivered by the CURRENT_SHOW_NOTIFICATION listener. manageMetadata displays it
     * instead of the played show only while the played show is live.
     */
    private ShowModel mCurrentShow;
    /**
     * Latest song from the playing-songs listener, or filled from the data store by manageMetadata
     * when empty. It is shown only together with a true mIsSongLive and a live show.
     */
    private SongModel mCurrentSong;

    /**
     * Updated together with mCurrentSong from the same PlayingSongsModel. It is cleared in onPlay
     * when the played show is not live.
     */
    private boolean mIsSongLive;
    /**
     * Gates publishNotification. onStop sets it; onPlay and any non-STOPPED state change clear it.
     */
    private boolean mIsStopped;
    /**
     * Set through setAndroidAutoPlay. It changes how MediaCallback.onPlay starts playback, and it
     * enables the skip actions when the station count is not one.
     */
    private boolean isAndroidAutoPlay;
    /**
     * Used for relative station skips and for playing a station by id; this instance is also its
     * success listener.
     */
    private StationSwitcher switcher;


    /**
     * Reused across publishes, so publishNotification clears its action list before adding new
     * buttons. onDestroy drops it so the next build starts fresh.
     */
    NotificationCompat.Builder builder = null;
    /**
     * Created once by generateNewStyle and then only has its cancel-button visibility and compact
     * actions changed.
     */
    NotificationCompat.MediaStyle style = null;

    public boolean menegedMetadata = false;
    
    /**
     * Both the ComponentName and the pending broadcast target MediaButtonReceiver. Headset and
     * notification keys therefore arrive as ACTION_MEDIA_BUTTON broadcasts, which
     * onServiceHandleIntent can hand back to this session.
     */
    public MediaSessionUtils(PlaybackService service) {

        mPlaybackService = service;
        ComponentName mediaButtonComp = new ComponentName(mPlaybackService, MediaButtonReceiver.class);
        mMediaSession = new MediaSessionCompat(mPlaybackService, "MediaSessionUtils", mediaButtonComp, null);
        isAndroidAutoPlay = false;

        // Without these flags, platform versions that still honour them do not route media-button
        // and transport-control events to MediaCallback.
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(new MediaCallback());

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(mPlaybackService, MediaButtonReceiver.class);
        // Request code 0 with an unchanged intent yields the same PendingIntent on every
        // construction.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(mPlaybackService, 0, mediaButtonIntent, 0);
        mMediaSession.setMediaButtonReceiver(mediaPendingIntent);

        // After a successful switch, the switcher calls onStationSwitchedSuccess, which shows
        // buffering metadata, starts live playback and republishes.
        switcher = StationSwitcher.getInstance(this);
        switcher.setOnStationSwitchedListener(this);
    }

    /**
     * Sets the pending intent that launches the UI for this media session.
     */
    public void setPendingIntent(final PendingIntent pi) {

        mMediaSession.setSessionActivity(pi);
    }

    /**
     * The bundle becomes the session extras, which any connected controller can read.
     */
    public void setParams(final Bundle params) {
        mMediaSession.setExtras(params);
    }

    /**
     * Returns the session token; a controller built from it sends its commands to MediaCallback.
     */
    public MediaSessionCompat.Token useForAndroidAuto() {
        return mMediaSession.getSessionToken();
    }

    public MediaSessionCompat getmMediaSession() {
        return mMediaSession;
    }

    /**
     * Tells session about user intent from incoming intent. The intent may
     * include the hard-key events from the notification and from
     * bluetooth/headset so that the service can forward it to the media
     * session.
     */
    public void onServiceHandleIntent(final Intent intent) {

        // The compat helper takes the KeyEvent out of an ACTION_MEDIA_BUTTON intent and dispatches
        // it through the session controller, so it ends in MediaCallback. Intents of other actions
        // are ignored.
        MediaButtonReceiver.handleIntent(mMediaSession, intent);
    }

    public void setAndroidAutoPlay(boolean isFromAuto) {

        isAndroidAutoPlay = isFromAuto;
    }

    public boolean getAndroidAutoPlay() {

        return isAndroidAutoPlay;
    }

    /**
     * Activates the session. Only for a live played show does it subscribe to current-show and
     * playing-songs updates, so that the notification follows the broadcast. For a recorded or
     * absent show it clears the song flag, so manageMetadata shows show data rather than a stale
     * song.
     */
    public void onPlay() {

        Log.d(TAG, "onPlay");
        Log.e(TAG, "mIsStopped = false");
        mIsStopped = false;
        try {
            mMediaSession.setActive(true);
            final ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
            if (show != null && show.isLive()) {
                SollavoDataStore.getInstance().registerListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION,
                        SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
            } else {
                mIsSongLive = false;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deactivates the session and unsubscribes, but keeps the cached show and song and leaves
     * mIsStopped unchanged. A resumed publish therefore still shows the last data.
     */
    public void onPause() {


        Log.d(TAG, "onPause");
        try {
            mMediaSession.setActive(false);
            SollavoDataStore.getInstance().unregisterListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION,
                    SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When clearCurrentShow is true, the cached show and song are dropped and the next
     * manageMetadata falls back to the data stores. onStateChanged passes false and keeps them.
     */
    public void onStop(boolean clearCurrentShow) {

        Log.d(TAG, "onStop");
        Log.e(TAG, "mIsStopped = true");
        mIsStopped = true;

        try {

            if (clearCurrentShow) {
                mCurrentShow = null;
                mCurrentSong = null;
            }
            // Removes the service from the foreground and, with true, removes the notification as
            // well.
            mPlaybackService.stopForeground(true);
            mMediaSession.setActive(false);

            // Empties the image pipeline caches, so any artwork requested later must be fetched or
            // decoded again.
            Fresco.getImagePipeline().clearCaches();
            SollavoDataStore.getInstance().unregisterListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION,
                    SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the session and drops the builder and the model references. With mPlaybackService
     * null, later calls that check it use the application context instead.
     */
    public void onDestroy() {

        Log.d(TAG, "onDestroy");

        try {
            mMediaSession.release();
            builder = null;
        } catch (IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        mPlaybackService = null;
        mCurrentSong = null;
        mCurrentShow = null;

    }

    /**
     * Always publishes the notification after updating the playback state.
     */
    public void onStateChanged(PlayerWrapper.State state) {

        onStateChanged(state, true);
    }

    /**
     * Maps a player state to a session state, an action mask, the current position and a speed of
     * 1. Example: STARTED with a recorded show, isAndroidAutoPlay set and three stations gives
     * PLAY_FROM_SEARCH, PLAY_FROM_MEDIA_ID, SKIP_TO_NEXT, SKIP_TO_PREVIOUS and PAUSE. A live show
     * gives the two PLAY_FROM actions and STOP, with no skips.
     */
    public void onStateChanged(PlayerWrapper.State state, boolean setMediaSessionInfo) {

        Log.d(TAG, "onStateChanged: " + state);

        // A null state is treated as STOPPED, so it ends in onStop(false) and no notification is
        // published.
        if (state == null) {
            state = PlayerWrapper.State.STOPPED;
        }

        long position = 0;
        if (mPlaybackService != null) {
            // Negative positions are clamped to 0, and the position stays 0 once the service is
            // gone.
            position = Math.max(mPlaybackService.getPosition(), 0);
        }

        int playState = PlaybackStateCompat.STATE_NONE;
        // Stays 0 for buffering, stopped, error and unknown states, so controllers are offered no
        // actions in those states.
        long playbackActions = 0;
        switch (state) {
            case PREPARING:
                playState = PlaybackStateCompat.STATE_BUFFERING;
                break;

            case STARTED:
                playState = PlaybackStateCompat.STATE_PLAYING;

                // Live streams get STOP in place of PAUSE and never get the skip actions.
                boolean playedIsLive = PlaybackDataStore.getInstance().isPlayedShowLive();
                if (!playedIsLive) {
                    // Skips are added only with isAndroidAutoPlay set and a station count other
                    // than exactly one.
                    if (getAndroidAutoPlay() && SollavoDataStore.getInstance().getStationsInfo().length != 1) {
                        playbackActions = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_PAUSE;
                    } else {
                        playbackActions = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                                PlaybackStateCompat.ACTION_PAUSE;
                    }
                } else {
                    playbackActions = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                            PlaybackStateCompat.ACTION_STOP;
                }
                break;

            case PAUSED:
                playState = PlaybackStateCompat.STATE_PAUSED;
                // Paused content offers PLAY in place of PAUSE and uses the same skip rule. No
                // live check is made here.
                if (getAndroidAutoPlay() && SollavoDataStore.getInstance().getStationsInfo().length != 1) {
                    playbackActions = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                            PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                } else {
                    playbackActions = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                            PlaybackStateCompat.ACTION_PLAY;
                }
                break;

            case STOPPED:
                playState = PlaybackStateCompat.STATE_STOPPED;
                break;

            case ERROR:
                playState = PlaybackStateCompat.STATE_ERROR;
                break;
            default:
                playState = PlaybackStateCompat.STATE_NONE;
        }
        // Speed 1 lets controllers advance the reported position in real time from this snapshot.
        mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(playState, position, 1).setActions(playbackActions)
                .build());

        // STOPPED goes through onStop(false), which keeps the cached models, and it skips
        // handleNotification even when setMediaSessionInfo is true.
        if (playState == PlaybackStateCompat.STATE_STOPPED) {
            onStop(false);
        } else {

            // Every other state clears the stop flag, so the next publishNotification is not
            // suppressed.
            if (mIsStopped) {
                mIsStopped = false;
            }

            // toggleMediaPlaybackState passes false, so MediaCallback decides on its own when to
            // publish.
            if (setMediaSessionInfo) {
                handleNotification();
            }
        }
    }

    /**
     * The model type alone decides what is stored, and notificationName is not read. A null model
     * leaves both caches unchanged but still triggers a publish.
     */
    @Override
    public void onModelFetched(String notificationName, Object fetchedModel) {

        if (fetchedModel != null) {

            if (fetchedModel instanceof ShowModel) {

                mCurrentShow = (ShowModel) fetchedModel;

            } else if (fetchedModel instanceof PlayingSongsModel) {

                // The song and its live flag are taken from the same model, so they stay
                // consistent.
                mCurrentSong = ((PlayingSongsModel) fetchedModel).getCurrentSong();
                mIsSongLive = ((PlayingSongsModel) fetchedModel).getIsLive();
            }
        }

        // The notification is refreshed on every fetch, changed or not.
        boolean isCurrentModelChanged = true;
        if (isCurrentModelChanged) {
            handleNotification();
        } else {
            Log.e(TAG, "Show and song were not changed.");
        }
    }

    /**
     * On a failed fetch, the cached models and the current notification are left unchanged.
     */
    @Override
    public void onModelFetchFailed(String notificationName, Throwable throwable) {

        // do nothing
    }

    /**
     * Fills the song cache if empty, chooses the show to display, picks the texts, adds a duration
     * for recorded content, and then attaches artwork. Artwork comes first from the image
     * pipeline's ready result, then from a blocking download, then from the station logo. It is
     * synchronized on this instance together with publishNotification, so a publish never reads
     * half-written state from another thread's update.
     */
    private synchronized boolean manageMetadata() {

        boolean updated = false;

        final StationInfo stationInfo = SollavoDataStore.getInstance().getCurrentStationInfo();
        final ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
        final PlayingSongsModel playingSongs = SollavoDataStore.getInstance().getPlayingSongs();

        // Only an empty cache is filled, so a song delivered by onModelFetched is never replaced
        // with the data-store copy here.
        if (mCurrentSong == null && playingSongs != null && playingSongs.getCurrentSong() != null) {
            mCurrentSong = playingSongs.getCurrentSong();
            mIsSongLive = playingSongs.getIsLive();
        }

        final ShowModel showToDisplay;
        // The listener-fed show wins only when it exists and the played show is live. For example,
        // a live played show plus a cached mCurrentShow displays mCurrentShow; a recorded played
        // show is always displayed itself.
        if (mCurrentShow != null && playedShow != null && playedShow.isLive()) {
            showToDisplay = mCurrentShow;
        } else {
            showToDisplay = playedShow;
        }

        if (showToDisplay != null) {
            final String nameTxt = showToDisplay.getName();

            String metaDataDescription = null;

            // Only the BUFFERING state sets a description: the localized buffering text, or an
            // empty string when no service is available. Other states leave it null.
            if (mMediaSession.getController().getPlaybackState() != null) {
                int state = mMediaSession.getController().getPlaybackState().getState();
                switch (state) {
                    case PlaybackStateCompat.STATE_BUFFERING:
                        metaDataDescription = (mPlaybackService != null) ? LocaleUtils.getInstance().getString(this.mPlaybackService, R.string.buffering) : "";
                        break;
                    default:
                }
            }

            SongModel songToDisplay = null;

            final String imageUrl;
            final String descriptionTxt;
            // Song data replaces the show's subtitle and image only when the show is live, a song
            // is cached and the song is flagged live. Otherwise the show's description and image
            // are used.
            if (showToDisplay.isLive() && mCurrentSong != null && mIsSongLive) {
                songToDisplay = mCurrentSong;
                descriptionTxt = songToDisplay.getTitle();
                // A buffering text already set is kept; otherwise the song's artist is used. While
                // buffering a live song, the subtitle is the song title and the description is the
                // buffering text.
                metaDataDescription = (metaDataDescription == null) ? (mCurrentSong != null) ? mCurrentSong.getArtist() : "" : metaDataDescription;
                imageUrl = songToDisplay.getImageUrl();
            } else {
                descriptionTxt = showToDisplay.getDescription();
                imageUrl = showToDisplay.getImageUrl();
            }

            MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder()
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, nameTxt)
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, descriptionTxt);

            // A null description omits the key entirely rather than storing an empty value.
            if (metaDataDescription != null) {
                metaDataBuilder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, metaDataDescription);
            }


            // Live shows never carry a duration. Recorded ones carry it only when the service
            // reports a positive value.
            if (!showToDisplay.isLive()) {
                int duration = 0;
                if (mPlaybackService != null) {
                    duration = mPlaybackService.getDuration();
                }
                if (duration > 0) {
                    metaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
                }
            }

            Context context = (mPlaybackService != null) ? mPlaybackService : SollavoApplication.getAppContext();

            // Fallback artwork is the station logo, or the placeholder when no station info is
            // available.
            int errorLogo = (stationInfo != null) ? stationInfo.getLogoResourceId() : R.drawable.album_cover_placeholder;
            boolean loaded = false;

            Uri imagePathUri;
            // An empty URL makes the pipeline load the launcher icon resource. If that misses, new
            // URL on the empty or null string throws MalformedURLException, an IOException, so the
            // station logo is used.
            if (TextUtils.isEmpty(imageUrl)) {
                imagePathUri = ImageUtils.generateLocalUri(R.drawable.ic_launcher);
            } else {
                imagePathUri = Uri.parse(imageUrl);
            }
            // Resizing to 100 by 100 keeps the decoded artwork small enough for metadata and the
            // notification.
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(imagePathUri)
                    .setResizeOptions(new ResizeOptions(100, 100))
                    .build();
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            DataSource<CloseableReference<CloseableImage>>
                    dataSource = imagePipeline.fetchDecodedImage(imageRequest, mPlaybackService);

            // The fetch is asynchronous, so getResult returns only an image that is already
            // available, typically a memory-cache hit. Otherwise it returns null and the code
            // falls through to the download.
            CloseableReference<CloseableImage> result = dataSource.getResult();
            try {
                if (result != null) {
                    CloseableImage image = result.get();
                    if (image != null && image instanceof CloseableBitmap) {
                        Bitmap bitmap = ((CloseableBitmap) image).getUnderlyingBitmap();
                        if (bitmap != null) {
                            loaded = true;
                            metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                    bitmap.copy(bitmap.getConfig(), false));
                            mMediaSession.setMetadata(metaDataBuilder.build());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing both the reference and the data source returns the pipeline bitmap and
                // cancels any fetch still in flight.
                CloseableReference.closeSafely(result);
                dataSource.close();
            }

            // The second route runs a blocking network download, which is acceptable only because
            // handleNotification runs this method on its own thread.
            if (!loaded) {
                try {
                    URL url = new URL(imageUrl);

                    Bitmap bitmap = decodeBitmapFromStream(url, 100, 100);

                    if (bitmap != null && !bitmap.isRecycled()) {

                        metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                bitmap.copy(bitmap.getConfig(), false));
                    }
                    // Metadata is published even when the download decodes to null; it then has
                    // texts but no artwork.
                    mMediaSession.setMetadata(metaDataBuilder.build());
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();

                    // A bad URL, a network failure or a null URL lands here. The station logo is
                    // decoded, and metadata is set on this route only if that decode succeeds.
                    Bitmap bitmapFromResource = decodeBitmapFromResource(context.getResources(),
                            errorLogo, 100, 100);
                    if (bitmapFromResource != null) {
                        metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                bitmapFromResource.copy(bitmapFromResource.getConfig(), false));
                        mMediaSession.setMetadata(metaDataBuilder.build());

                    }
                } catch (OutOfMemoryError e) {

                    e.printStackTrace();
                    // When memory runs out, the texts are published without any artwork.
                    mMediaSession.setMetadata(metaDataBuilder.build());
                }
            }

            // True whenever a show exists; the texts reach the session even without artwork.
            // A null show returns false, and handleNotification then skips publishing.
            updated = true;
        }

        return updated;
    }

    /**
     * Returns the largest power of two that keeps both decoded dimensions at or above the request.
     * For a 1000 by 800 image and a 100 by 100 request, the halves are 500 and 400, and the sample
     * grows 1, 2, 4, 8. At 8 the check 500/8 = 62 fails, so 8 is returned and the decode is 125 by
     * 100.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within bounds get 1, meaning no subsampling. So does a failed bounds
        // pass, whose reported dimensions are -1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Testing the halves before doubling ensures the doubled sample still leaves each side
            // at least as large as requested.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Two connections are opened: the first reads only the bounds, the second decodes with the
     * computed sample size. The server is hit twice, and each stream is closed after its read. A
     * null result means the data could not be decoded.
     */
    public static Bitmap decodeBitmapFromStream(URL url, int reqWidth, int reqHeight) throws IOException, IllegalArgumentException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass allocates no pixels and returns null; it only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;

        BufferedInputStream in = new BufferedInputStream(url.openConnection().getInputStream());

        BitmapFactory.decodeStream(in, null, options);
        in.close();

        // The sample size must be computed between the two passes because it depends on the bounds
        // read by the first one.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        in = new BufferedInputStream(url.openConnection().getInputStream());

        // The real decode uses the sample size, so the 100 by 100 request becomes, for example,
        // 125 by 100 for a 1000 by 800 source.
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    /**
     * Uses the same two-pass scheme on a resource: bounds first, then a subsampled decode. An
     * unreadable resource returns null.
     */
    public static Bitmap decodeBitmapFromResource(Resources res, int resId,
                                                  int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Metadata work runs off the calling thread because it may download an image over the network.
     * Each call starts a new thread. manageMetadata and publishNotification are synchronized, so
     * overlapping calls update and publish one at a time.
     */
    public void handleNotification() {

        Thread thread = new Thread(new Runnable() {
            public void run() {

                if (manageMetadata()) {
                    publishNotification();
                }
            }
        });
        thread.start();
    }

    /**
     * The builder is created once with its content intent, public visibility, small icon, accent
     * color and setWhen(0). Every call then rewrites the title, text and subtext from the
     * session's metadata description.
     */
    private NotificationCompat.Builder generateNotificationBuilder(MediaDescriptionCompat description) {

        Intent intent = new Intent(SollavoApplication.getAppContext(), TabsBaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PreferenceSettings.getInstance().setOpenedFromNotification(true);
        PendingIntent pendIntent = PendingIntent.getActivity(SollavoApplication.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Context ctx = (mPlaybackService != null) ? mPlaybackService : SollavoApplication.getAppContext();

        if (builder == null) {
            // The first build takes the service itself as the builder's context.
            this.builder = new NotificationCompat.Builder(mPlaybackService);
            builder.setContentIntent(pendIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(ctx, R.color.accentDark)).setWhen(0);
        }

        // These come from the display keys that manageMetadata writes: the show name, then the
        // song title or show description, then the buffering text or artist.
        builder.setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription());

        // The description's icon is the artwork stored by manageMetadata. A null or recycled icon
        // leaves the large icon from the previous publish on the reused builder.
        Bitmap albumIcon = description.getIconBitmap();

        if (albumIcon != null && !albumIcon.isRecycled()) {
            try {
                builder.setLargeIcon(albumIcon.copy(albumIcon.getConfig(), false));

            } catch (IllegalStateException | OutOfMemoryError | NullPointerException e) {
                e.printStackTrace();
            }
        }

        return builder;
    }

    /**
     * The style is created once; the cancel button follows the playing state on every call.
     */
    private NotificationCompat.MediaStyle generateNewStyle(boolean isPlaying) {

        if (style == null) {
            style =
                    new NotificationCompat.MediaStyle()
                            .setMediaSession(mMediaSession.getSessionToken())
                            .setShowCancelButton(!isPlaying).setCancelButtonIntent(
                            MediaButtonReceiver.buildMediaButtonPendingIntent(SollavoApplication.getAppContext(),
                                    PlaybackStateCompat.ACTION_STOP));

        }
        style.setShowCancelButton(!isPlaying);

        return style;
    }

    /**
     * Reads the metadata back through the session controller, so it shows whatever manageMetadata
     * or initBufferingMetadata last set. It does nothing while stopped or when there is no
     * metadata. It then rebuilds the action buttons, starts the service in the foreground and, for
     * inactive states, leaves the foreground while keeping the notification posted.
     */
    private synchronized void publishNotification() {

        Log.d(TAG, "publishNotification()");
        Logger.logD("ERROR: Publish notification. Is player stopped - " + mIsStopped);

        if (!mIsStopped) {

            // A replacement session has callbacks and flags but no media-button receiver or
            // session activity.
            if (mMediaSession == null) {
                if (mPlaybackService != null) {
                    mMediaSession = new MediaSessionCompat(mPlaybackService, "MediaSessionUtils");
                } else {
                    mMediaSession = new MediaSessionCompat(SollavoApplication.getAppContext(), "MediaSessionUtils");
                }
                mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                mMediaSession.setCallback(new MediaCallback());
            }

            final MediaControllerCompat controller = mMediaSession.getController();
            final MediaMetadataCompat mediaMetadata = controller.getMetadata();
            if (mediaMetadata != null) {
                final MediaDescriptionCompat description = mediaMetadata.getDescription();

                generateNotificationBuilder(description);

                boolean isPlaying = false;
                if (mPlaybackService != null) {
                    try {
                        // Buffering counts as playing, so pause and stop buttons show while a
                        // stream loads.
                        isPlaying = mPlaybackService.isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    isPlaying = false;
                }

                if (controller.getPlaybackState() != null) {
                    int state = controller.getPlaybackState().getState();

                    generateNewStyle(isPlaying);

                    PendingIntent intent;
                    Action action;
                    String text;

                    final ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                    final boolean isEndless;
                    // Endless applies only to live shows flagged as such.
                    isEndless = show != null && show.isLive() && show.isEndless();

                    // Buttons are rebuilt only when client features are absent or allow a full
                    // notification, and never while BUFFERING or NONE. In those states the reused
                    // builder keeps the buttons of the previous publish.
                    boolean shouldHaveActions = SollavoDataStore.getInstance().getClientFeatures() == null || SollavoDataStore.getInstance().getClientFeatures().isNotificationFull();
                    if (state != PlaybackStateCompat.STATE_BUFFERING && state != PlaybackStateCompat.STATE_NONE && shouldHaveActions) {
                        try {
                            // The builder is reused, so its action list must be cleared here or
                            // every publish would append duplicates.
                            builder.mActions.clear();
                            // When playing, the builder ends with pause at index 0 and stop at
                            // index 1. When not playing, it ends with play at 0 and stop at 1.
                            // This holds in both the endless and non-endless branches.
                            if (isPlaying) {

                                if (!isEndless) {
                                    text = LocaleUtils.getInstance().getString(mPlaybackService, R.string.previous);
                                    intent = MediaButtonReceiver.buildMediaButtonPendingIntent(mPlaybackService, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
                                    action = new Action(R.drawable.backwards, text, intent);

                                    // Pause button place.
                                    text = LocaleUtils.getInstance().getString(mPlaybackService,
                                            R.string.pause);
                                    intent = MediaButtonReceiver.buildMediaButtonPendingIntent(mPlaybackService, PlaybackStateCompat.ACTION_PAUSE);
                                    action = new Action(R.drawable.ic_pause_show, "", intent);
                                    builder.addAction(action);

                                    // Stop button place.
                                    text = LocaleUtils.getInstance().getString(mPlaybackService, R.string.stop);
                                    intent = MediaButtonReceiver.buildMediaButtonPendingIntent(mPlaybackService,
                                            PlaybackStateCompat.ACTION_STOP);
                                    action = new Action(R.drawable.ic_stop_show, "", intent);
                                    builder.addAction(action);

                                    // Next button place.
                                    text = LocaleUtils.getInstance().getString(mPlaybackService, R.string.next);
                                    intent = MediaButtonReceiver.buildMediaButtonPendingIntent(mPlaybackService, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
                                    action = new Action(R.drawable.forward, text, intent);

                                    // Indices 0 and 1 refer to the two actions just added, so the
                                    // collapsed view shows both.
                                    style.setShowActionsInCompactView(0, 1);

                                } else {

                                    // Pause button place.
                                    text = LocaleUtils.getInstance().getString(mPlaybackService,
                                            R.string.pause);
                                    intent = MediaButtonReceiver.buildMediaButtonPendingIntent(mPlaybackService, PlaybackStateCompat.ACTION_PAUSE);
                                    action = new Action(R.drawable.ic_pause_show, "", intent);
                                    builder.addAction(action);

                                    // Stop button place.
                                    text = LocaleUtils.getInstance().getString(mPlaybackService, R.string.stop);
                                    intent = MediaButtonReceiver.buildMediaButtonPendingIntent(mPlaybackService,
                                            PlaybackStateCompat.ACTION_STOP);
                                    action = new Action(R.drawable.ic_stop_show, "", intent);
                                    builder.addAction(action);

                                    style.setShowActionsInCompactView(0, 1);
                                }
                            } else {

                                text = LocaleUtils.getInstance().getString(mPlaybackService, R.string.play);
                                if (!isEndless) {
                                    text = LocaleUtils.getInstance().getString(mPlaybackService, R.string.previous);
                                    intent = MediaButtonReceiver.buildMediaButtonPendingIntent(mPlaybackService, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
                                    action = new Action(R.drawable.backwards, text, intent);

                                    intent = MediaButtonReceiver.buildMediaButtonPendingIntent(mPlaybackService, PlaybackStateCompat.ACTION_PLAY);
                                    action = new Action(R.drawable.ic_play_show, "", intent);
                                    builder.addAction(action);


                                    // Stop button place.
                                    text = LocaleUtils.getInstance().getString(mPlaybackService, R.string.stop);
                                    intent = MediaButtonReceiver.buildMediaButtonPendingIntent(mPlaybackService,
                                            PlaybackStateCompat.ACTION_STOP);
                                    action = new Action(R.drawable.ic_stop_show, "", intent);
                                    builder.addAction(action);

                                    // Next button place.
                                    text = LocaleUtils.getInstance().getString(mPlaybackService, R.string.next);
                                    intent = MediaButtonReceiver.buildMediaButtonPendingIntent(mPlaybackService, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
                                    action = new Action(R.drawable.forward, text, intent);


                                    style.setShowActionsInCompactView(0, 1);
                                } else {

                                    intent = MediaButtonReceiver.buildMediaButtonPendingIntent(mPlaybackService, PlaybackStateCompat.ACTION_PLAY);
                                    action = new Action(R.drawable.ic_play_show, "", intent);
                                    builder.addAction(action);

                                    // Stop button place.
                                    text = LocaleUtils.getInstance().getString(mPlaybackService, R.string.stop);
                                    intent = MediaButtonReceiver.buildMediaButtonPendingIntent(mPlaybackService,
                                            PlaybackStateCompat.ACTION_STOP);
                                    action = new Action(R.drawable.ic_stop_show, "", intent);
                                    builder.addAction(action);

                                    style.setShowActionsInCompactView(0, 1);

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // The style is attached after the actions so that its compact-view indices
                        // match the final list.
                        builder.setStyle(style);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Reusing NOTIFICATION_ID replaces the posted notification. If building or
                        // posting with MediaStyle throws, the second attempt posts it without the
                        // style.
                        mPlaybackService.startForeground(NOTIFICATION_ID, builder.build());
                    } catch (Exception e) {
                        Logger.logE("MediaSessionUtils: Exception on displaying notification");
                        builder.setStyle(null);
                        try {
                            mPlaybackService.startForeground(NOTIFICATION_ID, builder.build());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // For paused, error and none, the service leaves the foreground, but false
                    // keeps the notification posted.
                    if (state == PlaybackStateCompat.STATE_PAUSED ||
                            state == PlaybackStateCompat.STATE_ERROR ||
                            state == PlaybackStateCompat.STATE_NONE) {
                        try {
                            mPlaybackService.stopForeground(false);
                        } catch (Exception e) {
                            Logger.logE("MediaSessionUtils: stopForeground caused Exception");
                        }
                    }

                } else {
                    // Without a playback state, nothing new is posted; the service only leaves the
                    // foreground and keeps any existing notification.
                    try {
                        mPlaybackService.stopForeground(false);
                    } catch (Exception e) {
                        Logger.logE("MediaSessionUtils: stopForeground caused Exception");
                    }
                }
            }
        }
    }

    private PendingIntent createActionIntent(int keyCode) {
        PendingIntent pendingIntent = null;
        try {
            if (mPlaybackService != null) {

                String packageName = SollavoApplication.getAppContext().getPackageName();

                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setPackage(packageName);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                pendingIntent = PendingIntent.getBroadcast(SollavoApplication.getAppContext(), keyCode,
                        intent, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pendingIntent;
    }

    /**
     * Updates only the session's playback state; no notification is published.
     */
    private void toggleMediaPlaybackState(PlayerWrapper.State state) {

        onStateChanged(state, false);
    }

    /**
     * Replaces all metadata with a single buffering subtitle, so the title and artwork disappear
     * until the next manageMetadata.
     */
    public void initBufferingMetadata() {
        final String nameTxt = LocaleUtils.getInstance().getString(mPlaybackService, R.string.buffering);
        MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, nameTxt);
        mMediaSession.setMetadata(metaDataBuilder.build());
    }

    /**
     * Joins the resource scheme, the package name, the type name and the entry name with slashes,
     * giving a URI that image loaders can open for a drawable ID.
     */
    private Uri getUriFromResource(int resourceId) {
        final Resources resources = mPlaybackService.getResources();

        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + resources.getResourcePackageName(resourceId)
                + '/' + resources.getResourceTypeName(resourceId) + '/' +
                resources.getResourceEntryName(resourceId));
    }

    /**
     * Builds lighter metadata straight from the data store, with an icon URI instead of a bitmap,
     * and publishes no notification. Live means the show is live and the songs are also flagged
     * live. Example: a live show with non-live songs gives the show name as title, the station
     * name as subtitle and the show image.
     */
    public void callManageMetadata() {

        final StationInfo stationInfo = SollavoDataStore.getInstance().getCurrentStationInfo();
        final ShowModel show = SollavoDataStore.getInstance().getCurrentShow();

        boolean isLive = false;
        if (show != null) {
            isLive = show.isLive();
        }

        SongModel song = null;
        if (SollavoDataStore.getInstance().getPlayingSongs() != null) {
            song = SollavoDataStore.getInstance().getPlayingSongs().getCurrentSong();
            isLive &= SollavoDataStore.getInstance().getPlayingSongs().getIsLive();
        }

        String title = stationInfo.getName();

        if (song != null) {
            title = song.getTitle();
        }
        // When live and a song is present, the song title stays. When live with no song, the
        // station name stays. Otherwise the show name is used when a show exists.
        if (!isLive || title == null) {
            title = (show != null) ? show.getName() : title;
        }

        String subtitle = null;
        if (song != null) {
            subtitle = song.getArtist();
        }
        // Outside live playback, or without an artist, the subtitle is the current station name.
        if (!isLive || subtitle == null) {
            subtitle = SollavoDataStore.getInstance().getCurrentStationName();
        }

        Uri itemImage = getUriFromResource(stationInfo.getLogoResourceId());

        if (song != null) {
            itemImage = Uri.parse(song.getImageUrl());
        }

        // The station logo URI is replaced by the song image, then by the show image when not
        // live.
        if (!isLive || itemImage == null) {
            itemImage = (show != null) ? Uri.parse(show.getImageUrl()) : itemImage;
        }

        MediaMetadataCompat.Builder metaDataBuilder;
        metaDataBuilder = new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle).putText(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, itemImage.toString());

        mMediaSession.setMetadata(metaDataBuilder.build());
    }

    /**
     * Shows buffering metadata first, then starts live playback on the new station, then
     * publishes. The publish runs asynchronously and may overwrite the buffering metadata once a
     * show is available.
     */
    @Override
    public void onStationSwitchedSuccess() {

        initBufferingMetadata();
        PlaybackServiceHelper.playLive(mPlaybackService);
        handleNotification();
    }

    /**
     * Receives transport commands from notification buttons, headset keys and connected
     * controllers, and translates each into a PlaybackServiceHelper call or a station switch.
     */
    private class MediaCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {

            super.onPlay();
            // With isAndroidAutoPlay set, PREPARING is reported and the switcher is asked to play
            // the current station. If it returns false and nothing is playing, live playback
            // starts here and STARTED is reported. Without the flag, play simply resumes.
            if (isAndroidAutoPlay) {
                initBufferingMetadata();
                toggleMediaPlaybackState(PlayerWrapper.State.PREPARING);
                if (!switcher.playSelectedStation(SollavoDataStore.getInstance().getCurrentStationId())) {
                    if (!PlaybackService.getInstance().isPlaying()) {
                        PlaybackServiceHelper.playLive(mPlaybackService);
                        toggleMediaPlaybackState(PlayerWrapper.State.STARTED);
                        handleNotification();
                    }
                }
            } else {
                PlaybackServiceHelper.resume(mPlaybackService);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {

            // The media id is passed to the switcher as a station id; the fallback matches onPlay.
            super.onPlayFromMediaId(mediaId, extras);
            initBufferingMetadata();
            toggleMediaPlaybackState(PlayerWrapper.State.PREPARING);
            if (!switcher.playSelectedStation(mediaId)) {
                if (!PlaybackService.getInstance().isPlaying()) {
                    PlaybackServiceHelper.playLive(mPlaybackService);
                    toggleMediaPlaybackState(PlayerWrapper.State.STARTED);
                    handleNotification();
                }
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {

            // An empty query toggles live playback. While something is playing it stops and
            // reports STOPPED.
            if (TextUtils.isEmpty(query)) {
                if (!PlaybackService.getInstance().isPlaying()) {
                    PlaybackServiceHelper.playLive(mPlaybackService);
                    toggleMediaPlaybackState(PlayerWrapper.State.STARTED);
                    handleNotification();
                } else {
                    PlaybackServiceHelper.stop(mPlaybackService, true);
                    toggleMediaPlaybackState(PlayerWrapper.State.STOPPED);
                    handleNotification();
                }
            } else {

                // Any non-empty query starts live playback, whatever its text.
                PlaybackServiceHelper.playLive(mPlaybackService);
            }
            Log.e(TAG, "App caught onPlayFromSearch. Query = " + query + " bundle = " + extras);
        }

        @Override
        public void onPause() {

            super.onPause();
            // PAUSED is reported to the session without publishing, and then the service is asked
            // to pause.
            toggleMediaPlaybackState(PlayerWrapper.State.PAUSED);
            PlaybackServiceHelper.pause((mPlaybackService != null) ? mPlaybackService :
                    SollavoApplication.getAppContext());
        }

        @Override
        public void onSkipToNext() {

            super.onSkipToNext();
            // The switcher is asked to move one station forward (1) or back (-1), and then the
            // station-switched broadcast is sent.
            switcher.switchToStation(1);
            sendStationSwitchBroadcast();
        }

        @Override
        public void onSkipToPrevious() {

            super.onSkipToPrevious();
            switcher.switchToStation(-1);
            sendStationSwitchBroadcast();
        }

        @Override
        public void onStop() {

            super.onStop();
            // The service is preferred as context, and the application context is used once it is
            // gone.
            PlaybackServiceHelper.stop((mPlaybackService != null) ? mPlaybackService :
                    SollavoApplication.getAppContext(), true);
        }
    }

    /**
     * The broadcast carries only the action string and is sent only while the service exists.
     */
    private void sendStationSwitchBroadcast() {

        if (mPlaybackService != null) {
            Intent stationSwitchedIntent = new Intent();
            stationSwitchedIntent.setAction(PlaybackService.MESSAGE_PLAYBACK_STATION_SWITCHED);
            mPlaybackService.sendBroadcast(stationSwitchedIntent);
        }
    }

    /**
     * Unknown actions are returned as their decimal value; for example, 5 becomes "5".
     */
    public static String actionToString(int action) {

        switch (action) {
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
            case KeyEvent.ACTION_MULTIPLE:
                return "ACTION_MULTIPLE";
            default:
                return Integer.toString(action);
        }
    }

    /**
     * Delegates to the platform lookup, which returns a KEYCODE_ name for known codes.
     */
    public static String keyCodeToString(int keyCode) {

        return KeyEvent.keyCodeToString(keyCode);
    }
}
