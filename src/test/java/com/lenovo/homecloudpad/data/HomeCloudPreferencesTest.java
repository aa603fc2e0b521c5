/*
 * Checks that HomeCloudPreferences setters only stage values in memory: after load() the
 * shared-preferences file "HomeCloud" stays empty until save() is called, which returns true, and
 * the getters then report the staged device and agreement flag.
 */
package com.lenovo.homecloudpad.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lenovo.homecloudpad.content.HCCDeviceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeCloudPreferencesTest {

    @Test
    public void stagedValuesReachTheFileOnlyOnSave() {
        Context context = RuntimeEnvironment.getApplication();
        HomeCloudPreferences.load(context);
        // A fresh load has no device and shows the user agreement by default.
        assertNull(HomeCloudPreferences.getHccDevice());
        assertTrue(HomeCloudPreferences.isUserAgreementVisible());

        HCCDeviceData device = new HCCDeviceData("id1", "box", "127.0.0.1", "uuid:1");
        HomeCloudPreferences.setHccDevice(device);
        HomeCloudPreferences.setUserAgreementVisible(false);
        // An empty file here proves that setHccDevice and setUserAgreementVisible have written
        // nothing yet.
        assertTrue(context.getSharedPreferences("HomeCloud", Context.MODE_PRIVATE).getAll().isEmpty());

        assertTrue(HomeCloudPreferences.save());
        assertFalse(HomeCloudPreferences.isUserAgreementVisible());
        assertEquals("box", HomeCloudPreferences.getHccDevice().getName());
    }
}
