package com.quaviro.plugin;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilePlugin extends BasePlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)  {
        boolean successed = false;
        switch (action) {

            case "readAsString":
                successed = readAsString(args, callbackContext);
                break;
            case "writeAsString":
                successed = writeAsString(args, callbackContext);
                break;
            case "removeFile":
                successed = removeFile(args, callbackContext);
                break;
            case "imageCompress":
                successed = imageCompress(args, callbackContext);
                break;
        }

        return successed;
    }

    public boolean readAsString(JSONArray args, CallbackContext callbackContext) {
        // optString yields "" when no argument is given, so a missing path reaches new File("")
        // and ends in the "file not exist" error.
        String fileUri = args.optString(0);
        if (fileUri.startsWith("file://")) {
            fileUri = fileUri.substring(7);
        }
        File file = new File(fileUri);
        try {
            if (file.exists() && file.isFile()) {
                // Bytes are decoded as GBK, matching writeAsString, so text round-trips through
                // this plugin; try-with-resources closes the stream underneath the BufferedReader.
                try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "GBK")) {
                    BufferedReader bufr = new BufferedReader(reader);

                    // Reads in 1024-char chunks and appends only count characters each time, so a
                    // final partial chunk adds no stale buffer content.
                    char[] buffer = new char[1024];
                    int count;
                    String result = "";
                    //整个文本，含换行
                    while ((count = bufr.read(buffer)) != -1)
                        result += new String(buffer, 0, count);

                    callbackContext.success(result);
                }
            } else {
                callbackContext.error("file not exist");
            }
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        return true;
    }

    public boolean writeAsString(JSONArray args, CallbackContext callbackContext) {
        try {
            // getString throws JSONException when either argument is missing, which the catch
            // below turns into an error callback.
            String fileUri = args.getString(0);
            String fileContent = args.getString(1);
            if (fileUri.startsWith("file://")) {
                fileUri = fileUri.substring(7);
            }
            File file = new File(fileUri);
            // createNewFile does not make missing parent directories, so a path under an absent
            // directory fails with an IOException reported through the catch.
            if (!file.exists()) {
                file.createNewFile();
            }

            // Opening without append mode truncates any existing content, so the file holds
            // exactly fileContent afterwards.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(fileContent.getBytes("GBK"));
                callbackContext.success();
            }
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        return true;
    }

    public boolean removeFile(JSONArray args, CallbackContext callbackContext) {
        try {
            String fileUri = args.getString(0);
            if (fileUri.startsWith("file://")) {
                fileUri = fileUri.substring(7);
            }
            File file = new File(fileUri);
            // Existence is checked first so a missing file gets a different message from one that
            // exists but File.delete refuses, such as a non-empty directory.
            if (!file.exists()) {
                callbackContext.error("file not exist");
            } else if (file.delete()) {
                callbackContext.success();
            } else {
                callbackContext.error("file not deleted");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        return true;
    }

    public boolean imageCompress(JSONArray args, CallbackContext callbackContext)  {
        try {
            // Keys read: source is required; savePath, width and height default to "", isSaved to
            // true and returnType to "uri".
            JSONObject parseobj = args.getJSONObject(0);
            String sourcePath = parseobj.getString("source");
            String savePath = parseobj.optString("savePath", "");
            String width = parseobj.optString("width", "");
            String height = parseobj.optString("height", "");
            boolean isSaved = parseobj.optBoolean("isSaved", true);
            String returnType = parseobj.optString("returnType", "uri");
            if(sourcePath.startsWith("file://")){
                sourcePath = sourcePath.substring(7);
            }
            if(savePath.startsWith("file://")){
                savePath = savePath.substring(7);
            }
            //先判断文件是否存在
            File file = new File(sourcePath);
            if (!file.exists()) {
                callbackContext.error("image not exist");
                return true;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile only fills options.outWidth and outHeight;
            // bm from this call is not used.
            options.inJustDecodeBounds = true;
            Bitmap bm = BitmapFactory.decodeFile(sourcePath, options);
            // The caller's target applies only when both width and height are given; otherwise the
            // default display size is the target. Non-numeric width or height throws
            // NumberFormatException, reported through the catch.
            if (!width.equals("") && !height.equals("")) {
                options.inSampleSize = GraphicsHelper.calculateInSampleSize(options, Integer.parseInt(width), Integer.parseInt(height));
            } else {
                WindowManager wm = (WindowManager) cordova.getActivity().getSystemService(Context.WINDOW_SERVICE);
                options.inSampleSize = GraphicsHelper.calculateInSampleSize(options, wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight());
            }
            options.inJustDecodeBounds = false;
            // Second decode reads pixels at the chosen inSampleSize; it can return null for a file
            // that is not a decodable image.
            bm = BitmapFactory.decodeFile(sourcePath, options);
            if (isSaved){
                if (!savePath.equals("")) {
                    GraphicsHelper.saveBitmap(bm, savePath);
                }
            }
            // "base64" answers with the encoded image whether or not it was saved; "uri" succeeds
            // only when saving was requested with a savePath, e.g. isSaved true with savePath ""
            // yields "image not saved"; any other type is an error.
            if (returnType.equals("base64")) {
                callbackContext.success(bitmapToBase64(bm));
            } else if (!returnType.equals("uri")) {
                callbackContext.error("unknown return type: " + returnType);
            } else if (isSaved && !savePath.equals("")) {
                callbackContext.success(savePath);
            } else {
                callbackContext.error("image not saved");
            }
        }catch (Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }

        return true;
    }

    /**
     * Encodes the bitmap as JPEG at quality 50 and returns Base64 text with line breaks (DEFAULT
     * flag); returns null for a null bitmap or on IOException.
     */
    private String bitmapToBase64(Bitmap bitmap) {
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
            // Closing a ByteArrayOutputStream has no effect, so repeating flush and close here
            // after the normal path is harmless.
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
}
