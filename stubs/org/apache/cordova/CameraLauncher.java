// Stand-in for Cordova's camera plugin (no registry serves Cordova 2.x): takePicture starts the
// device's camera, or its gallery, and answers the picture's URI (the camera's picture is saved
// to the cache folder first).
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CameraLauncher extends CordovaPlugin {
    private static final int PHOTOLIBRARY = 0;
    private static final int CAMERA = 1;
    private CallbackContext callbackContext;

    /** args: [quality, destinationType, sourceType, ...]; sourceType 1 is the camera, else the gallery. */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!action.equals("takePicture")) {
            return false;
        }
        this.callbackContext = callbackContext;
        // Only the source type is read: quality, destinationType and the size arguments are
        // ignored, so a URI always comes back. Cordova's plugin answers base64 data for
        // destinationType 0.
        int source = args.optInt(2, CAMERA);
        Intent intent;
        if (source == CAMERA) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            source = PHOTOLIBRARY;
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        cordova.startActivityForResult(this, intent, source);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (callbackContext == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callbackContext.error(requestCode == CAMERA ? "Camera cancelled." : "Selection cancelled.");
        } else if (intent != null && intent.getData() != null) {
            callbackContext.success(intent.getData().toString());
        } else if (intent != null && intent.getParcelableExtra("data") != null) {
            // Cordova's plugin saves the camera's full-size file at the quality asked for; here
            // the thumbnail in 'data' is saved at quality 90.
            File photo = new File(cordova.getActivity().getCacheDir(), "capture_" + System.currentTimeMillis() + ".jpg");
            try {
                FileOutputStream out = new FileOutputStream(photo);
                ((Bitmap) intent.getParcelableExtra("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                callbackContext.success(Uri.fromFile(photo).toString());
            } catch (IOException e) {
                callbackContext.error(e.getMessage());
            }
        } else {
            callbackContext.error("No picture chosen.");
        }
        callbackContext = null;
    }
}
