/*
 * Opens the camera on resume, releases it on pause, and lets the SurfaceView holder's callback
 * attach the preview once the surface exists. Each preview frame reaches onPreviewFrame. It wraps
 * the frame's luminance for ZXing, binarizes it and runs the QR reader. The first frame that
 * decodes ends the activity with its text as the result. One reader instance serves every frame
 * and is reset after each try. The camera field is the state that onResume, surfaceCreated and
 * onPause hand between them.
 */
package com.pelrira.loyalty.miscellaneous;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Shows the camera preview and decodes its frames until one holds a QR code. The text is
 * returned with RESULT_OK in the extra SCANNED_QR_CODE; back returns RESULT_CANCELED.
 */
public class QRCodeScanner extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceView preview;
    private Camera camera;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened again on every resume because onPause releases it. The preview
        // callback is set here so frames are delivered as soon as surfaceCreated starts the
        // preview.
        camera = Camera.open();
        camera.setPreviewCallback(this);
    }

    @Override
    protected void onPause() {
        // The callback is cleared before stopping, so no frame is delivered for a released camera.
        // Setting the field to null makes a second pause skip the release.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The preview frames are NV21: their first width * height bytes are the luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("SCANNED_QR_CODE", result.getText());
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            // No code in this frame: wait for the next one.
        } finally {
            reader.reset();
        }
    }
}
