/*
 * Runs a face-check video recording: the front camera preview feeds throttled frames to a
 * background "face" thread, where FrameProcessor detects faces and reports through resultHandler
 * and EventBus to onVideoEvent on the main thread. After more than five face frames it records an
 * MP4, and at ten seconds of recording it uploads the file with two random action ids; five
 * seconds without a face shows a failure dialog. Flags such as faceFound, recording,
 * dialogShowing, verified and paused gate each step, and resetUi clears them for a new attempt.
 * Camera setup waits for the preview surface and for camera and microphone permission.
 */
package com.altavel.dating.bbw.wink.PictureSelect.TestPreview;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.PictureSelect.Face.FaceDetectorHelper;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.dialog.VerifyFailDialog;
import com.altavel.dating.bbw.wink.dialog.VerifySuccessDialog;
import com.altavel.dating.bbw.wink.data.IntHolder;
import com.altavel.dating.bbw.wink.data.Sentinel;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.DeviceUtils;
import com.altavel.dating.bbw.wink.tool.LogUtils;
import com.altavel.dating.bbw.wink.tool.ToastUtils;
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

/**
 * Acts as its own SurfaceHolder callback, so the preview surface lifecycle drives camera setup,
 * and as its own preview callback, so raw frames arrive in onPreviewFrame.
 */
public class CameraTestActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {


    private CameraPreviewView previewView;
    private LinearLayout previewContainer;


    private CameraController cameraController;
    private Camera camera;    //相机
    /**
     * Sized in setupCamera to width * height * 3 / 2 bytes, one NV21 frame, and handed back to the
     * camera after every frame so the same array is refilled.
     */
    private byte[] previewBuffer; //预览数据缓存

    /**
     * Created anew by each startFaceTimer call; cancelled when a face is found, on pause, when the
     * surface goes away, and at the five-second timeout.
     */
    private Timer faceTimer;    //检测人脸定时器
    private Timer recordTimer;  //视频录制时间定时器

    private boolean faceFound = false;
    private boolean faceTimerStarted = false;
    private boolean verified = false;

    private LinearLayout backView;
    private PAGView facePag1;
    private PAGView facePag2;

    private TextView actionTipText;
    private ImageView animationImage;
    private TextView searchFaceText;
    private TextView tipBottomText;
    private TextView timeText;


    /**
     * Only read by startRecording and never assigned in this class, so the record rotation
     * computed there is 90.
     */
    private int deviceRotation = 0; //反向旋转角度
    /**
     * Compared with 270 in startRecording to choose the front-camera orientation table; no code
     * here changes it from 90.
     */
    private int sensorOrientation = 90; //反向旋转角度

    /**
     * Default recording size, replaced in setupCamera when the controller reports a video size.
     */
    private int videoWidth = 640;
    private int videoHeight = 480;
    /**
     * Used as the encoder bit rate unless DeviceUtils reports a low-end device, which gets 400000.
     */
    private int videoBitRate  = 1200000;

    /**
     * 位置随机操作
     */
    private Set<Integer> randomActionSet = new HashSet<>();
    /**
     * Two distinct ids from 1 to 5 in the order they were drawn; uploadVideo reads indexes 0 and
     * 1, so it relies on pickRandomActions having run.
     */
    private List<Integer> actionIds;

    /**
     * One animation file per entry of actionIds, in the same order; startPagAnimations alternates
     * between indexes 0 and 1.
     */
    private List<String> pagFileNames = new ArrayList<>();
    private Handler recordTimeHandler;
    private Handler faceTimeHandler;
    /**
     * Both start times are SystemClock.elapsedRealtime values, which the timer tasks subtract to
     * get whole elapsed seconds.
     */
    private long recordStartTime;
    private long faceStartTime;


    /**
     * Set by onVideoEvent when recording is started, and while true resultHandler posts only "no
     * start" events; cleared on failure, by releaseRecorder and by a Sentinel event.
     */
    private boolean recording = false;  //录像状态
    /**
     * True only once prepare and start have both succeeded; it blocks a second start and is what
     * lets releaseRecorder stop the recorder.
     */
    private boolean recorderActive = false;  //录像状态
    private boolean paused = false;

    /**
     * Matches frontFacing, so startRecording always takes the front-camera branch of the
     * orientation hint table.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private int backFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int frontFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private MediaRecorder mediaRecorder;
    private String currentVideoPath;

    /**
     * 人脸检测辅助类
     */
    private FaceDetectorHelper faceDetectorHelper;
    /**
     * 人脸检测独立的子线程
     */
    private HandlerThread faceThread;
    private Handler faceHandler;




    // message.what
    private final static int MSG_BACK_SHOW = 1;
    // message.getData().getInt()
    private final static int FACE_TYPE_NO_FACE = -1;
    /**
     * Values carried under the "type" key of the result bundle; FrameProcessor leaves the type at
     * 0 when the first face slot is null.
     */
    private final static int FACE_TYPE_HAVE_FACE = 1;


