/*
 * Opens the camera only once the fragment is resumed and the preview texture exists, whichever
 * happens second, and retries the same path after a permission grant. When the device opens,
 * startSession(false) runs a preview-only session. A tap prepares a MediaRecorder, and
 * startSession(true) replaces that session with one that also feeds the recorder, which starts
 * once the session is configured. cameraDevice, session, previewSurface, mediaRecorder, file and
 * recording are shared by these steps. closeCamera tears all of them down on pause or after a
 * stop.
 */
package fragments;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import models.AutoFitTextureView;
import zallarel.sura2.CameraActivity;
import zallarel.sura2.R;

/**
 * Camera preview with a record button for CameraActivity. The first tap starts recording an .mp4
 * into the app's files dir with the Camera2 API and a MediaRecorder; the second tap stops it, hands
 * the file's path to CameraActivity and calls its exit(), which stores it and finishes.
 */
public class Camera2VideoFragment extends Fragment implements View.OnClickListener, TextureView.SurfaceTextureListener {
    /**
     * Request code checked in onRequestPermissionsResult so that results of other requests are
     * ignored.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * Both are required: the camera for the device, and the microphone because startRecording sets
     * MIC as the audio source.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private AutoFitTextureView textureView;
    private Button btnRecord;
    /**
     * Kept so startSession can build the preview surface and so the permission callback can tell
     * whether the preview is ready.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * The preview's surface, made once per opened camera and released with it.
     */
    private Surface previewSurface;
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    private MediaRecorder mediaRecorder;
    /**
     * Chosen in openCamera; it sets the preview buffer size, the recorder's video size and the
     * view's aspect ratio.
     */
    private Size videoSize;
    /**
     * In degrees, falling back to 90 when the camera does not report it; used for the recorder's
     * orientation hint.
     */
    private int sensorOrientation;
    /**
     * File of the current recording; it is deleted when stopping fails or when the screen is left
     * mid-recording.
     */
    private File file;
    /**
     * Set true only in onConfigured after the recorder starts, and set false in stopRecording or
     * closeCamera; onClick uses it to decide between start and stop.
     */
    private boolean recording = false;
    /**
     * Camera callbacks run on the main thread.
     */
    private final Handler handler = new Handler();

