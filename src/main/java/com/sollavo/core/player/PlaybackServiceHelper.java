/*
 * Static front end that turns playback commands into Intents started on PlaybackService and reads
 * live state back from the service's running instance. The public play and playLive overloads take
 * the stream, preroll and continuous-notification values from a ShowModel or PrerollModel and pass
 * them all to the private play. playLive first records SollavoDataStore's current show as the
 * played show in PlaybackDataStore. The static lastAction field links the commands: play sends
 * STOP first when PLAY was last, and resume does nothing while PLAY is last. The state queries
 * return 0, INITIAL or false when no service instance exists.
 */
package com.sollavo.core.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.SollavoApplication;

import java.util.EnumSet;

public class PlaybackServiceHelper {
	/**
	 * Wall-clock milliseconds stamped on every play request, even when no context is available and
	 * no service is started.
	 */
	private static long startPlayingTime;
	/**
	 * Last command action sent by this helper or set through setLastAction; null until the first
	 * command, which the checks in play and resume treat as "not PLAY".
	 */
	private static String lastAction;

	private static void play(Context context,
							 String streamUrl,
							 StreamingConsts.StreamType streamType,
							 String prerollAudioUrl,
							 StreamingConsts.StreamType prerollType,
							 boolean showNoLiveNotification,
							 String source) {
		// Falls back to the application context, but the null check before startService still
		// guards the case where that is null too.
		if (context == null) {
			context = SollavoApplication.getAppContext();
		}
		// A PLAY issued while the last action is still PLAY first sends STOP (keeping the played
		// show), so only one stream request is ever in flight from this helper.
		if (lastAction != null && lastAction.equals(PlaybackService.ACTION_PLAY)) {
			PlaybackServiceHelper.stop(context, false);
		}

		PlaybackServiceHelper.lastAction = PlaybackService.ACTION_PLAY;

		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(PlaybackService.ACTION_PLAY);
		intent.putExtra(PlaybackService.STREAM_URL_KEY, streamUrl);
		// streamType is dereferenced, so it must be non-null; prerollType is only read when a
		// preroll URL is given, so it may be null only alongside a null URL.
		intent.putExtra(PlaybackService.STREAM_TYPE_KEY,
			streamType.value);
		if (source != null) {
			intent.putExtra(PlaybackService.SOURCE_KEY, source);
		}
		if (prerollAudioUrl != null) {
			intent.putExtra(PlaybackService.PREROLL_URL_KEY, prerollAudioUrl);
			intent.putExtra(PlaybackService.PREROLL_TYPE_KEY, prerollType.value);
		}
		intent.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, showNoLiveNotification);
		PlaybackServiceHelper.startPlayingTime = System.currentTimeMillis();
		if (context != null) {
			context.startService(intent);
		}
	}

	public static String getLastAction() {
		return lastAction;
	}

	public static void setLastAction(String action) {
		lastAction = action;
	}

	public static long getStartPlayingTime() {
		return PlaybackServiceHelper.startPlayingTime;
	}

	/**
	 * Unlike the other ShowModel overloads, the continuous flag here is isLive() alone: a live
	 * show that is not endless gives true here but false in the overloads below.
	 */
	public static void play(Context context, ShowModel show) {
		play(context, show.getStreamUrl(), show.getStreamUrlType(), show.getPrerollUrl(), show.getPrerollUrlType(), show.isLive(), null);
	}

	public static void play(Context context, ShowModel show, PrerollModel model) {
		boolean isContinuous = show.isEndless() && show.isLive();
		// The preroll audio comes from the given model, not from the show, so model must be
		// non-null.
		play(context, show.getStreamUrl(), show.getStreamUrlType(), model.getAudioUrl(), model.getAudioType(), isContinuous, null);
	}

	public static void play(Context context, ShowModel show, String source) {
		boolean isContinuous = show.isEndless() && show.isLive();
		play(context, show.getStreamUrl(), show.getStreamUrlType(), show.getPrerollUrl(), show.getPrerollUrlType(), isContinuous, source);
	}

	@SuppressLint("StringFormatInvalid")
	public static void playLive(Context context) {
		ShowModel currentShow = SollavoDataStore.getInstance().getCurrentShow();
		// The played show is stored before the null check, so a null current show clears the
		// previous played show and starts nothing.
		PlaybackDataStore.getInstance().setPlayedShow(currentShow);
		if (currentShow != null) {
			play(context, currentShow.getStreamUrl(), currentShow.getStreamUrlType(), null, null, true, null);
		}
	}

	/**
	 * used to play live with preroll
	 */
	@SuppressLint("StringFormatInvalid")
	public static void playLive(Context context, PrerollModel model) {
		ShowModel currentShow = SollavoDataStore.getInstance().getCurrentShow();
		PlaybackDataStore.getInstance().setPlayedShow(currentShow);
		if (currentShow != null) {
			play(context, currentShow.getStreamUrl(), currentShow.getStreamUrlType(), model
								.getAudioUrl(),
				model.getAudioType(), true, null);
		}
	}

	/**
	 * Updates the running service directly instead of sending an Intent, always as HLS and without
	 * the continuous flag; lastAction is untouched and nothing happens when no instance exists.
	 */
	public static void changePlayedShow(ShowModel show) {
		PlaybackService service = PlaybackService.getInstance();
		if (service != null) {
			service.changePlayedParams(show.getStreamUrl(), StreamingConsts.StreamType.HLS, show
																							.getPrerollUrl
										(), show.getPrerollUrlType(), false);
		}
	}

	public static void resume(Context context) {
		// lastAction becomes RESUME even when the state is not PAUSED and no Intent is sent.
		if (lastAction == null || !lastAction.equals(PlaybackService.ACTION_PLAY)) {
			PlaybackServiceHelper.lastAction = PlaybackService.ACTION_RESUME;
			if (getPlaybackState() == PlaybackService.PlaybackState.PAUSED) {
				Intent intent = new Intent(context, PlaybackService.class);
				intent.setAction(PlaybackService.ACTION_RESUME);
				context.startService(intent);
			}
		}
	}

	public static void pause(Context context) {
		PlaybackServiceHelper.lastAction = PlaybackService.ACTION_PAUSE;
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(PlaybackService.ACTION_PAUSE);
		context.startService(intent);
	}

	public static void stop(Context context) {
		// The one-argument stop clears the played show; play calls the two-argument form with
		// false to keep it.
		PlaybackServiceHelper.stop(context, true);
	}

	public static void stop(Context context, boolean isClearPlayedShow) {
		PlaybackServiceHelper.stop(context, isClearPlayedShow, false);
	}

	public static void stop(Context context, boolean isClearPlayedShow, boolean isStationSwitch) {
		PlaybackServiceHelper.lastAction = PlaybackService.ACTION_STOP;
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(PlaybackService.ACTION_STOP);
		intent.putExtra("isStationSwitch", isStationSwitch);
		context.startService(intent);
		if (isClearPlayedShow) {
			// On-demand-only clients keep their played show after stopping. If reading the
			// features throws, for example because they are null, the flag stays false and the
			// show is cleared.
			boolean isOndemandOnly = false;
			try {
				ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
				isOndemandOnly = clientFeatures.isOnDemandOnly();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(!isOndemandOnly) {
				PlaybackDataStore.getInstance().setPlayedShow(null);
			}
		}
	}

	/**
	 * Returns 0 when no service instance is running, as getDuration does.
	 */
	public static int getPosition() {
		int position = 0;
		PlaybackService service = PlaybackService.getInstance();
		if (service != null) {
			position = service.getPosition();
		}
		return position;
	}

	public static int getDuration() {
		int duration = 0;
		PlaybackService service = PlaybackService.getInstance();
		if (service != null) {
			duration = service.getDuration();
		}
		return duration;
	}

	public static PlaybackService.PlaybackState getPlaybackState() {
		PlaybackService.PlaybackState result = PlaybackService.PlaybackState.INITIAL;
		PlaybackService service = PlaybackService.getInstance();
		if (service != null) {
			result = service.getPlaybackState();
		}
		return result;
	}

	/**
	 * With no service the state is INITIAL, so this is true; only LOADING and PLAYING count as
	 * busy.
	 */
	public static boolean isIdle() {
		PlaybackService.PlaybackState state = getPlaybackState();
		return EnumSet.of(PlaybackService.PlaybackState.PAUSED, PlaybackService.PlaybackState.INITIAL, PlaybackService.PlaybackState.ERROR).contains(state);
	}

	public static boolean isPlayingPreroll() {
		boolean result = false;
		PlaybackService service = PlaybackService.getInstance();
		if (service != null) {
			result = service.isPlayingPreroll();
		}
		return result;
	}

	public static boolean isPlaying() {
		return getPlaybackState() == PlaybackService.PlaybackState.PLAYING;
	}

	public static boolean isBuffering() {
		return getPlaybackState() == PlaybackService.PlaybackState.LOADING;
	}

}