    /**
     * Timestamp of the last frame sent for detection, used by onPreviewFrame to let through at
     * most one frame every 300 ms.
     */
    long lastFrameTime = 0;
    /**
     * Only written into the timing text sent with each detection result.
     */
    int faceDegrees = 0;
    /**
     * 描述摄像头的旋转方向,有效值应该是（0,90,180,270）
     */
    int displayOrientation = 0;





    /**
     * While a face has been found, the file name selects the matching instruction string for
     * searchFaceText; an unknown name leaves the text as it is. The animation then loads from
     * assets and plays with a repeat count of 2.
     */
    private void playPag(String fileName,PAGView pagView) {
    if(faceFound){
        switch (fileName){
            case "yey.pag":
                searchFaceText.setText(getResources().getString(R.string.signYeah));
                break;
            case "zay.pag":
                searchFaceText.setText(getResources().getString(R.string.blink));
                break;
            case "sxyaot.pag":
                searchFaceText.setText(getResources().getString(R.string.shakeHeadUp));
                break;
            case "openm.pag":
                searchFaceText.setText(getResources().getString(R.string.openMouth));
                break;
            case "zyyaot.pag":
                searchFaceText.setText(getResources().getString(R.string.shakeHeadSide));
                break;
        }
    }
        pagView.setComposition(PAGFile.Load(getAssets(), fileName));
        pagView.setRepeatCount(2);
        pagView.play();
    }



    /**
     * Builds a fresh VerifyFailDialog on each call; setting dialogShowing makes startRecording
     * refuse and resultHandler stop posting start events. The dialog cannot be cancelled by back
     * or by touching outside it.
     */
    private void showQuitDialog() {
        final Dialog dialog = new VerifyFailDialog(CameraTestActivity.this);
        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialogShowing = true;
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Same pattern as showQuitDialog but with VerifySuccessDialog, shown after an upload answered
     * with code 1.
     */
    private void showWarnDialog() {
        final Dialog dialog = new VerifySuccessDialog(CameraTestActivity.this);
        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialogShowing = true;
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * 设置pag动画
     */
    private void startPagAnimations() {
        // The two PAG views take turns without end: when one finishes it is hidden and the other
        // plays the other file. Needs pagFileNames to hold at least two entries, which
        // initActionList provides.
        facePag1.setVisibility(View.VISIBLE);
        playPag(pagFileNames.get(0), facePag1);
        // Each listener is added on every call, so this method is meant to run once, from
        // initActionList.
        facePag1.addListener(new PAGView.PAGViewListener() {
            @Override
            public void onAnimationStart(PAGView pagView) {

            }

            @Override
            public void onAnimationEnd(PAGView pagView) {
                facePag1.stop();
                facePag1.setVisibility(View.GONE);
                facePag2.setVisibility(View.VISIBLE);
                playPag(pagFileNames.get(1), facePag2);
            }

            @Override
            public void onAnimationCancel(PAGView pagView) {

            }

            @Override
            public void onAnimationRepeat(PAGView pagView) {

            }
        });

        facePag2.addListener(new PAGView.PAGViewListener() {
            @Override
            public void onAnimationStart(PAGView pagView) {

            }

            @Override
            public void onAnimationEnd(PAGView pagView) {
                facePag2.stop();
                facePag2.setVisibility(View.GONE);
                facePag1.setVisibility(View.VISIBLE);
                playPag(pagFileNames.get(0), facePag1);
            }

            @Override
            public void onAnimationCancel(PAGView pagView) {

            }

            @Override
            public void onAnimationRepeat(PAGView pagView) {

            }
        });

    }

    /**
     * 用于获取视频文件的存储位置和存储环境的对象
     */
    private String createVideoFilePath() {
        // Create a media file name
        Date myDate = new Date();
        // The name has one-second resolution, giving paths of the form
        // <cache>/MyCameraApp/VID_yyyyMMdd_HHmmss.mp4.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(myDate.getTime());
        File mediaStorageDir = new File(getCacheDir(), "MyCameraApp");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                // Returns null when the cache subdirectory cannot be created; otherwise the path
                // string, without creating the file.
                return null;
            }
        }
        Log.e("Error", "getOutputMediaPath file path---" + mediaStorageDir.getPath() + File.separator +
                "VID_" + timestamp + ".mp4");

        return mediaStorageDir.getPath() + File.separator + "VID_" + timestamp + ".mp4";
    }