    public static Camera2VideoFragment newInstance() {
        return new Camera2VideoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera2_video, container, false);
        textureView = (AutoFitTextureView) view.findViewById(R.id.texture);
        btnRecord = (Button) view.findViewById(R.id.btnRecord);
        btnRecord.setOnClickListener(this);
        textureView.setSurfaceTextureListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Otherwise onSurfaceTextureAvailable opens the camera once the preview is ready.
        if (textureView.isAvailable()) {
            surfaceTexture = textureView.getSurfaceTexture();
            openCamera();
        }
    }

    @Override
    public void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Stored even when not resumed, so a later onResume or permission result can open the
        // camera with it.
        surfaceTexture = texture;
        // When not resumed, onResume opens the camera later.
        if (isResumed()) openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true lets the TextureView release the texture; previewSurface is released
        // separately in closeCamera.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    private void openCamera() {
        // onResume, onSurfaceTextureAvailable and the permission result can all call this, so an
        // already open device is not opened twice.
        if (cameraDevice != null) return;
        for (String permission : PERMISSIONS) {
            // A single missing permission re-requests both and stops here;
            // onRequestPermissionsResult calls back into this method.
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS);
                return;
            }
        }
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            // The first camera is the back one on nearly every device.
            String cameraId = manager.getCameraIdList()[0];
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation == null ? 90 : orientation;
            // The largest recordable size up to 1280x720; the preview uses the same size (the
            // camera lists the same sizes for both kinds of surface).
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map == null ? null : map.getOutputSizes(MediaRecorder.class);
            // Starts at 640x480 and is replaced only by a larger-area size within 1280x720.
            // Example: for 1920x1080, 1280x720 and 960x540, the first is skipped (width over
            // 1280), 1280x720 wins (921600 > 307200), and 960x540 (518400) is smaller.
            videoSize = new Size(640, 480);
            if (sizes != null) {
                for (Size size : sizes) {
                    if (size.getWidth() <= 1280 && size.getHeight() <= 720
                            && size.getWidth() * size.getHeight() > videoSize.getWidth() * videoSize.getHeight()) {
                        videoSize = size;
                    }
                }
            }
            // In portrait the ratio is swapped, so 1280x720 is shown as 720:1280 to match the
            // upright preview.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textureView.setAspectRatio(videoSize.getWidth(), videoSize.getHeight());
            } else {
                textureView.setAspectRatio(videoSize.getHeight(), videoSize.getWidth());
            }
            // cameraDevice is set only in onOpened, so onClick ignores taps until the device is
            // ready.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    cameraDevice = camera;
                    startSession(false);
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    // Clearing the field lets a later openCamera pass its guard and open again.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                    Toast.makeText(textureView.getContext(), "No se pudo abrir la cámara", Toast.LENGTH_SHORT).show();
                }
            }, handler);
        } catch (CameraAccessException | ArrayIndexOutOfBoundsException e) {
            // No camera, or it is in use by another app.
            Toast.makeText(getActivity(), "No se pudo abrir la cámara", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) return;
        // One denial is enough to stop; the camera stays closed until a later onResume retries,
        // and openCamera re-checks the permissions itself.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), "Debes aceptar los permisos para continuar", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Both the texture and the resumed state are needed, the same conditions as the other
        // callers.
        if (surfaceTexture != null && isResumed()) openCamera();
    }

    /**
     * Starts a repeating request to the preview, and when recording also to the MediaRecorder,
     * which starts once the session is configured.
     */
    private void startSession(final boolean record) {
        // Called before the device opens or before the texture exists, it does nothing.
        if (cameraDevice == null || surfaceTexture == null) return;
        try {
            // The preview session is closed here when a recording session replaces it.
            if (session != null) {
                session.close();
                session = null;
            }
            // The surface is reused across sessions; the buffer size is set before creating it, so
            // the preview frames match videoSize.
            if (previewSurface == null) {
                surfaceTexture.setDefaultBufferSize(videoSize.getWidth(), videoSize.getHeight());
                previewSurface = new Surface(surfaceTexture);
            }
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(previewSurface);
            if (record) {
                // The recorder's surface is valid only after prepare(), which startRecording runs
                // before calling this.
                surfaces.add(mediaRecorder.getSurface());
            }
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(record ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
            for (Surface surface : surfaces) {
                builder.addTarget(surface);
            }
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    // The camera may have been closed while the session was configuring, for
                    // example by onPause; that session is then not kept.
                    if (cameraDevice == null) return;
                    session = cameraCaptureSession;
                    try {
                        session.setRepeatingRequest(builder.build(), null, handler);
                        if (record) {
                            // The recorder starts only once frames reach its surface; if
                            // setRepeatingRequest throws, recording stays false and the next tap
                            // tries startRecording again.
                            mediaRecorder.start();
                            recording = true;
                            btnRecord.setText("Detener");
                        }
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    Toast.makeText(textureView.getContext(), "No se pudo abrir la cámara", Toast.LENGTH_SHORT).show();
                }
            }, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps before the device has opened are ignored.
        if (v.getId() != R.id.btnRecord || cameraDevice == null) return;
        if (!recording) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void startRecording() {
        // The app's external files dir, or the internal files dir when external storage is
        // unavailable and the call returns null.
        File dir = getActivity().getExternalFilesDir(null);
        file = new File(dir != null ? dir : getActivity().getFilesDir(), "video_" + System.currentTimeMillis() + ".mp4");
        try {
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires this order: sources, then output format, then file and
            // encoder settings, then prepare.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.setVideoEncodingBitRate(5000000);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Back camera: the sensor's angle less the screen's rotation (ROTATION_0..270 are 0..3).
            int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Adding 360 keeps the result non-negative. With sensor 90: ROTATION_0 gives 90,
            // ROTATION_90 gives 0, and ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
            mediaRecorder.setOrientationHint((sensorOrientation - rotation + 360) % 360);
            mediaRecorder.prepare();
        } catch (Exception e) {
            // On any setup failure the recorder is released and cleared, so closeCamera skips it,
            // and the preview session keeps running.
            mediaRecorder.release();
            mediaRecorder = null;
            Toast.makeText(getActivity(), "No se pudo grabar", Toast.LENGTH_SHORT).show();
            return;
        }
        // Replaces the preview session with one that also feeds the recorder.
        startSession(true);
    }

    private void stopRecording() {
        // Cleared first so closeCamera below does not stop the recorder again or delete the
        // finished file.
        recording = false;
        CameraActivity activity = (CameraActivity) getActivity();
        try {
            mediaRecorder.stop();
            // The path is handed over only when stop() succeeded.
            activity.path = file.getAbsolutePath();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded; the file is then unusable and no path is
            // handed over.
            file.delete();
        }
        // The camera and recorder are released before exit() runs; recording is already false, so
        // the recorder is only released.
        closeCamera();
        activity.exit();
    }

    private void closeCamera() {
        // Each member is nulled after closing, so repeated calls (from onPause and stopRecording)
        // are harmless.
        if (session != null) {
            session.close();
            session = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (mediaRecorder != null) {
            if (recording) {
                // Leaving while recording discards the recording.
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                file.delete();
                recording = false;
                // Resets the label so that a resumed fragment shows the start text again.
                btnRecord.setText("Grabar");
            }
            // Also reached when the recorder was prepared but never started, for example after
            // onConfigureFailed.
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
}
