package com.zenmebex.dcent.wallet.activity;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * The camera as a source of preview frames: the one place the scanner touches the device. It
 * shows the back camera's preview in a SurfaceView put into the given container and hands every
 * preview frame (NV21, whose first width*height bytes are the luminance) to the listener, on the
 * thread that started it.
 */
public class CameraFrameSource implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface FrameListener {
        void onFrame(byte[] luminance, int width, int height);
    }

    private final ViewGroup previewContainer;
    private SurfaceView surfaceView;
    private Camera camera;
    private FrameListener listener;
    private int width;
    private int height;

    public CameraFrameSource(ViewGroup previewContainer) {
        this.previewContainer = previewContainer;
    }

    /**
     * Opens the camera; frames arrive once the preview surface exists.
     *
     * @throws RuntimeException when there is no camera or it cannot be opened (e.g. no permission)
     */
    public void start(FrameListener listener) {
        this.listener = listener;
        camera = Camera.open();
        if (camera == null) {
            throw new RuntimeException("No back camera");
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        width = size.width;
        height = size.height;
        camera.setPreviewCallback(this);
        if (surfaceView == null) {
            surfaceView = new SurfaceView(previewContainer.getContext());
            surfaceView.getHolder().addCallback(this);
            previewContainer.addView(surfaceView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()) {
            startPreview(surfaceView.getHolder());
        }
    }

    public void stop() {
        listener = null;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // Without a preview no frames arrive; the user can still cancel.
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        FrameListener current = listener;
        if (current != null && data != null && data.length >= width * height) {
            current.onFrame(data, width, height);
        }
    }
}
