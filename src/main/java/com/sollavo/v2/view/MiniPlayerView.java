/*
 * Inflates the player bar and wires all six transport buttons to one click listener, which
 * forwards each tap to the hosting PlayerBaseActivity. It also binds the volume bar to the music
 * stream. The last playback state set sets the play/pause icon and whether a tap means pause or
 * play; a YouTube player, once joined, decides this instead. The player type and the
 * continuous-play flag decide whether the 30-second seek buttons show. volumeMonitoring registers
 * a settings observer so the bar follows volume changes made elsewhere, and each true call should
 * be matched by a false one to unregister it.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.v2.activities.PlayerBaseActivity;

/**
 * The player bar of the screens: the played title, the transport buttons (which call the hosting
 * PlayerBaseActivity) and the music volume.
 */
public class MiniPlayerView extends LinearLayout {

    /**
     * The type defaults to POSTPLAYER until setPlayerType is called; LIVEPLAYER hides the seek
     * buttons.
     */
    public enum PlayerType {
        POSTPLAYER, VIDEOPLAYER, LIVEPLAYER
    }

    /**
     * All six transport buttons. The constructor gives each the click listener, and
     * setButtonsEnabling toggles them together.
     */
    private static final int[] BUTTON_IDS = {R.id.mini_player_previous, R.id.mini_player_backward_30,
            R.id.mini_player_play_pause, R.id.mini_player_stop, R.id.mini_player_forward_30, R.id.mini_player_next};

    private TextView mTitleView;
    private TextView mSubtitleView;
    private TextView mStationView;
    private ImageButton mPlayPauseButton;
    private SeekBar mVolumeBar;
    private AudioManager mAudioManager;
    private PlayerType mPlayerType = PlayerType.POSTPLAYER;
    private PlaybackService.PlaybackState mPlaybackState = PlaybackService.PlaybackState.INITIAL;
    private boolean mContinuousPlay;
    private boolean mMonitoringVolume;
    private YouTubePlayer mYouTubePlayer;

    private final View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view's context must be a PlayerBaseActivity; inside any other context this cast
            // fails on the first tap.
            PlayerBaseActivity activity = (PlayerBaseActivity) getContext();
            int id = v.getId();
            if (id == R.id.mini_player_play_pause) {
                // The choice follows what the bar shows, so a tap while loading is sent as a
                // pause.
                if (isShownPlaying()) {
                    activity.onPauseTapped();
                } else {
                    activity.onPlayTapped();
                }
            } else if (id == R.id.mini_player_stop) {
                activity.onStopTapped();
            } else if (id == R.id.mini_player_backward_30) {
                activity.onBackwardTapped30();
            } else if (id == R.id.mini_player_forward_30) {
                activity.onForwardTapped30();
            } else if (id == R.id.mini_player_previous) {
                activity.onBackwardTapped();
            } else if (id == R.id.mini_player_next) {
                activity.onForwardTapped();
            }
        }
    };

    /**
     * The Handler is bound to the looper of the thread that builds the view, so onChange runs
     * there and may touch the bar.
     */
    private final ContentObserver mVolumeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Rereads the current music volume instead of working out what changed.
            mVolumeBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    };

    public MiniPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.mini_player_view, this, true);
        mTitleView = (TextView) findViewById(R.id.mini_player_title);
        mSubtitleView = (TextView) findViewById(R.id.mini_player_subtitle);
        mStationView = (TextView) findViewById(R.id.mini_player_station);
        mPlayPauseButton = (ImageButton) findViewById(R.id.mini_player_play_pause);
        for (int id : BUTTON_IDS) {
            findViewById(id).setOnClickListener(mButtonListener);
        }
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mVolumeBar = (SeekBar) findViewById(R.id.mini_player_volume);
        // The maximum equals the stream's maximum, so progress maps one to one to volume steps;
        // for example, with a maximum of 15, progress 7 is volume index 7.
        mVolumeBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mVolumeBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags set the volume. Progress set by the observer or the constructor
                // is not written back, which avoids a feedback loop.
                if (fromUser) {
                    // Flags of 0 change the volume without showing the system volume UI or playing
                    // a sound.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    // In video mode the YouTube player tells whether it plays; otherwise the last state shown.
    private boolean isShownPlaying() {
        // Once joined, the YouTube player decides until joinToYouTube is called with null,
        // whatever playback state was set.
        if (mYouTubePlayer != null) {
            return mYouTubePlayer.isPlaying();
        }
        // LOADING counts as playing, matching the pause icon that setPlaybackState shows for it.
        return mPlaybackState == PlaybackService.PlaybackState.PLAYING || mPlaybackState == PlaybackService.PlaybackState.LOADING;
    }

    public void setPlaybackState(PlaybackService.PlaybackState state) {
        mPlaybackState = state;
        // Uses the same rule as isShownPlaying, so the icon and the tap action always agree.
        boolean playing = state == PlaybackService.PlaybackState.PLAYING || state == PlaybackService.PlaybackState.LOADING;
        mPlayPauseButton.setImageResource(playing ? R.drawable.ic_pause_show : R.drawable.ic_play_show);
        mPlayPauseButton.setContentDescription(getContext().getString(playing ? R.string.pause : R.string.play));
    }

    public void setPlayed(String title, String subtitle) {
        mTitleView.setText(title);
        mSubtitleView.setText(subtitle);
    }

    public void setPlayerStationName(String name) {
        mStationView.setText(name);
    }

    public void setPlayerType(PlayerType playerType) {
        mPlayerType = playerType;
    }

    public PlayerType getPlayerType() {
        return mPlayerType;
    }

    public void setContinuousPlay(boolean continuousPlay) {
        mContinuousPlay = continuousPlay;
    }

    /**
     * Live and continuous streams can't be seeked, so they get no ±30 s buttons.
     */
    public void setSeekControlsVisibility() {
        // For example, a POSTPLAYER without continuous play shows both buttons, while a LIVEPLAYER
        // or any continuous stream hides them.
        int visibility = (mPlayerType == PlayerType.LIVEPLAYER || mContinuousPlay) ? GONE : VISIBLE;
        findViewById(R.id.mini_player_backward_30).setVisibility(visibility);
        findViewById(R.id.mini_player_forward_30).setVisibility(visibility);
    }

    public void setButtonsEnabling(boolean enabled) {
        for (int id : BUTTON_IDS) {
            findViewById(id).setEnabled(enabled);
        }
    }

    /**
     * A scheduled show that can't be played yet gets no transport buttons.
     */
    public void setupScheduledShow(boolean isPlayable) {
        // Hides the whole controls container, not only the transport buttons.
        findViewById(R.id.mini_player_controls).setVisibility(isPlayable ? VISIBLE : GONE);
    }

    public void joinToYouTube(YouTubePlayer youTubePlayer) {
        mYouTubePlayer = youTubePlayer;
    }

    /**
     * While monitoring, the volume bar follows volume changes made elsewhere (e.g. the hardware
     * keys).
     */
    public void volumeMonitoring(boolean monitor) {
        // Repeated calls with the same value do nothing, which avoids registering the observer
        // twice or unregistering one that isn't registered.
        if (monitor == mMonitoringVolume) {
            return;
        }
        mMonitoringVolume = monitor;
        if (monitor) {
            // Syncs the bar at once, because the observer only reports later changes.
            mVolumeObserver.onChange(false);
            // Watches every system setting and its descendants, so onChange can fire for unrelated
            // changes too; each call just rereads the music volume.
            getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mVolumeObserver);
        } else {
            getContext().getContentResolver().unregisterContentObserver(mVolumeObserver);
        }
    }
}