    /**
     * Order matters: the camera is opened before sizes are read, the frame buffer exists before it
     * is registered, and the display orientation is set before any frame reaches FrameProcessor.
     */
    private void setupCamera(SurfaceHolder holder) {


        cameraController.openCamera();
        //初始化人脸识别视频帧数据
        Size size = cameraController.getPreviewSize();
        // Example: a 640x480 preview gives 307200 * 3 / 2 = 460800 bytes.
        previewBuffer = new byte[size.getWidth() * size.getHeight() * 3 / 2]; //配置预览缓存
        //初始化视频camera采样 视频大小
        Camera.Size videoSize = cameraController.getVideoSize();
        // Keeps the 640x480 defaults when the controller reports no video size.
        if (!AppHelper.isEmptyValue(videoSize)) {
            videoWidth = videoSize.width;
            videoHeight = videoSize.height;
        }

        cameraController.setPreviewDisplay(holder);
        camera = cameraController.getCamera();
        // Always uses the front camera id; this call also stores displayOrientation, which
        // FrameProcessor reads to rotate frames.
        setCameraDisplayOrientation(CameraTestActivity.this, Camera.CameraInfo.CAMERA_FACING_FRONT, camera);

        //准备视频帧数据缓存
        cameraController.setPreviewCallbackWithBuffer(this, previewBuffer);

    }

    /**
     * 初始化检测动作
     */
    private void initActionList() {
        // 随机选择指定数量的不重复数
        pickRandomActions();
        // Maps each id to an animation file, ids 1 to 5 each to their own file; for actionIds [3,
        // 1] the list becomes "zyyaot.pag", "yey.pag".
        for (int i = 0; i < actionIds.size(); i++) {
            int action = actionIds.get(i);
            switch (action) {
                case 1:
                    pagFileNames.add("yey.pag");
                    break;
                case 2:
                    pagFileNames.add("zay.pag");
                    break;
                case 3:
                    pagFileNames.add("zyyaot.pag");
                    break;
                case 4:
                    pagFileNames.add("openm.pag");
                    break;
                case 5:
                    pagFileNames.add("sxyaot.pag");
                    break;
            }

        }

        startPagAnimations();
    }

    /**
     * 初始化Handler
     */
    private void initHandlers() {

        // Puts the prompt into its neutral "searching" state unless a result has already been
        // reached.
        if (!verified) {
            searchFaceText.setText(getResources().getString(R.string.search_face));
            searchFaceText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            searchFaceText.setTextColor(getResources().getColor(R.color.f1a1a1a));

            tipBottomText.setTextColor(getResources().getColor(R.color.gray_666666));
            animationImage.setImageResource(R.mipmap.video_up_black);
        }
        /**
         * 录像计时Handler
         */
        recordTimeHandler = new Handler() {
            // Runs on the main thread because the Handler is built in onCreate; msg.obj is the
            // "hh:mm:ss" string from startRecordTimer. At one second the prompt turns green; at
            // ten seconds the recorder is released, the timer cancelled and the file uploaded
            // while BBWinkApp.loggingEnabled is set.
            public void handleMessage(Message msg) {

                if (timeText != null) {
                    timeText.setText((String) msg.obj);
                    if (((String) msg.obj).equals("00:00:01")) {
                        searchFaceText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        searchFaceText.setTextColor(getResources().getColor(R.color.green));

                        tipBottomText.setTextColor(getResources().getColor(R.color.gray_666666));
                        animationImage.setImageResource(R.mipmap.video_up_green);
                    } else if (((String) msg.obj).equals("00:00:10")) {
                        stopRecordTimers();
                        if (recordTimer != null) {
                            recordTimer.cancel();
                        }

                        if (BBWinkApp.loggingEnabled) {
                            uploadVideo(currentVideoPath);
                        }
                    }
                }


            }
        };

        /**
         * 人脸检测计时handle
         */
        faceTimeHandler = new Handler() {
            // Fed by startFaceTimer; it acts only while no face has been found. At one second it
            // shows the red "no face" prompt; at five seconds it releases the recorder, stops the
            // timer, marks the check finished so onResume will not reset it, and shows the failure
            // dialog.
            public void handleMessage(Message msg) {

                if (((String) msg.obj).equals("00:00:01") && !faceFound) {
                    searchFaceText.setText(getResources().getString(R.string.no_face));
                    searchFaceText.setTextColor(getResources().getColor(R.color.f244));

                    tipBottomText.setTextColor(getResources().getColor(R.color.gray_666666));
                    animationImage.setImageResource(R.mipmap.video_up_red);
                } else if (((String) msg.obj).equals("00:00:05") && !faceFound) {

                    stopRecordTimers();
                    if (faceTimer != null) {
                        faceTimer.cancel();
                    }
                    searchFaceText.setText(getResources().getString(R.string.no_face));
                    searchFaceText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    searchFaceText.setTextColor(getResources().getColor(R.color.f244));

                    tipBottomText.setTextColor(getResources().getColor(R.color.f244));
                    animationImage.setImageResource(R.mipmap.video_up_red);

                    verified = true;

                    showQuitDialog();


                }


            }
        };

    }

