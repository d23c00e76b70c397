/*
 * Runs a face-video verification: two distinct actions out of five are drawn at random, and their
 * PAG animations loop as prompts while the front camera streams NV21 preview frames to a worker
 * thread for face detection. The first frame with a face starts a MediaRecorder clip and a
 * one-second tick; at the ten-second tick recording stops and the clip is uploaded with the action
 * codes, and a success dialog follows when the server answers code 1. Faceless frames start a
 * second tick that turns the prompt red after one second and, at five seconds, stops the camera
 * and shows a failure dialog. Camera, recorder, timers and the flags faceDetected, frameBusy,
 * dialogShowing and noFaceTimerRunning are shared by the tick handlers, the frame path and
 * EventBus events, which act on them from the main thread.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.dialog.VerifyFailDialog;
import com.altavel.dating.bbw.wink.dialog.VerifySuccessDialog;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.data.Sentinel;
import com.altavel.dating.bbw.wink.data.IntHolder;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.tool.LogUtils;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.DeviceUtils;
import com.altavel.dating.bbw.wink.tool.FaceDetection;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadLocalRandom;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.libpag.PAGFile;
import org.libpag.PAGView;

import pub.devrel.easypermissions.EasyPermissions;

public class VerifyActionActivity extends ToolbarActivity {
	private Camera camera;
	private CameraPreviewView previewView;
	private LinearLayout previewContainer;
	private TextView timeText;
	private PAGView facePag1;
	private PAGView facePag2;
	private Handler noFaceHandler;
	private Handler recordTimeHandler;
	private Timer actionTimer;
	private Timer faceTimer;
	private long faceStartTime;
	private long actionStartTime;
    /**
     * The chosen action codes, replaced as a whole by pickRandomActions.
     */
    private Set<Integer> randomActionSet = new HashSet<>();
    /**
     * Asset names in the same order as verifyActions; setupPagAnimations reads only index 0 and 1,
     * so it must hold at least two entries.
     */
    private List<String> pagFiles = new ArrayList<>();
	private TextView statusText;
	private TextView actionTipText;
	private TextView tipText;
	private ImageView animationImage;
	private MediaRecorder recorder;
	private Camera.Parameters cameraParams;
	/**
	 * Equal to frontFacing, so startRecording always takes the front-camera orientation branch.
	 */
	private int cameraFacing = 1;
	private int pendingFlag = 0;
	private int frontFacing = 1; // front camera facing
	/**
	 * Set once a face frame starts recording; playPag shows the action prompt text only while it
	 * is true.
	 */
	private boolean faceDetected = false;
	/**
	 * Keeps each search to one no-face countdown; cleared when recording starts and by resetUi.
	 */
	private boolean noFaceTimerRunning = false;
	private boolean verified = false;
	/**
	 * True while a result dialog is up; startRecording and processFrame refuse to record until the
	 * Sentinel event clears it.
	 */
	private boolean dialogShowing = false;
	private boolean paused = false;
	/**
	 * Set when recording begins so later face frames cannot start a second recording;
	 * stopRecording clears it.
	 */
	private boolean frameBusy = false;
	private boolean isRecording = false;
	private SurfaceHolder surfaceHolder;
	/**
	 * Never reassigned in this class, so startRecording always computes recordingOrientation as (0
	 * + 90) % 360 = 90.
	 */
	private int rotation = 0;
	/**
	 * Never reassigned here, so the non-270 front branch runs and a recordingOrientation of 90
	 * becomes an orientation hint of 270.
	 */
	private int sensorOrientation = 90;
	/**
	 * Replaced in initCamera by the chosen camera size; processFrame decodes frames with these
	 * dimensions, so they must match the preview size.
	 */
	private int videoWidth = 640;
	private int videoHeight = 480;
	private String videoPath;
	/**
	 * Two distinct codes in the range 1 to 5, in draw order; uploadVideo sends them as "a,b".
	 */
	private List<Integer> verifyActions;
	private Bitmap lastFrame;
	private int videoBitRate = 1200000;
	private FrameProcessThread frameThread;
	private Handler frameHandler;
	/**
	 * With value 1 the preview view creates the frame thread and forwards every preview frame to
	 * it.
	 */
	private int frameMode = 1;
	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(Bundle instance) {
		super.onCreate(instance);
		setContentView(R.layout.verify_action);
		toolbarId = R.id.main_toolbar;
		titleViewId = R.id.toolbar_title;
		initToolbarTitle("");
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		// Startup requires this to be true, and onDestroy sets it false: camera unlock, the upload
		// at ten seconds and the success dialog all run only while it is set.
		BBWinkApp.loggingEnabled = true;

		facePag1 = findViewById(R.id.face_pag1);
		facePag2 = findViewById(R.id.face_pag2);
		actionTipText = findViewById(R.id.action_tip);
		animationImage = findViewById(R.id.animation);
		statusText = findViewById(R.id.search_face);
		tipText = findViewById(R.id.tip_bottom);
		timeText = findViewById(R.id.tv_time);
		previewContainer = findViewById(R.id.camera_preview);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPx(270), dpToPx(270));
		animationImage.setLayoutParams(layoutParams);
		pickRandomActions();
		// Codes come only from 1 to 5, so each one adds exactly one asset name and pagFiles stays
		// index-aligned with verifyActions.
		for (int i = 0; i < verifyActions.size(); i++) {
			switch (verifyActions.get(i)) {
				case 1:
					pagFiles.add("yey.pag");
					break;
				case 2:
					pagFiles.add("zay.pag");
					break;
				case 3:
					pagFiles.add("zyyaot.pag");
					break;
				case 4:
					pagFiles.add("openm.pag");
					break;
				case 5:
					pagFiles.add("sxyaot.pag");
					break;
			}
		}
		// Must follow the mapping loop, since it plays pagFiles.get(0) and later get(1).
		setupPagAnimations();

		if (!verified) {
			noFaceTimerRunning = false;
			// The camera opens only in the grant callback, so nothing below depends on it existing
			// yet.
			requestPermissions();
			statusText.setText(getResources().getString(R.string.search_face));
			statusText.setTypeface(Typeface.defaultFromStyle(0));
			statusText.setTextColor(getResources().getColor(R.color.f1a1a1a));
			tipText.setTextColor(getResources().getColor(R.color.gray_666666));
			animationImage.setImageResource(R.mipmap.video_up_black);
		}

		// Bound to the main looper because it is created here on the main thread; it receives
		// "hh:mm:ss" strings from the record timer's thread.
		recordTimeHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (null != timeText) {
							timeText.setText((String) msg.obj);
							// Ticks are matched by exact text, e.g. 1,000 ms elapsed gives 1
							// second and "00:00:01", which turns the frame green.
							if(((String)msg.obj).equals("00:00:01")){
								statusText.setTypeface(Typeface.defaultFromStyle(1));
								statusText.setTextColor(getResources().getColor(R.color.green));
								tipText.setTextColor(getResources().getColor(R.color.gray_666666));
								animationImage.setImageResource(R.mipmap.video_up_green);
							}
							if(((String)msg.obj).equals("00:00:10")){
								// Stopping the recorder before uploadVideo lets MediaRecorder
								// finish writing the MP4 at videoPath before it is read.
								releaseCamera();
								if (actionTimer != null){
									actionTimer.cancel();
								}
								if (BBWinkApp.loggingEnabled) {
									uploadVideo(videoPath);
								}
							}
						}
					}
				});
			}
		};

		// Counts from the start of a search: the first tick only recolours the hint, and the fifth
		// ends the attempt if no face has been seen.
		noFaceHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				runOnUiThread(new Runnable() {
					public void run() {
						if(((String)msg.obj).equals("00:00:01")) {
							if (!faceDetected){
								statusText.setText(getResources().getString(R.string.no_face));
								statusText.setTextColor(getResources().getColor(R.color.f244));
								tipText.setTextColor(getResources().getColor(R.color.gray_666666));
								animationImage.setImageResource(R.mipmap.video_up_red);
							}
						}
						if(((String)msg.obj).equals("00:00:05")) {
							if (!faceDetected) {
								releaseCamera();
								if (faceTimer != null) {
									faceTimer.cancel();
								}
								statusText.setText(getResources().getString(R.string.no_face));
								statusText.setTypeface(Typeface.defaultFromStyle(0));
								statusText.setTextColor(getResources().getColor(R.color.f244));
								tipText.setTextColor(getResources().getColor(R.color.f244));
								animationImage.setImageResource(R.mipmap.video_up_red);
								// Marks the attempt as finished; resetUi clears it for the next
								// try.
								verified = true;
								showNoFaceDialog();
							}
						}
					}
				});
			}
		};
	}

	private void pickRandomActions() {
		Set<Integer> result = new LinkedHashSet<>();
		// Duplicates are dropped by the set, so drawing continues until two distinct codes exist,
		// e.g. draws 3, 3, 5 give [3, 5]; insertion order fixes the play order.
		while(result.size() < 2) {
			result.add(randomAction());
		}
		randomActionSet = result;
		verifyActions = new ArrayList<>(randomActionSet);
	}

	private static int randomAction() {
		// The upper bound is exclusive, so the result is 1 to 5.
		return ThreadLocalRandom.current().nextInt(1,6);
	}

	@Override
	protected void onDestroy() {
		if (facePag1.isPlaying()) {
			facePag1.stop();
		}
		if (facePag2.isPlaying()) {
			facePag2.stop();
		}
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		// Timers are cancelled and handler queues emptied before closeCamera, so no pending tick
		// can stop recording or upload after teardown.
		if (faceTimer != null){
			faceTimer.cancel();
		}
		if (actionTimer != null){
			actionTimer.cancel();
		}
		recordTimeHandler.removeCallbacksAndMessages(null);
		noFaceHandler.removeCallbacksAndMessages(null);
		if (frameThread != null) {
			frameThread.quit();
		}
		// Unlike releaseCamera, this frees the device so other apps can open it.
		closeCamera();
		BBWinkApp.loggingEnabled = false;
		super.onDestroy();
	}

	private int dpToPx(int dpValue) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// E.g. 270 dp at density 2.75 gives 742.5, rounded to 743 px.
		return Math.round(dpValue * displayMetrics.density);
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		// Stops recording and preview but keeps the camera open, so onResume can restart the
		// preview on the same instance.
		releaseCamera();
		if (faceTimer != null){
			faceTimer.cancel();
		}
		if (actionTimer != null){
			actionTimer.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// paused is false on the first resume after onCreate, so this runs only when returning
		// from a pause with no dialog open.
		if(paused && !dialogShowing) {
			resetUi();
		}
	}

	private void releaseCamera() {
		// Also stops the preview, so no frames reach the worker until restartPreview.
		stopRecording();
		if (camera != null) {
			// Takes the camera back from MediaRecorder after the unlock in startRecording.
			camera.lock();
		}
	}

	private void closeCamera() {
		if (camera != null) {

			try {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.setPreviewDisplay(null);
				camera.release();
				// Cleared so that getCamera opens a fresh instance next time.
				camera = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The two views take turns: when one finishes its repeats it hides itself, shows the other and
	 * plays the other action, so the pair of prompts loops for as long as the screen lives.
	 */
	private void setupPagAnimations() {
		facePag1.setVisibility(View.VISIBLE);
		playPag(pagFiles.get(0), facePag1);

		facePag1.addListener(new PAGView.PAGViewListener() {
			@Override
			public void onAnimationStart(PAGView pagView) { }

			@Override
			public void onAnimationEnd(PAGView pagView) {
				facePag1.stop();
				facePag1.setVisibility(View.GONE);
				facePag2.setVisibility(View.VISIBLE);
				playPag(pagFiles.get(1), facePag2);
			}

			@Override
			public void onAnimationCancel(PAGView pagView) { }

			@Override
			public void onAnimationRepeat(PAGView pagView) { }
		});

		facePag2.addListener(new PAGView.PAGViewListener() {
			@Override
			public void onAnimationStart(PAGView pagView) { }

			@Override
			public void onAnimationEnd(PAGView pagView) {
				facePag2.stop();
				facePag2.setVisibility(View.GONE);
				facePag1.setVisibility(View.VISIBLE);
				playPag(pagFiles.get(0), facePag1);
			}

			@Override
			public void onAnimationCancel(PAGView pagView) { }

			@Override
			public void onAnimationRepeat(PAGView pagView) { }
		});
	}

	private void playPag(String fileName, PAGView pagView) {
		// Before a face is found, statusText keeps the search or no-face text and only the
		// animation changes.
		if (faceDetected) {
			switch (fileName) {
				case "yey.pag":
					statusText.setText(getResources().getString(R.string.signYeah));
					break;
				case "zay.pag":
					statusText.setText(getResources().getString(R.string.blink));
					break;
				case "zyyaot.pag":
					statusText.setText(getResources().getString(R.string.shakeHeadSide));
					break;
				case "openm.pag":
					statusText.setText(getResources().getString(R.string.openMouth));
					break;
				case "sxyaot.pag":
					statusText.setText(getResources().getString(R.string.shakeHeadUp));
					break;
				default:
					break;
			}
		}
		pagView.setComposition(PAGFile.Load(getAssets(), fileName));
		pagView.setRepeatCount(2);
		pagView.play();
	}

	/**
	 * Returns true only after recorder.start() succeeds; every caller releases the camera and
	 * cancels the record timer on false.
	 */
	private boolean startRecording() {

		if (null == camera || dialogShowing) {
			return false;
		}

		// Clearing the preview callback stops frames from reaching the worker thread while
		// recording runs.
		camera.setPreviewCallback(null);
		int recordingOrientation = (rotation + 90) % 360;

		if (isRecording) {
			return false;
		}

		if (camera == null) {
			camera = getCamera();
		}

		if (recorder == null) {
			recorder = new MediaRecorder();
		}

		// Parameters are fetched once and reused on later recordings.
		if (cameraParams == null) {
			if (camera != null) {
				cameraParams = camera.getParameters();
			}
		}

		if (cameraParams.getSupportedFocusModes().contains("continuous-video")) {
			cameraParams.setFocusMode("continuous-video");
		}

		camera.setParameters(cameraParams);
		// MediaRecorder can use the camera only after it is unlocked; setCamera follows for that
		// reason.
		if (camera != null && BBWinkApp.loggingEnabled && ! dialogShowing) {
			camera.unlock();
		}
		// Returns a recorder that may have been used before to its initial state before it is
		// configured.
		recorder.reset();
		recorder.setCamera(camera);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setVideoSize(videoWidth, videoHeight);

		if (cameraFacing == frontFacing) {
			if (sensorOrientation == 270) {
				if (recordingOrientation == 0) {
					recorder.setOrientationHint(180);
				} else if (recordingOrientation == 270) {
					recorder.setOrientationHint(270);
				} else {
					recorder.setOrientationHint(90);
				}
			} else {
				if (recordingOrientation == 90) {
					recorder.setOrientationHint(270);
				} else if (recordingOrientation == 270) {
					recorder.setOrientationHint(90);
				} else {
					recorder.setOrientationHint(recordingOrientation);
				}
			}
		} else {
			recorder.setOrientationHint(recordingOrientation);
		}

		// Low-end devices record at 400 kbps instead of the 1.2 Mbps default.
		if (DeviceUtils.isLowEndDevice()) {
			recorder.setVideoEncodingBitRate(400000);
		} else {
			recorder.setVideoEncodingBitRate(videoBitRate);
		}

		recorder.setPreviewDisplay(previewView.getHolder().getSurface());
		// Each recording gets a new timestamped path, which uploadVideo later reads and deletes.
		videoPath = createVideoPath();
		recorder.setOutputFile(videoPath);
		// Any prepare or start failure falls through to return false with isRecording still false.
		try {
			recorder.prepare();
			recorder.start();
			isRecording = true;
			return true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.i("CJT", "startRecord IllegalStateException");
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("CJT", "startRecord IOException");
		} catch (RuntimeException e) {
			Log.i("CJT", "startRecord RuntimeException");
		}
		return false;
	}

	private void stopRecording() {
		if (isRecording) {
			if (recorder != null) {
				// Listeners and the preview surface are detached before stopping so no callback
				// fires on a recorder that is being torn down.
				recorder.setOnErrorListener(null);
				recorder.setOnInfoListener(null);
				recorder.setPreviewDisplay(null);
				try {
					frameBusy = false;
					// MediaRecorder.stop throws a RuntimeException when no valid data was
					// captured, for example right after start; finally releases the recorder in
					// both cases.
					recorder.stop();
				} catch (RuntimeException  e) {
					e.printStackTrace();
					recorder = null;
					recorder = new MediaRecorder();
				} finally {
					if (recorder != null) {
						recorder.release();
					}
					recorder = null;
					isRecording = false;
				}
			}
		}

		// Runs whether or not a recording was active, so releaseCamera always ends the preview.
		stopPreview();
	}

	private void stopPreview() {

		if (null != camera) {
			try {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.setPreviewDisplay(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private void restartPreview() {
		if (camera != null && previewView != null && surfaceHolder != null) {
			// Reuses the surface callback to reattach the display and frame callback and restart
			// the preview; it needs the camera still open.
			previewView.surfaceCreated(surfaceHolder);
		}
	}

	private String createVideoPath() {
		Date now = new Date();
		// Names have one-second resolution, so two recordings in the same second share a file
		// name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(now.getTime());

		File mediaStorageDir = new File(getCacheDir(), "MyCameraApp");
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				// A null path reaches recorder.setOutputFile unchanged.
				return null;
			}
		}

		Log.e("Error", "getOutputMediaPath file path---" + mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");

		return mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4";
	}

	private void requestPermissions() {
		String[] perms = { Manifest.permission.RECORD_AUDIO,
				Manifest.permission.CAMERA };
		// initCamera runs only when the flag passed to onGranted is true; onDenied shows the
		// options dialog only when its own flag is true.
		XXPermissions.with(this).permission(perms).request(new OnPermissionCallback() {
			@Override
			public void onDenied(List<String> permsDenied, boolean isPerm) {
				if (isPerm) {
					AppHelper.showOptionsDialog(permsDenied, "Photos and Camera");
				}
			}
			@Override
			public void onGranted(List<String> permsDenied, boolean isPerm) {
				if (isPerm) {
					initCamera();
				}
			}
		});
	}

	private boolean hasCamera(Context context) {
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			return true;
		} else {
			return false;
		}
	}

	private void initCamera() {
		if (!hasCamera(this)) {
			return;
		}

		// Releases any earlier instance so getCamera opens a new one.
		closeCamera();
		camera = getCamera();
		if (camera == null) {
			return;
		}
		camera.setDisplayOrientation(90);
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();

		// Focus preference: continuous picture, then continuous video, then auto; otherwise the
		// default mode stays.
		if (focusModes != null && focusModes.size() > 0) {
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
		}

		// Preview, picture and recording share this size, and processFrame decodes frames with it.
		Camera.Size optimalSize = getBestPictureSize(parameters);
		videoWidth = optimalSize.width;
		videoHeight = optimalSize.height;
		parameters.setPreviewSize(videoWidth, videoHeight);
		parameters.setPreviewFrameRate(30);
		parameters.setPictureSize(videoWidth,videoHeight);
		// Must match the NV21 format that processFrame hands to YuvImage.
		parameters.setPreviewFormat(ImageFormat.NV21);
		camera.setParameters(parameters);
		// The view's surfaceCreated starts the preview and the per-frame callbacks.
		previewView = new CameraPreviewView(this, camera);
		previewContainer.addView(previewView);

	}

	// Picks the supported picture size, also a supported preview and video size, whose aspect
	// ratio is closest to square.
	private Camera.Size getBestPictureSize(Camera.Parameters parameters) {
		Camera.Size deltaRatioMinSize = null;
		float ratioTemplate = 1.0f;
		float minDeltaRatio = Float.MAX_VALUE;
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();

		for (Camera.Size size : parameters.getSupportedPictureSizes()) {
			Log.i("VerifyActionActivity", "Support size -> " + size.width + " x " + size.height);
			// A null video list means video uses the preview sizes, so only the preview check
			// applies then.
			if (!previewSizes.contains(size) || (videoSizes != null && !videoSizes.contains(size))) {
				continue;
			}

			float ratio = (float) size.width / size.height;
			// E.g. 640x480 has ratio 1.333 and delta 0.333, and 1280x720 has delta 0.778, so
			// 640x480 wins.
			float deltaRatio = Math.abs(ratioTemplate - ratio);

			// With <=, a tie goes to the later listed size.
			if (deltaRatio <= minDeltaRatio) {
				deltaRatioMinSize = size;
				minDeltaRatio = deltaRatio;
			}
		}
		// Throws if no listed size qualifies, since the result stays null.
		Log.i("VerifyActionActivity", "deltaRatioMin size -> "
				+ deltaRatioMinSize.width + " x "
				+ deltaRatioMinSize.height);
		return deltaRatioMinSize;
	}

	private void showSuccessDialog() {
		final Dialog dialog = new VerifySuccessDialog(this);
		// A dialog created on the line above is not yet showing, so the else branch shows it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		} else {
			// Recording stays blocked until onPhoto clears this flag.
			dialogShowing = true;
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	private void showNoFaceDialog() {
		final Dialog dialog = new VerifyFailDialog(this);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		} else {
			dialogShowing = true;
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	public Camera getCamera() {
		if (camera == null) {
			CameraThread thread = new CameraThread("camera thread");
			// The caller holds the thread's monitor until wait() releases it, so wake() cannot
			// notify before the caller waits and the signal is not lost.
			synchronized(thread) {
				thread.openCameraAndWait();
			}
		}
		return camera;
	}

	private void openCamera() {
		try {
			// On failure camera stays null, and callers such as initCamera return early.
			camera = Camera.open(1);
		} catch (Exception e) {
			Log.d("VerifyActionActivity", "camera is not available");
		}
	}

	// Opens the camera on its own looper thread and blocks the caller until it is done.
	private class CameraThread extends HandlerThread {

		/**
		 * Posts work to this thread's own looper, which exists once start() has run in the
		 * constructor.
		 */
		Handler handler;

		public CameraThread(String name) {
			super(name);
			start();
			handler = new Handler(getLooper());
		}

		synchronized void wake() {
			notify();
		}

		void openCameraAndWait() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					openCamera();
					wake();
				}
			});

			try {
				wait();
			} catch (InterruptedException e) {
				Log.w("VerifyActionActivity", "wait was interrupted");
			}
		}
	}

	/**
	 * Decodes and runs face detection on preview frames off the camera callback thread; message
	 * what 1 carries one NV21 buffer.
	 */
	public class FrameProcessThread extends HandlerThread implements Handler.Callback {

		public FrameProcessThread(String name) {
			super(name);
			start();
		}

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {

				case 1:
					handleFrame((byte[]) msg.obj);
					return true;
			}
			return false;
		}

		private void handleFrame(byte[] data) {
			processFrame(data);
		}
	}

	public void processFrame(byte[] data) {
		if (data == null) return;

		YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, videoWidth, videoHeight, null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Full-quality JPEG of the whole frame, decoded again below into a Bitmap that
		// FaceDetection can read.
		yuvImage.compressToJpeg(new Rect(0, 0, videoWidth, videoHeight), 100, baos);
		byte[] rawImage = baos.toByteArray();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;

		lastFrame = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
		final boolean hasFace = FaceDetection.countFaces(lastFrame) > 0;
		// A frame with a face is kept in lastFrame; a faceless one is recycled at once.
		if (!hasFace) {
			lastFrame.recycle();
		}

		// Camera, recorder and flags are handled on the main thread, like the timer handlers.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (camera == null) {
					return;
				}
				// Face frames while recording or while a dialog is up fall to the else branch,
				// which starts the no-face countdown only if none is running.
				if (hasFace && !frameBusy && !dialogShowing) {
					faceDetected = true;
					frameBusy = true;
					if (faceTimer != null) {
						faceTimer.cancel();
					}
					if (startRecording()) {
						noFaceTimerRunning = false;
						startRecordTimer();
					} else {
						// A failed start releases the camera, so frames stop until the preview is
						// restarted.
						releaseCamera();
						if (actionTimer != null){
							actionTimer.cancel();
						}
					}
				} else {
					if (!noFaceTimerRunning) {
						startNoFaceTimer();
						noFaceTimerRunning = true;
					}
				}
			}
		});
	}

	public void startNoFaceTimer() {
		// Elapsed time is measured from here on a monotonic clock, so changes to the wall clock do
		// not move the ticks.
		faceStartTime = SystemClock.elapsedRealtime();
		faceTimer = new Timer();
		faceTimer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				long millis = SystemClock.elapsedRealtime() - faceStartTime;
				// E.g. 5,020 ms gives 5 seconds and "00:00:05", the tick that ends a faceless
				// attempt.
				int seconds =(int) (millis / 1000);
				String hh = new DecimalFormat("00").format(seconds / 3600);
				String mm = new DecimalFormat("00").format(seconds % 3600 / 60);
				String ss = new DecimalFormat("00").format(seconds % 60);
				String timeString = new String(hh + ":" + mm + ":" + ss);
				Message msg = new Message();
				msg.obj = timeString;
				// Sent from the Timer's thread; the handler applies the UI changes on the main
				// thread.
				noFaceHandler.sendMessage(msg);
			}
		}, 0, 1000);
	}

	public void startRecordTimer() {
		// Each call replaces actionTimer with a new Timer whose first tick, "00:00:00", fires at
		// once.
		actionStartTime = SystemClock.elapsedRealtime();
		actionTimer = new Timer();
		actionTimer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				long millis = SystemClock.elapsedRealtime() - actionStartTime;
				// E.g. 10,003 ms gives 10 seconds and "00:00:10", which triggers the upload.
				int seconds =(int) (millis / 1000);
				String hh = new DecimalFormat("00").format(seconds / 3600);
				String mm = new DecimalFormat("00").format(seconds % 3600 / 60);
				String ss = new DecimalFormat("00").format(seconds % 60);
				String timeString = new String(hh + ":" + mm + ":" + ss);
				Message msg = new Message();
				msg.obj = timeString;
				recordTimeHandler.sendMessage(msg);
			}
		}, 0, 1000);
	}

	/**
	 * Shows the camera preview as a fixed 245 dp circle and passes each preview frame to a new
	 * frame-processing thread; it quits any earlier thread when it is built.
	 */
	public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

		/**
		 * -1 means no fixed size has been set, so onMeasure falls back to the default measuring.
		 */
		private int previewWidth = -1;
		private int previewHeight = -1;

		public CameraPreviewView(Context context, Camera camera) {
			super(context);
			initFocus();

			surfaceHolder = getHolder();
			setFixedSize(surfaceHolder, dpToPx(245), dpToPx(245));

			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			if (frameMode == 1) {
				if (frameThread != null) {
					frameThread.quit();
				}
				frameThread = new FrameProcessThread("process frame");
				frameHandler = new Handler(frameThread.getLooper(), frameThread);
			}

		}

		private void initFocus() {
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		public void setFixedSize(SurfaceHolder surfaceHolder, int width, int height) {
			previewWidth = width;
			previewHeight = height;

			surfaceHolder.setFixedSize(previewWidth, previewHeight);
			requestLayout();
			invalidate();
		}

		// Clips the preview to a circle.
		@Override
		public void draw(Canvas canvas) {

			Path path = new Path();

			int width = getWidth();
			int height = getHeight();
			int center_x = width >> 1;
			int center_y = height >> 1;
			// E.g. a 674 x 674 view gives centre (337, 337) and radius 337.
			int radius = Math.min(center_x, center_y);

			path.addCircle(center_x, center_y, radius, Path.Direction.CW);

			PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			canvas.setDrawFilter(paintFlagsDrawFilter);
			// From API 26 clipPath(Path) intersects with the current clip; earlier versions are
			// given REPLACE explicitly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				canvas.clipPath(path);
			} else {
				canvas.clipPath(path, Region.Op.REPLACE);
			}
			super.draw(canvas);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			if (-1 != previewWidth && -1 != previewHeight) {
				setMeasuredDimension(previewWidth, previewHeight);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			try {
				// SurfaceView skips drawing by default; this lets the circle clip in draw run.
				setWillNotDraw(false);
				holder.addCallback(this);
				camera.setPreviewDisplay(holder);
				camera.setPreviewCallback(this);
				camera.startPreview();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
								   int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Stops the preview but leaves the camera open for restartPreview.
			if (holder.getSurface() == null) {
				return;
			}
			Log.i("verifyActivity", "surfaceDestroyed------");
			holder.removeCallback(this);

			if (camera != null) {

				try {
					camera.setPreviewCallback(null);
					camera.stopPreview();
					camera.setPreviewDisplay(null);
					Log.i("VerifyActionActivity", "=== Destroy Camera ===");
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Log.i("VerifyActionActivity", "=== Camera  Null===");
			}
		}


		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {

			if(frameMode == 1) {
				// Only hands the buffer to the worker, so the camera callback returns at once.
				frameHandler.obtainMessage(1, data).sendToTarget();
			}
		}
	}

	/**
	 * Applies the same record-or-countdown choice as processFrame, driven by an IntHolder where 1
	 * means a face was found; startRecording still refuses while a dialog is up.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onVideoEvent(IntHolder ih) {
		if (ih.value == 1) {
			faceDetected = true;
			frameBusy = true;
			if (faceTimer != null) {
				faceTimer.cancel();
			}
			if (startRecording()) {
				noFaceTimerRunning = false;
				startRecordTimer();
			} else {
				releaseCamera();
				if (actionTimer != null){
					actionTimer.cancel();
				}
			}
		} else {
			if (!noFaceTimerRunning) {
				startNoFaceTimer();
				noFaceTimerRunning = true;
			}
			// Drops the kept frame bitmap so it is not held once no face is seen.
			if (lastFrame != null) {
				lastFrame.recycle();
			}
			lastFrame = null;
		}
	}

	/**
	 * A Sentinel event closes the dialog state and starts a new search.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPhoto(Sentinel s) {
		dialogShowing = false;
		resetUi();
	}

	/**
	 * Clears per-attempt flags and restores the black search look; the no-face countdown starts
	 * again with the next faceless frame.
	 */
	private void resetUi() {
		verified = false;
		faceDetected = false;
		noFaceTimerRunning = false;
		restartPreview();
		statusText.setText(getResources().getString(R.string.search_face));
		statusText.setTypeface(Typeface.defaultFromStyle(0));
		statusText.setTextColor(getResources().getColor(R.color.f1a1a1a));
		tipText.setTextColor(getResources().getColor(R.color.gray_666666));
		animationImage.setImageResource(R.mipmap.video_up_black);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the result so EasyPermissions can deliver it.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	private void uploadVideo(String filePath) {
		RequestParams params = new RequestParams();
		params.put("type", 7);
		// E.g. actions [3, 5] send "3,5".
		params.put("verify_action", verifyActions.get(0) + "," + verifyActions.get(1));
		params.put("video_verify", "video_file");
		final File file = new File(filePath);
		try {
			params.put("video_file", file, "video/mp4", null);
		} catch (IOException e) {
			// The toast tells the user the upload failed; no request is sent.
			Log.e("VerifyActionActivity", "Load video file failed.", e);
			Toast.makeText(this, R.string.video_upload_error, Toast.LENGTH_SHORT).show();
			return;
		}

		ApiClient.getInstance().postWithContext(VerifyActionActivity.this, "base/upload_img", params, new ApiClient.ApiCallback() {
			@Override
			public void onSuccess2(JSONObject timeline) {
				// The local clip is deleted on both server replies.
				file.delete();
				int checkStatus = timeline.optInt("code");
				// The profile object and stored preferences get status 2 whatever code the server
				// returned; only code 1 shows the success dialog.
				UserProfileManager.getInstance().getUserInfo().setVerifyStatus(2);
				BBWinkApp.getPreferenceStore().putInt("profile", "verify_status", 2);
				if (checkStatus == 1){
					verified = true;
					if (BBWinkApp.loggingEnabled) {
						showSuccessDialog();
					}
				}
			}

			@Override
			public void onError(JSONObject timeline) {
				file.delete();
				LogUtils.logError("VerifyActionActivity", R.string.video_upload_error, timeline);
			}
		});
	}
}
