/*
 * Records voice clips into one AMR file and plays remote voice clips through the app's proxy
 * cache. startRecord configures the recorder and starts a handler loop that reports the sound
 * level to the AudioStatusListener every 100 ms. stopRecord and cancelRecord release the recorder
 * and set it to null, which ends that loop at its next tick; the next startRecord builds a new
 * recorder. Playback uses one MediaPlayer that is prepared asynchronously and started in its
 * prepared callback. When a clip completes, stopVoicePlaying releases the player and nulls it, so
 * the next playVoice builds a new one. mRetrying is shared by the error and prepared callbacks to
 * allow a single retry.
 */
package com.altavel.dating.bbw.wink.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.tool.FileUtils2;

import java.io.File;
import java.io.IOException;

public class MediaKit {

	private Context mContext;

	private final String TAG = "MediaRecord";

	public static final String AUDIO_FILE_NAME = "audio_rec.amr";
	/**
	 * 1000 * 600 = 600000 ms.
	 */
	public static final int MAX_LENGTH = 1000 * 600; // Maximum recording time 10 minutes

	private long startTime;
	private long endTime;

	private MediaRecorder mRecorder;
	/**
	 * Every recording reuses this one path, so a new recording replaces the previous clip.
	 */
	private File voiceRecFile;

	private AudioStatusListener audioStatusUpdateListener;
	private MediaPlayer mPlayer;
	private boolean mRetrying;

	public MediaKit(Context context) {
		this.mContext = context;
		mRecorder = new MediaRecorder();
		mPlayer = new MediaPlayer();
		voiceRecFile = FileUtils2.getImageFile(AUDIO_FILE_NAME, this.mContext);
	}

	private final Handler mHandler = new Handler();
	private Runnable mUpdateMicStatusTimer = () -> updateMicStatus();

	private int BASE = 1;
	private int SPACE = 100;

	// Reports the current level in decibels and reschedules itself while recording
	private void updateMicStatus() {
		if (mRecorder != null) {
			// With BASE 1, an amplitude of 1000 gives ratio 1000 and 20 * log10(1000) = 60 dB. A
			// ratio of 1 or less is not reported, but the loop still reschedules.
			double ratio = (double) mRecorder.getMaxAmplitude()/BASE;
			double vuSize = 0;
			if (ratio > 1) {
				vuSize = 20 * Math.log10(ratio);
				if (null != audioStatusUpdateListener) {
					long recordTime = System.currentTimeMillis()-startTime;
					audioStatusUpdateListener.onAmplitude(vuSize, recordTime);
				}
			}
			// The loop continues only while mRecorder is non-null.
			mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
		}
	}

	public void cancelRecord() {
		try {
			mRecorder.stop();
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
		} catch (RuntimeException e) {
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
		}
		if (voiceRecFile.exists()) {
			voiceRecFile.delete();
		}
	}

	public boolean isAudioPlaying() {
		return mPlayer == null ? false : mPlayer.isPlaying();
	}

	public void playVoice(String file_id, String file_key, PlaybackListener l) {
		this.playVoice(ImageUrls.getImageUrl(file_id, 5, file_key), l);
	}

	public void setOnAudioStatusUpdateListener(AudioStatusListener audioStatusUpdateListener) {
		this.audioStatusUpdateListener = audioStatusUpdateListener;
	}

	public void startRecord() {
		try {
			if(mRecorder == null) {
				mRecorder = new MediaRecorder();
			}
			mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioChannels(1);
			mRecorder.setAudioEncodingBitRate(128 * 1000);
			mRecorder.setAudioSamplingRate(8000);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			Log.i(TAG, "Start record audio to " + voiceRecFile.getPath());
			// The recorder is given only the path, so a leftover clip is removed first.
			if (voiceRecFile.exists()) {
				voiceRecFile.delete();
			} else {
				voiceRecFile.createNewFile();
			}
			mRecorder.setOutputFile(voiceRecFile.getPath());
			mRecorder.setMaxDuration(MAX_LENGTH);
			// Pre-ready
			mRecorder.prepare();
			mRecorder.start();
			startTime = System.currentTimeMillis();
			// Called directly so the first level report comes at once and later ones every SPACE
			// ms.
			updateMicStatus();
			Log.i(TAG, "Start record audio at " + startTime);
		} catch (Exception e) {
			// Failures are logged and not rethrown, and the caller receives no return value here.
			Log.e(TAG, "Start record audio failed!" + e.getMessage(), e);
		}
	}

	public long stopRecord() {
		if (mRecorder == null) {
			return 0L;
		}
		// Taken before stop, so a start at 1000 and a stop at 4500 returns 3500.
		endTime = System.currentTimeMillis();
		try {
			mRecorder.stop();
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			if (audioStatusUpdateListener != null) {
				audioStatusUpdateListener.onStop();
			}
		} catch (RuntimeException e) {
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			if (voiceRecFile.exists()) {
				voiceRecFile.delete();
			}
			return 0L;
		}
		// The returned duration is wall-clock time since startRecord.
		return (endTime - startTime);
	}

	public void stopVoicePlaying(PlaybackListener l) {
		if (mPlayer == null) {
			return;
		}
		try {
			mPlayer.stop();
			mPlayer.reset();
			if(l != null) {
				l.onStop();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Stop play voice failed", ex);
		} finally {
			// Runs even if stop fails; onStop is reported only when stop and reset succeed.
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void playVoice(String url, PlaybackListener l) {
		try {
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
			}
			String proxyUrl = BBWinkApp.getProxyCache().getProxyUrl(url);
			mPlayer.setDataSource(proxyUrl);
			// Clearing the flag on success lets a later unrelated error get its own retry.
			mPlayer.setOnPreparedListener(mp -> {
				mRetrying = false;
				mPlayer.start();
				if(l != null) {
					l.onStart();
				}
			});
			// Completion releases the player through stopVoicePlaying, so the listener gets onStop
			// on natural end as well.
			mPlayer.setOnCompletionListener(mp -> stopVoicePlaying(l));
			mPlayer.setOnErrorListener((mp, what, extra) -> {
				// An unknown error resets the player and starts the same URL again, once.
				if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && !mRetrying) {
					mRetrying = true;
					mPlayer.reset();
					// On the retry, a second unknown error finds mRetrying true and falls through
					// to onError.
					playVoice(url, l);
				} else {
					mRetrying = false;
					if(l != null) {
						l.onError();
					}
				}
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			});
			mPlayer.prepareAsync();
		} catch (IOException e) {
			Log.e(TAG, "Play voice failed, url: " + url, e);
			if (l != null) {
				l.onError();
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "Set data source error: " + url, e);
			if (l != null) {
				l.onError();
			}
		}
	}

	public interface AudioStatusListener {
		/**
		 * Update audio status
		 * @param vuSize Audio amplitude
		 * @param recordTime Recording time in millisecond
		 */
		void onAmplitude(double vuSize, long recordTime);
		/**
		 * Called after a successful stopRecord, not from cancelRecord.
		 */
		void onStop();
	}

	public interface PlaybackListener {
		/**
		 * Called from the prepared callback once playback has started.
		 */
		void onStart();
		void onStop();
		void onError();
	}
}
