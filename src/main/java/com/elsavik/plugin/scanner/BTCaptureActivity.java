/*
 * Full-screen camera preview that decodes QR codes from preview frames and returns the outcome to
 * its caller. The SurfaceView callback opens the camera once the surface exists, and every preview
 * frame then goes to the ZXing QRCodeReader. finishWith releases the camera and sets a RESULT_OK
 * intent carrying result_type and, on success, result_string. The camera is released on pause, on
 * surface destruction and before finishing, so releaseCamera nulls the field to make repeat calls
 * do nothing.
 */
package com.elsavik.plugin.scanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫码界面：预览摄像头，从预览帧解析二维码。
 * 结果：result_type 1 + result_string（解析成功），result_type 2（解析失败）
 */
public class BTCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	Camera camera;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open throws a RuntimeException when no camera can be opened, and either
			// failure ends the activity with result_type 2.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			finishWith(2, null);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Only the luminance plane is read, so the whole preview frame is passed as the crop area,
		// unmirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			finishWith(1, reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
		} catch (NotFoundException e) {
			// 本帧没有二维码，继续扫描
		} catch (ChecksumException | FormatException e) {
			finishWith(2, null);
		}
	}

	private void finishWith(int resultType, String text) {
		releaseCamera();
		Intent result = new Intent();
		result.putExtra("result_type", resultType);
		result.putExtra("result_string", text);
		setResult(RESULT_OK, result);
		finish();
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared first so no frame reaches onPreviewFrame after the camera is
			// released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}
}
