// Stand-in for Cordova's contacts plugin (no registry serves Cordova 2.x): search and save through
// the device's ContactsContract provider.
package org.apache.cordova;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactManager extends CordovaPlugin {

    /** search: [fields, {filter}]; save: [{displayName, phoneNumbers: [{value}]}]. */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        ContentResolver resolver = cordova.getActivity().getContentResolver();
        if (action.equals("search")) {
            JSONObject options = args.optJSONObject(1);
            String filter = options == null ? "" : options.optString("filter");
            // Only display names are matched, and only id, displayName and phoneNumbers are filled
            // in. Cordova's plugin searches the fields asked for and returns the other contact
            // properties too.
            Cursor cursor = resolver.query(Phone.CONTENT_URI,
                    new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER},
                    Phone.DISPLAY_NAME + " LIKE ?", new String[] {"%" + filter + "%"}, Phone.CONTACT_ID);
            Map<String, JSONObject> contacts = new LinkedHashMap<String, JSONObject>();
            try {
                while (cursor != null && cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    JSONObject contact = contacts.get(id);
                    if (contact == null) {
                        contact = new JSONObject().put("id", id).put("displayName", cursor.getString(1))
                                .put("phoneNumbers", new JSONArray());
                        contacts.put(id, contact);
                    }
                    contact.getJSONArray("phoneNumbers").put(new JSONObject().put("value", cursor.getString(2)));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            callbackContext.success(new JSONArray(contacts.values()));
        } else if (action.equals("save")) {
            JSONObject contact = args.getJSONObject(0);
            long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
            ContentValues name = new ContentValues();
            name.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            name.put(StructuredName.DISPLAY_NAME, contact.optString("displayName"));
            resolver.insert(ContactsContract.Data.CONTENT_URI, name);
            JSONArray numbers = contact.optJSONArray("phoneNumbers");
            for (int i = 0; numbers != null && i < numbers.length(); i++) {
                ContentValues phone = new ContentValues();
                phone.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                phone.put(Phone.NUMBER, numbers.getJSONObject(i).optString("value"));
                phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
                resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
            }
            callbackContext.success(contact.put("rawId", rawId));
        } else {
            // Cordova's plugin also handles remove; here remove is an unknown action.
            return false;
        }
        return true;
    }
}
