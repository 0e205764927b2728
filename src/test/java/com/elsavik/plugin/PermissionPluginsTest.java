/*
 * Covers the plugins that need runtime permissions: Phone, Location, Camera and Contact, each
 * called from the page of a standalone activity. Permissions are granted on the application's
 * shadow before a call, or held back to see the refusal path. The tests inspect the intents the
 * plugins start and feed back location fixes and activity results through Robolectric shadows.
 * Contacts supplies a small SQLite-backed provider so the Contact plugin has somewhere to write
 * and search.
 */
package com.elsavik.plugin;

import static com.elsavik.PageHost.answer;
import static com.elsavik.PageHost.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.elsavik.PageHost;
import com.elsavik.core.BTAloneActivity;


import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginsTest {
    private BTAloneActivity activity;
    private CordovaWebView page;

    @Before
    public void start() {
        activity = PageHost.startAlone();
        page = activity.appView;
    }

    /**
     * Grants go to the application shadow, which the permission checks made through the activity
     * consult.
     */
    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void phoneSmsAndDial() throws Exception {
        grant(Manifest.permission.CALL_PHONE);
        // sms opens the composer with an ACTION_SENDTO smsto: URI and puts the text in the
        // sms_body extra.
        exec(page, "Phone", "sms", "[\"10086\",\"hi\"]");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
        // dial places the call directly with ACTION_CALL, which is why CALL_PHONE is granted
        // above.
        exec(page, "Phone", "dial", "[\"10010\"]");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:10010", dial.getDataString());
        // An empty number starts nothing.
        exec(page, "Phone", "dial", "[\"\"]");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutPermissionTheUserIsTold() throws Exception {
        // Without CALL_PHONE nothing is started, and a refusal toast is shown instead.
        exec(page, "Phone", "dial", "[\"10010\"]");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("用户拒绝授权", ShadowToast.getTextOfLatestToast());
        exec(page, "Phone", "sms", "[\"10086\",\"hi\"]"); // the composer needs no call permission
        assertEquals("smsto:10086", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void locationAnswersTheFirstFixAfterLocationIsSwitchedOn() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Location is off when the request is made, so the answer can only come from a fix
        // delivered after it is switched on.
        shadowOf(lm).setLocationEnabled(false);
        String id = exec(page, "Location", "getLocation", "[]"); // the bridge thread is not held until the fix
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.5);
        fix.setLongitude(121.25);
        shadowOf(lm).simulateLocation(fix);
        // The reply carries the fix's latitude and longitude exactly as simulated.
        assertEquals("true, {\"latitude\":31.5,\"longitude\":121.25}", answer(page, id));
    }

    @Test
    public void cameraAnswersThePictureOrTheCancel() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The last argument picks the source: 1 opens the camera capture intent and 0 the gallery
        // picker, as the two halves of this test show.
        String id = exec(page, "Camera", "takePicture", "[50,1,1]");
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // The camera result carries an 8x6 bitmap in the data extra. The plugin saves it and
        // replies with a file URI whose decoded image is 8 pixels wide.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        String uri = new JSONArray("[" + answer(page, id).substring("true, ".length()) + "]").getString(0);
        assertEquals(8, BitmapFactory.decodeFile(Uri.parse(uri).getPath()).getWidth());

        id = exec(page, "Camera", "takePicture", "[50,1,0]");
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A cancelled result with no data answers false with the cancellation message.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        assertEquals("false, \"Selection cancelled.\"", answer(page, id));
    }

    @Test
    public void contactsAreSavedAndFoundByName() throws Exception {
        // Registers the provider below under the contacts authority, so the plugin's inserts and
        // queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Saving a contact with two phone numbers replies true; a second contact is saved so the
        // search has one to leave out.
        String id = exec(page, "Contact", "save", "[{\"displayName\":\"Ann Lee\",\"phoneNumbers\":[{\"value\":\"123\"},{\"value\":\"456\"}]}]");
        assertTrue(answer(page, id).startsWith("true, "));
        exec(page, "Contact", "save", "[{\"displayName\":\"Bob\",\"phoneNumbers\":[{\"value\":\"789\"}]}]");
        // The filter matches part of the display name. The result groups both numbers under the
        // single contact, whose id 1 is its raw contact row id.
        id = exec(page, "Contact", "search", "[[\"displayName\"],{\"filter\":\"Ann\"}]");
        assertEquals("true, [{\"id\":\"1\",\"displayName\":\"Ann Lee\",\"phoneNumbers\":[{\"value\":\"123\"},{\"value\":\"456\"}]}]", answer(page, id));
    }

    /** The device's contacts provider, as far as the contact stand-in reads and writes it. */
    public static class Contacts extends ContentProvider {
        /**
         * In-memory database created by each provider instance, so every test starts with no
         * contacts.
         */
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // raw_contacts holds only generated ids; data holds the name and phone rows, keyed by
            // raw_contact_id and told apart by mimetype.
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id, mimetype, data1, data2)");
            // The phones view pairs each phone row with the name row of the same raw contact, and
            // exposes contact_id, display_name and data1 for phone queries.
            db.execSQL("CREATE VIEW phones AS SELECT p.raw_contact_id AS contact_id, n.data1 AS display_name, p.data1 AS data1"
                    + " FROM data p JOIN data n ON n.raw_contact_id = p.raw_contact_id"
                    + " WHERE p.mimetype = 'vnd.android.cursor.item/phone_v2' AND n.mimetype = 'vnd.android.cursor.item/name'");
            return true;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Any URI whose last segment is not raw_contacts is treated as an insert into data.
            String table = uri.getLastPathSegment().equals("raw_contacts") ? "raw_contacts" : "data";
            // An empty ContentValues cannot be inserted as it is, so _id is set to null and SQLite
            // assigns the next row id.
            if (values.size() == 0) {
                values.putNull("_id");
            }
            // The new row id, or -1 if the insert failed, is appended to the URI as the result the
            // caller receives.
            return ContentUris.withAppendedId(uri, db.insert(table, null, values));
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query, whatever its URI, reads the phones view, with the selection and args
            // passed through unchanged.
            return db.query("phones", projection, selection, args, null, null, sort);
        }

        @Override public String getType(Uri uri) { return null; }
        /**
         * Delete and update change nothing and report zero rows.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
