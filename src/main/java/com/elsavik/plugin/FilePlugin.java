package com.elsavik.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.WindowManager;

import com.elsavik.utils.GraphicsHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilePlugin extends CordovaPlugin {
  /**
   * Returns false for unknown actions; known ones return true at once and deliver the outcome
   * through the callback.
   */
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    if (action.equals("readAsString")) {
      readAsString(args, callbackContext);
    } else if (action.equals("writeAsString")) {
      writeAsString(args, callbackContext);
    } else if (action.equals("removeFile")) {
      deleteFile(args, callbackContext);
    } else if (action.equals("imageCompress")) {
      // Only this action leaves the bridge thread, since decoding and re-encoding an image can
      // take long.
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          imageCompress(args, callbackContext);
        }
      });
    } else if (action.equals("getImageInfo")) {
      getImageInfo(args, callbackContext);
    } else {
      return false;
    }
    return true;
  }

  private void readAsString(JSONArray args, CallbackContext cc) {
    try {
      // Text is read and written as GBK, so writeAsString and readAsString round-trip content in
      // the same charset.
      String econding = "GBK";
      String uri = args.getString(0);
      if (uri.startsWith("file://")) {
        uri = uri.substring("file://".length());
      }
      File file = new File(uri);
      // Directories and missing paths both end in the "Can not find the file." error.
      if (file.exists() && file.isFile()) {
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), econding)) {
          BufferedReader bufferedReader = new BufferedReader(reader);
          // Chunks of up to 1024 chars are appended to result; an empty file succeeds with an
          // empty string.
          char[] buffer = new char[1024];
          int count;
          String result = "";
          // whole text, line breaks included
          while ((count = bufferedReader.read(buffer)) != -1) {
            result += new String(buffer, 0, count);
          }
          cc.success(result);
        }
      } else {
        cc.error("Can not find the file.");
      }
    } catch (Exception e) {
      e.printStackTrace();
      cc.error(e.getMessage());
    }
  }

  private void writeAsString(JSONArray args, CallbackContext cc) {
    try {
      String econding = "GBK";
      String uri = args.getString(0);
      String content = args.getString(1);
      if (uri.startsWith("file://")) {
        uri = uri.substring("file://".length());
      }
      File file = new File(uri);
      // FileOutputStream below truncates an existing file, so content replaces the old text
      // instead of appending; a missing parent directory makes creation throw, which reaches the
      // error callback.
      if (!file.exists()) {
        file.createNewFile();
      }
      try (FileOutputStream os = new FileOutputStream(file)) {
        os.write(content.getBytes(econding));
        cc.success("ok");
      }
    } catch (Exception e) {
      e.printStackTrace();
      cc.error(e.getMessage());
    }
  }

  private void deleteFile(JSONArray args, CallbackContext cc) {
    try {
      String uri = args.getString(0);
      if (uri.startsWith("file://")) {
        uri = uri.substring("file://".length());
      }
      File file = new File(uri);
      // A missing file and a failed delete give different error messages.
      if (!file.exists()) {
        cc.error("Can not find the file.");
      } else if (file.delete()) {
        cc.success("ok");
      } else {
        cc.error("Can not delete the file.");
      }
    } catch (JSONException e) {
      e.printStackTrace();
      cc.error(e.getMessage());
    }
  }

  @SuppressLint("NewApi")
  private void getImageInfo(JSONArray args, CallbackContext cc) {
    try {
      String imgPath = args.getString(0);
      // An empty path is rejected before the file system is touched.
      if (imgPath.equals("")) {
        cc.error("Can not find the image.");
      } else {
        if (imgPath.startsWith("file://")) {
          imgPath = imgPath.substring("file://".length());
        }
        File file = new File(imgPath);
        if (!file.exists()) {
          cc.error("Can not find the image.");
        } else {
          // decodeFile returns null for files it cannot decode as images, which the next check
          // handles.
          Bitmap imageBitmap = BitmapFactory.decodeFile(imgPath);
          if (imageBitmap == null) {
            cc.error("Can not decode the image.");
            return;
          }
          JSONObject result = new JSONObject();
          result.put("width", imageBitmap.getWidth());
          result.put("height", imageBitmap.getHeight());
          // "size" is the decoded bitmap's in-memory byte count, not the file's length on disk;
          // for example, a 100x100 ARGB_8888 image reports 40000.
          result.put("size", imageBitmap.getByteCount());
          cc.success(result);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
      cc.error(e.getMessage());
    }
  }

  private void imageCompress(JSONArray args, CallbackContext cc) {
    try {
      JSONObject params = args.getJSONObject(0);
      String imgPath = params.getString("source");
      // Only "source" is required, and a missing one throws JSONException, handled below; by
      // default there is no save path and no target size, isSaved is true and returnType is "uri".
      String savePath = params.optString("savePath", "");
      String width = params.optString("width", "");
      String height = params.optString("height", "");
      boolean isSaved = params.optBoolean("isSaved", true);
      String returnType = params.optString("returnType", "uri");
      if (imgPath.startsWith("file://")) {
        imgPath = imgPath.substring("file://".length());
      }
      if (savePath.startsWith("file://")) {
        savePath = savePath.substring("file://".length());
      }
      File file = new File(imgPath);
      if (!file.exists()) {
        cc.error("Can not find the image.");
      } else {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass fills only the dimensions into opts, without allocating pixels, so
        // calculateInSampleSize can choose the sample factor for the real decode.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, opts);
        // The target size comes from width and height only when both are given; otherwise the
        // screen size is used. Non-numeric values throw NumberFormatException, caught by the last
        // handler.
        if (!width.equals("") && !height.equals("")) {
          opts.inSampleSize = GraphicsHelper.calculateInSampleSize(opts, Integer.parseInt(width), Integer.parseInt(height));
        } else {
          WindowManager wm = (WindowManager) cordova.getActivity().getSystemService(Context.WINDOW_SERVICE);
          opts.inSampleSize = GraphicsHelper.calculateInSampleSize(opts, wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight());
        }
        // The second pass decodes the pixels at the chosen sample size.
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, opts);
        if (isSaved && !savePath.equals("")) {
          GraphicsHelper.saveBitmap(bitmap, savePath);
        }
        // "base64" always returns the encoded bitmap, saved or not. "uri" succeeds with savePath
        // only when the image was saved. Any other type is an error, even after a successful save.
        if (returnType.equals("base64")) {
          cc.success(bitmapToBase64(bitmap));
        } else if (!returnType.equals("uri")) {
          cc.error("Unknown return type: " + returnType);
        } else if (isSaved && !savePath.equals("")) {
          cc.success(savePath);
        } else {
          cc.error("The image was not saved.");
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
      cc.error(e.getMessage());
    } catch (IOException e) {
      e.printStackTrace();
      cc.error(e.getMessage());
    } catch (Exception e) {
      e.printStackTrace();
      cc.error(e.getMessage());
    }
  }

  @SuppressLint("NewApi")
  public static String bitmapToBase64(Bitmap bitmap) {
    String result = null;
    ByteArrayOutputStream baos = null;
    try {
      if (bitmap != null) {
        baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        baos.flush();
        baos.close();
        byte[] bitmapBytes = baos.toByteArray();
        result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (baos != null) {
          baos.flush();
          baos.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  @SuppressLint("NewApi")
  public static Bitmap base64ToBitmap(String base64Data) {
    byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }
}
