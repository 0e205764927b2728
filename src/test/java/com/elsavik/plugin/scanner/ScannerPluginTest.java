/*
 * Checks the Scanner plugin's scan action end to end. The setup starts a standalone page host,
 * grants the camera, calls scan from the page, and keeps both the capture screen's start intent
 * and the call's callback id. Each test then hands a result back to the host and reads how the
 * page was answered. capture plays the part of the capture screen: it fires the preview surface's
 * callbacks, feeds one camera frame holding a QR code and returns the screen's result.
 * DebugActivityTest reuses capture.
 */
package com.elsavik.plugin.scanner;

import static com.elsavik.PageHost.answer;
import static com.elsavik.PageHost.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.elsavik.PageHost;
import com.elsavik.core.BTAloneActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ScannerPluginTest {
    private BTAloneActivity activity;
    private Intent request;
    private String id;

    @Before
    public void scan() throws Exception {
        activity = PageHost.startAlone();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        id = exec(activity.appView, "Scanner", "scan", "[]");
        // The same intent object is kept because receiveResult matches a result to the request it
        // answers.
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BTCaptureActivity.class.getName(), request.getComponent().getClassName());
    }

    /** Shows a QR code of the text to the capture screen's camera; returns the screen's result. */
    public static Intent capture(Intent request, String text) throws Exception {
        BTCaptureActivity capture = Robolectric.buildActivity(BTCaptureActivity.class, request).setup().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder creates no surface on its own, so every registered callback is told by
        // hand; capture.camera is read only after that.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = capture.camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // Sized as a 4:2:0 YUV frame like NV21, Android's default preview format: a full-size
        // luminance plane plus half as many chroma bytes, so 640 by 480 gives 307200 + 153600 =
        // 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only luminance is written, dark modules as 0 and light ones as 255; the chroma
                // bytes stay 0.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // The frame reaches the preview callback at once, so the OK result checked next must be
        // set during this call.
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        return shadowOf(capture).getResultIntent();
    }

    @Test
    public void decodedQrCodeAnswersItsText() throws Exception {
        Intent result = capture(request, "hello qr");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals("true, \"hello qr\"", answer(activity.appView, id));
    }

    @Test
    public void failedDecodeAnswersAnErrorAndCancelAnswersNothing() throws Exception {
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // A cancel leaves the callback unanswered, which is why the same id still gets the failure
        // answer below.
        assertNull(answer(activity.appView, id, 200));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("result_type", 2));
        assertEquals("false, \"二维码解析失败\"", answer(activity.appView, id));
    }
}
