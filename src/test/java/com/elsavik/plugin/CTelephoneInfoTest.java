/*
 * Checks that CTelephoneInfo reads SIM details from a TelephonyManager whose Robolectric shadow
 * has been given fixed values. The test grants phone-state permissions and sets the device,
 * operator, country and subscriber values. It then reads them back as JSON for one SIM, for a
 * chosen slot and for both slots. Last, it changes the per-slot SIM states to see when the phone
 * counts as dual-SIM.
 */
package com.elsavik.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CTelephoneInfoTest {

    @Test
    public void simInfoFromTheTelephonyManager() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before CTelephoneInfo is obtained, so every read below runs with
        // phone-state access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PRIVILEGED_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("IMEI1");
        shadowOf(tm).setSimOperatorName("Carrier");
        shadowOf(tm).setSimCountryIso("cn");
        shadowOf(tm).setSubscriberId("460001");
        // Slot 1 gets its own device id, so the slot read below must answer that id rather than
        // the default one.
        shadowOf(tm).setDeviceId(1, "IMEI2");
        CTelephoneInfo info = CTelephoneInfo.getCTelephoneInfo();

        JSONObject single = info.getSingleSimInfo(tm).getJSONObject(0);
        assertEquals("IMEI1", single.getString("deviceId"));
        assertEquals("Carrier", single.getString("operatorName"));
        assertEquals("cn", single.getString("simCountryIso"));
        assertEquals("460001", single.getString("subscriberId"));

        assertEquals("IMEI2", info.getSlotIdSimInfo(1, tm).getString("deviceId"));
        // The dual read is expected to yield one entry per slot, two in all.
        assertEquals(2, info.getDualSimInfo(tm).length());

        // Dual-SIM needs both slots READY: with slot 1 ABSENT the check is false, and it turns
        // true once slot 1 is READY too.
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(info.isDualSim(tm));
        shadowOf(tm).setSimState(1, TelephonyManager.SIM_STATE_READY);
        assertTrue(info.isDualSim(tm));
        // isSIM1Ready takes no manager argument, so it reads the SIM state through the instance
        // itself; it is expected to be true once both slots are READY.
        assertTrue(info.isSIM1Ready());
    }
}