    /**
     * The preview view is added to its container 100 ms later, so surfaceCreated, and with it
     * camera setup, happens only after that delay.
     */
    private void bindViews() {

        previewContainer = findViewById(R.id.camera_preview);

        backView = findViewById(R.id.back);

        //获取pag camera
        facePag1 = findViewById(R.id.face_pag1);
        facePag2 = findViewById(R.id.face_pag2);

        //获取随机显示动作提示
        actionTipText = findViewById(R.id.action_tip);
        animationImage = findViewById(R.id.animation);
        searchFaceText = findViewById(R.id.search_face);
        tipBottomText = findViewById(R.id.tip_bottom);

        timeText = findViewById(R.id.tv_time);


        // The back button finishes the screen and then applies the slide transition.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
                applySlideTransition();
            }
        });


        // Registering this activity before the view is attached means the first surfaceCreated
        // call is not missed.
        previewView = new CameraPreviewView(this);
        previewView.getHolder().addCallback(this);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                previewContainer.addView(previewView);
                previewView.setZOrderMediaOverlay(true);
            }
        }, 100);

    }


    /**
     * Clears every per-attempt flag and the face counter so the next face events can start a new
     * recording, and faceTimerStarted = false lets the next no-face event start a fresh face
     * timer.
     */
    private void resetUi() {

        verified = false;
        faceFound = false;
        faceTimerStarted = false;
        faceCount = 0;
        dialogShowing = false;
        // When called from onResume, paused is still true here, so the preview is started by the
        // surface callbacks instead.
        if (!paused) {
            //开启预览
            cameraController.startPreview();
        }

        searchFaceText.setText(getResources().getString(R.string.search_face));
        searchFaceText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        searchFaceText.setTextColor(getResources().getColor(R.color.f1a1a1a));

        tipBottomText.setTextColor(getResources().getColor(R.color.gray_666666));
        animationImage.setImageResource(R.mipmap.video_up_black);

    }


    /**
     * Draws from 1 to 5 until two distinct values are held; the LinkedHashSet drops repeats and
     * keeps draw order, so draws 4, 4, 2 give [4, 2].
     */
    private void pickRandomActions() {
        Set<Integer> randomSet = new LinkedHashSet<>();
        // Ends quickly in practice because each draw after the first has a four-in-five chance of
        // being new.
        while (randomSet.size() < 2) {
            int randomNumber = randomAction(); // 生成 1 到 5 之间的随机数
            randomSet.add(randomNumber);
        }
        randomActionSet = randomSet;
        actionIds = new ArrayList<>(randomActionSet);
    }

    /**
     * nextInt's upper bound is exclusive, so nextInt(1, 6) yields 1 to 5 inclusive.
     */
    private static int randomAction() {
        // ThreadLocalRandom.current().nextInt(min, max + 1)
        return ThreadLocalRandom.current().nextInt(1, 5 + 1);
    }

    /**
     * Only releases the recorder; callers cancel the Timer objects themselves.
     */
    private void stopRecordTimers() {
        releaseRecorder();
    }

    /**
     * 视频录制
     */
    private boolean startRecording() {

        //当前存在的时候才去启动录制，如果camera资源不存在，即用户在整个过程存在退出操作就不再去录制
        if (camera != null && !dialogShowing) {

            // Removing the preview callback stops frames going to face detection while recording;
            // discardRecorder puts the buffered callback back if starting fails.
            camera.setPreviewCallback(null);
            // With deviceRotation 0 this gives 90, and the modulo keeps the value within 0 to 359.
            int previewRotation = deviceRotation + 90;
            int recordRotation = previewRotation % 360;


            // A second start while the recorder runs returns false, which onVideoEvent treats as a
            // failure.
            if (recorderActive) {
                return false; // 如果已经在录制就直接返回
            }

            // 如果 mediaRecorder 为 null，创建一个新的实例
            if (mediaRecorder == null) {
                mediaRecorder = new MediaRecorder();
            }

            // MediaRecorder.setCamera needs the camera unlocked from this process; that unlock
            // happens only while BBWinkApp.loggingEnabled is true, which onCreate sets.
            if (camera != null && BBWinkApp.loggingEnabled) {
                if (camera != null && !dialogShowing) {
                    camera.unlock();
                }
            }

            // reset returns a reused recorder to its initial state; the setters then follow
            // MediaRecorder's required order of sources, then output format, then encoders and
            // size.
            mediaRecorder.reset();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoSize(videoWidth, videoHeight);


            // 配置 MediaRecorder 参数

            if (cameraFacing == frontFacing) {
                // Front camera table: with sensorOrientation 270, rotation 0 gives a hint of 180,
                // 270 stays 270 and anything else gives 90; otherwise 90 and 270 swap and 0 or 180
                // pass through. With the defaults here, 90 becomes a hint of 270.
                if (sensorOrientation == 270) {
                    if (recordRotation == 0) {
                        mediaRecorder.setOrientationHint(180);
                    } else if (recordRotation == 270) {
                        mediaRecorder.setOrientationHint(270);
                    } else {
                        mediaRecorder.setOrientationHint(90);
                    }
                } else {
                    if (recordRotation == 90) {
                        mediaRecorder.setOrientationHint(270);
                    } else if (recordRotation == 270) {
                        mediaRecorder.setOrientationHint(90);
                    } else {
                        mediaRecorder.setOrientationHint(recordRotation);
                    }
                }

            } else {
                mediaRecorder.setOrientationHint(recordRotation);
            }


            // 设置 MediaRecorder 参数
            if (DeviceUtils.isLowEndDevice()) {
                // Low-end devices record at 400 kbit/s instead of videoBitRate.
                mediaRecorder.setVideoEncodingBitRate(400000); // 根据需要设置比特率
            } else {
                mediaRecorder.setVideoEncodingBitRate(videoBitRate); // 根据需要设置比特率
            }

            // 设置预览显示
            mediaRecorder.setPreviewDisplay(previewView.getHolder().getSurface());
            // 设置输出文件
            currentVideoPath = createVideoFilePath();
            // The path is kept in currentVideoPath so the ten-second tick in recordTimeHandler can
            // upload the same file.
            mediaRecorder.setOutputFile(currentVideoPath);

            // On any failure discardRecorder relocks the camera and restores face detection, and
            // false lets onVideoEvent clear the recording flag so later face frames can try again.
            try {
                // 准备录制
                mediaRecorder.prepare();
                // 开始录制
                mediaRecorder.start();
                recorderActive = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.i("CamRec", "startRecord IllegalStateException");
                // 处理 IllegalStateException 异常
                discardRecorder();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("CamRec", "startRecord IOException");
                discardRecorder();
                return false;
            } catch (RuntimeException e) {
                Log.i("CamRec", "startRecord RuntimeException");
                discardRecorder();
                return false;
            }

            // 如果所有代码都正常执行，返回 true
            return true;

        }

        return false;

    }

    /**
     * Frees the half-set-up recorder, locks the camera back to this process and re-registers the
     * buffered preview callback so detection resumes.
     */
    private void discardRecorder() {
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
        camera.lock();
        cameraController.setPreviewCallbackWithBuffer(this, previewBuffer);
    }

    /**
     * Stops and frees the recorder only if it actually started; the controller is told recording
     * stopped in every case.
     */
    private void releaseRecorder() {
        if (recorderActive) {
            if (mediaRecorder != null) {
                // Listeners and the preview surface are detached before stop so no callbacks reach
                // a recorder that is being released.
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);
                mediaRecorder.setPreviewDisplay(null);
                try {
                    recording = false;
                    // stop throws if nothing valid was recorded. The finally block releases the
                    // recorder either way, and the field always ends null.
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    if (mediaRecorder != null) {
                        mediaRecorder.release();
                    }
                    mediaRecorder = null;
                    recorderActive = false;
                }
            }
        }
        // Runs even when nothing was recording, for example from onPause before any face was
        // found.
        cameraController.onRecordingStopped();
    }


    /**
     * 上传视频信息
     */
    private void uploadVideo(String videoPath) {


        // Builds a multipart request with type 7, the two action ids joined by a comma and the
        // video file under "video_file", then posts it to base/upload_img.
        RequestParams params = new RequestParams();
        params.put("type", 7);
        // Example: actionIds [3, 1] gives "3,1".
        params.put("verify_action", String.valueOf(actionIds.get(0))+","+String.valueOf(actionIds.get(1)));
        params.put("video_verify", "video_file");

        final File video = new File(videoPath);
        // If the file cannot be attached, an error toast is shown and no request is sent.
        try {
            params.put("video_file", video, "video/mp4", null);
        } catch (
                IOException e) {
            Log.e("CameraTestActivity", "Load video file failed.", e);
            ToastUtils.show(R.string.video_upload_error);
            return;
        }


        ApiClient.getInstance().postWithContext(CameraTestActivity.this, "base/upload_img", params, new ApiClient.ApiCallback() {


            @Override
            public void onSuccess2(JSONObject response) {
                // The local video is deleted on both success and error, so each recording is
                // uploaded at most once.
                video.delete();

                int code = response.optInt("code");
                // Verify status 2 is written to the profile and the preference store on every
                // success response, whatever its code.
                UserProfileManager.getInstance().getUserInfo().setVerifyStatus(2);
                BBWinkApp.getPreferenceStore().putInt("profile", "verify_status", 2);

                // Only code 1 marks the check finished and, while loggingEnabled is set, shows the
                // success dialog.
                if (code == 1) {
                    verified = true;

                    if (BBWinkApp.loggingEnabled) {
                        showWarnDialog();
                    }


                }


            }

            @Override
            public void onError(JSONObject errorResponse) {
                // Errors are only logged; the screen state is left as it was.
                video.delete();
                LogUtils.logError("CameraTestActivity", R.string.video_upload_error, errorResponse);
            }
        });
    }


    /**
     * Order matters: EventBus registration comes before any frame can post results, the views are
     * bound before initActionList starts animations and initHandlers sets text, and the face
     * thread is started before its Looper is read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_test);
        // Initialize EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            // The isRegistered check avoids a second registration of the same subscriber.
            EventBus.getDefault().register(this);
        }

        // Static flag that gates camera unlock, upload and the success dialog; onDestroy sets it
        // back to false.
        BBWinkApp.loggingEnabled = true;

        bindViews();

        //初始化检测动作
        initActionList();
        //初始化页面加载
        initHandlers();


        // Scale factor and threshold are set on the shared helper before any frame reaches
        // FrameProcessor.
        faceDetectorHelper = FaceDetectorHelper.getInstance();
        faceDetectorHelper.setScaleFactor(1.0f);
        faceDetectorHelper.setThresholdFactor(2.0F);
        faceThread = new HandlerThread("face");
        faceThread.start();

        // Until this handler exists, onPreviewFrame drops frames through its null check.
        faceHandler = new Handler(faceThread.getLooper());


    }

    /**
     * Stops both animations, unregisters from EventBus and clears loggingEnabled before the face
     * thread is shut down.
     */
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
        BBWinkApp.loggingEnabled = false;
        if (null != faceThread) {
            // quitSafely lets frames already queued on the face thread finish; join then waits for
            // the thread to end before the handler is dropped, so onPreviewFrame stops posting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                faceThread.quitSafely();
            }
            try {
                faceThread.join();
                faceThread = null;
                faceHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    /**
     * Releases the recorder and cancels both timers; the camera itself is released in
     * surfaceDestroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Read by resetUi to skip starting the preview and by onResume to decide whether to reset.
        paused = true;

        //停止录制
        stopRecordTimers();

        if (faceTimer != null) {
            faceTimer.cancel();
        }

        if (recordTimer != null) {
            recordTimer.cancel();
        }

    }

    /**
     * A Sentinel event on the main thread clears the recording flag and starts the attempt over
     * through resetUi.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhoto(Sentinel sentinel) {
        recording = false;
        resetUi();
    }

    /**
     * The buffer is returned first so the camera can fill the next frame; frames are cloned before
     * going to the face thread because the camera keeps writing into that shared buffer.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (previewBuffer != null) {
            camera.addCallbackBuffer(previewBuffer);
        }
        // The 300 ms gap means that at 30 fps roughly one frame in ten is analysed.
        if (null != data && data.length > 0 && System.currentTimeMillis() - lastFrameTime > 300L) {
            lastFrameTime = System.currentTimeMillis();

            if (null != faceHandler) {
                faceHandler.post(new FrameProcessor(data.clone(), camera));
            }
        }

    }

    /**
     * Only forwards to the superclass; permission requests here go through XXPermissions
     * callbacks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


    }


    /**
     * Creates and initialises a new CameraController on every resume, so later surface callbacks
     * use the new one.
     */
    @Override
    protected void onResume() {
        super.onResume();

        cameraController = new CameraController();
        cameraController.init(CameraTestActivity.this);

        // Resets only after a pause interrupted an unfinished check; paused is cleared after
        // resetUi so that call does not start the preview itself.
        if (paused && !verified) {
            resetUi();
            paused = false;
        }

    }


    /**
     * Incremented on the face thread and read on the main thread by resultHandler; reset by
     * resetUi and when the first face slot comes back null.
     */
    private int faceCount = 0;

    /**
     * Built on the main thread in onPreviewFrame and run on the face thread; it owns its copy of
     * one NV21 frame.
     */
    private class FrameProcessor implements Runnable {
        private byte[] frameData;
        private Camera sourceCamera;
        private Matrix rotationMatrix;
        private Message resultMessage;
        private ByteArrayOutputStream jpegBuffer;

        public FrameProcessor(byte[] data, Camera camera) {
            frameData = data;
            jpegBuffer = new ByteArrayOutputStream();
            resultMessage = resultHandler.obtainMessage();
            // 根据显示方向旋转帧图像
            rotationMatrix = new Matrix();
            // Undoes the display rotation: 90 becomes 270, 270 becomes 90, and 0 or 180 pass
            // through. Example: a front sensor at 270 with the display at rotation 0 gives
            // displayOrientation 90, so frames rotate by 270.
            switch (displayOrientation) {
                case 90:
                    rotationMatrix.postRotate(270);
                    break;
                case 270:
                    rotationMatrix.postRotate(90);
                    break;
                default:
                    rotationMatrix.postRotate(displayOrientation);
                    break;
            }

            sourceCamera = camera;
        }

        /**
         * Turns the NV21 frame into a JPEG at quality 100, decodes it as RGB_565, rotates it
         * upright, runs detection and sends the result with timing text to resultHandler; the
         * finally block recycles the bitmap and closes the stream on every path.
         */
        @Override
        public void run() {

            Bitmap bitmap = null;
            long startTime = System.currentTimeMillis();
            try {
                // Assumes the frame has the camera's current preview size; a frame from an
                // earlier, different size would be read with the wrong width and height.
                Camera.Size size = sourceCamera.getParameters().getPreviewSize();
                int width = size.width;
                int height = size.height;
                YuvImage image = new YuvImage(frameData, ImageFormat.NV21, width, height, null);
                // Dropped early so the frame data is not held after the YUV image is built.
                frameData = null;
                // A type of 0 is neither result constant, and resultHandler treats it like no
                // face.
                int type = 0;
                image.compressToJpeg(new Rect(0, 0, width, height), 100, jpegBuffer);
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inPreferredConfig = Bitmap.Config.RGB_565;
                // RGB_565 is the bitmap config android.media.FaceDetector accepts, and it uses
                // half the memory of ARGB_8888.
                bitmap = BitmapFactory.decodeByteArray(jpegBuffer.toByteArray(), 0, jpegBuffer.toByteArray().length, option);


                if (null != bitmap) {
                    // The JPEG bytes are no longer needed once decoding succeeded.
                    jpegBuffer.reset();
                    // 按显示方向旋转图像
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });


                    long faceStart = System.currentTimeMillis();

                    String faceTime = "识别人脸前耗时时间：" + (faceStart - startTime);
                    FaceDetector.Face[] faces = faceDetectorHelper.detectFaces(bitmap);
                    faceTime += ",==识别人脸时间:" + (System.currentTimeMillis() - faceStart) + ",mOrienta:" + displayOrientation + ",w:" + bitmap.getWidth() + ",h:" + bitmap.getHeight() + ",degrees:" + faceDegrees;

                    // No faces gives FACE_TYPE_NO_FACE; a filled first slot counts one more face
                    // frame; a null first slot resets the counter and leaves type at 0.
                    if (null == faces || faces.length <= 0) {

                        type = FACE_TYPE_NO_FACE;

                    } else if (null != faces[0]) {

                        faceCount++;

                        type = FACE_TYPE_HAVE_FACE;

                    } else {
                        // The stream is closed and set to null here so the finally block does not
                        // close it again.
                        bitmap.recycle();

                        jpegBuffer.close();
                        jpegBuffer = null;
                        faceCount = 0;
                        bitmap = null;
                    }


                    // A result is sent only when the JPEG decoded into a bitmap; frames that throw
                    // or fail to decode send nothing.
                    Message message = resultHandler.obtainMessage(MSG_BACK_SHOW);
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", type);
                    bundle.putString("msg", faceTime);
                    message.setData(bundle);
                    resultHandler.sendMessage(message);
                }


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (jpegBuffer != null) {
                    try {
                        jpegBuffer.close();
                        jpegBuffer = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


        }
    }

    /**
     * Set when either dialog is shown and cleared only by resetUi; while true no recording can
     * start.
     */
    private boolean dialogShowing = false;

    /**
     * 处理人脸检测结果
     */
    private Handler resultHandler = new Handler() {
        // Runs on the main thread's Looper, as the Handler is created with the activity. A face
        // frame starts recording only when not already recording, no dialog is up and more than
        // five face frames have been counted, about two seconds of frames at the 300 ms spacing;
        // every other result posts value 2.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case MSG_BACK_SHOW:
                    int type = bundle.getInt("type");
                    // Example: faceCount 6 with a face and no dialog posts 1; faceCount 5 posts 2
                    // and so may start the face timer.
                    if (type == FACE_TYPE_HAVE_FACE && !recording && !dialogShowing && faceCount>5) {
                        EventBus.getDefault().post(new IntHolder(1));
                    } else {
                        EventBus.getDefault().post(new IntHolder(2));
                    }
                    break;
            }
        }
    };


    /**
     * Value 1 starts recording and, on success, the ten-second record timer; any other value
     * starts the face timeout timer once per attempt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoEvent(IntHolder intHolder) {
        // faceFound also switches playPag to showing action instructions, and cancelling the face
        // timer stops the five-second timeout.
        if (intHolder.value == 1) {
            faceFound = true;
            recording = true;
            if (faceTimer != null) {
                faceTimer.cancel();
            }
            // 录制代码 开启这个视频录制
            if (startRecording()) {
                //开启计时处理
                startRecordTimer();
            } else {
                // On failure the recorder is released and the recording flag cleared, so the next
                // face result can try again.
                stopRecordTimers();
                recording = false;
                if (recordTimer != null) {
                    recordTimer.cancel();
                }
            }

        } else {
            // faceTimerStarted makes sure only one face timer runs per attempt, even though value
            // 2 arrives for many frames.
            if (!faceTimerStarted) {
                startFaceTimer();
                faceTimerStarted = true;
            }
        }


    }

    /**
     * Starts the preview every time the surface size or format changes, which normally follows
     * surfaceCreated.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        //是一个回调函数，在Android中，当一个SurfaceView的尺寸或格式发生变化时，系统会调用这个方法
        //一般情况下这个函数会在surfaceCreated()函数之后调用。
        cameraController.startPreview();


    }

    /**
     * With both permissions already granted only setupCamera runs here and surfaceChanged starts
     * the preview; after a runtime grant both are done in the callback.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        previewView.setWillNotDraw(false);

        int audioPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int cameraPermissionCheck = ContextCompat.checkSelfPermission(CameraTestActivity.this, Manifest.permission.CAMERA);
        // Both camera and microphone are required, as recording captures audio from the MIC
        // source.
        if (audioPermissionCheck != PackageManager.PERMISSION_GRANTED || cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {


            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
            XXPermissions.with(this)
                    .permission(permissions)
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onDenied(List<String> deniedPermissions, boolean forever) {
                            // A permanent denial shows the options dialog; a one-time denial does
                            // nothing, leaving the preview blank.
                            if (forever) {
                                AppHelper.showOptionsDialog(deniedPermissions, "Photos and Camera");
                            }
                        }

                        @Override
                        public void onGranted(List<String> grantedPermissions, boolean allGranted) {
                            // A partial grant does not set up the camera.
                            if (allGranted) {

                                setupCamera(holder);
                                cameraController.startPreview();
                            }


                        }

                    });

        } else {

            setupCamera(holder);


        }
    }

    /**
     * Releases the camera, cancels both timers and drops pending timer messages so no tick reaches
     * the UI handlers after the surface is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraController.releaseCamera();

        if (faceTimer != null) {
            faceTimer.cancel();
        }

        if (recordTimer != null) {
            recordTimer.cancel();
        }

        recordTimeHandler.removeCallbacksAndMessages(null);
        faceTimeHandler.removeCallbacksAndMessages(null);

    }

    /**
     * 获取相机角度值
     */
    public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        // Combines the sensor mounting angle with the screen rotation and stores the result in
        // displayOrientation for FrameProcessor. Example: a front sensor at 270 with the screen at
        // 90 gives (270 + 90) % 360 = 0, then 0; a back sensor at 90 with the screen at 0 gives
        // 90.
        int result;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        // Stored before the camera is told, so frames rotated afterwards use the same angle as the
        // preview.
        displayOrientation = result;
        camera.setDisplayOrientation(result);


    }


    /**
     * Ticks every second from time zero on a Timer thread and hands the formatted elapsed time to
     * faceTimeHandler, which touches views only on the main thread.
     */
    public void startFaceTimer() {

        // Initialize the timer field variable
        faceStartTime = SystemClock.elapsedRealtime();
        faceTimer = new Timer();
        faceTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long millis = SystemClock.elapsedRealtime() - faceStartTime;
                // Truncating to whole seconds gives the strings "00:00:00", "00:00:01" and so on;
                // for example 3725 seconds formats as "01:02:05". The handlers match exact
                // strings.
                int seconds = (int) (millis / 1000);
                DecimalFormat df = new DecimalFormat("00");
                String hh = df.format(seconds / 3600);
                String mm = df.format(seconds % 3600 / 60);
                String ss = df.format(seconds % 60);
                String timeText = new String(hh + ":" + mm + ":" + ss);
                Message msg = new Message();
                msg.obj = timeText;
                faceTimeHandler.sendMessage(msg);
            }
        }, 0, 1000);
    }

    /**
     * Same tick-and-format scheme as startFaceTimer, counted from the recording start and sent to
     * recordTimeHandler, whose "00:00:10" tick ends the recording.
     */
    public void startRecordTimer() {
        // Initialize the timer field variable
        recordStartTime = SystemClock.elapsedRealtime();
        recordTimer = new Timer();
        recordTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {


                long millis = SystemClock.elapsedRealtime() - recordStartTime;
                int seconds = (int) (millis / 1000);
                DecimalFormat df = new DecimalFormat("00");
                String hh = df.format(seconds / 3600);
                String mm = df.format(seconds % 3600 / 60);
                String ss = df.format(seconds % 60);
                String timeText = new String(hh + ":" + mm + ":" + ss);
                Message msg = new Message();
                msg.obj = timeText;
                recordTimeHandler.sendMessage(msg);
            }
        }, 0, 1000);

    }


}
