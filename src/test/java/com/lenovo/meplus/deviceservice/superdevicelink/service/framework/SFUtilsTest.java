/*
 * Checks that SFUtils.getCoreConfig reads sdk_config.ini from the app's files directory, looking a
 * key up only within the named [section], once the bundled asset has been copied there. Also
 * checks that the profile JSON built from SFUtils.getDeviceInfo by MessageGenerator carries the
 * same id as getDeviceID, along with the expected type and port.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lenovo.meplus.deviceservice.superdevicelink.service.igrs.EnhanceDevice;
import com.lenovo.meplus.deviceservice.superdevicelink.service.igrs.MessageGenerator;

import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SFUtilsTest {

    @Test
    public void shippedConfigIsReadBySectionAndPointsAtThisMachine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No copy exists in the files directory yet, so even a key that the asset holds reads as
        // null.
        assertNull(SFUtils.getCoreConfig(context, "serverip", "[xmpp]"));
        // what SuperDeviceLinkService.onCreate does before the first read
        InputStream in = context.getAssets().open("sdk_config.ini");
        OutputStream out = context.openFileOutput("sdk_config.ini", Context.MODE_PRIVATE);
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        out.close();

        assertEquals("127.0.0.1", SFUtils.getCoreConfig(context, "serverip", "[xmpp]"));
        // serverip appears only under [xmpp], so a lookup in [web] must not fall through to
        // another section.
        assertNull(SFUtils.getCoreConfig(context, "serverip", "[web]"));
        assertNull(SFUtils.getCoreConfig(context, "nokey", "[xmpp]"));
        // This line is the check: parseInt throws on null or non-numeric text, which fails the
        // test.
        Integer.parseInt(SFUtils.getCoreConfig(context, "boshserverport", "[xmpp]"));
        assertTrue(SFUtils.getCoreConfig(context, "meplus_web", "[web]").startsWith("http://127.0.0.1:"));
    }

    @Test
    public void uploadedProfileCarriesTheStableOwnId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EnhanceDevice self = SFUtils.getDeviceInfo(context);
        JSONObject content = new JSONObject(MessageGenerator.getDeviceInfo(self));

        String id = SFUtils.getDeviceID(context);
        assertEquals(id, content.getString("device_id"));
        assertEquals(id, SFUtils.getDeviceInfo(context).getDeviceInfo().m_pDeviceId);
        // The id must contain neither '@' nor '/', the two separators of a JID.
        assertTrue(id.indexOf('@') < 0 && id.indexOf('/') < 0);
        assertEquals("pad", content.getString("device_type"));
        assertEquals(6223, content.getInt("device_port"));
    }
}
