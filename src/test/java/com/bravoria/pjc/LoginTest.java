/*
 * Checks login through the about use case: a right password gives a session cookie and the page, a
 * wrong one a 401, a new session with no credentials a redirect to the login page, and an applet
 * of a timed-out session a serialized notice.
 */
package com.bravoria.pjc;

import com.bravoria.pjc.utilities.SerializableString;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends WebAppTestCase {

    @Test
    public void seededUserLogsInAndTheSessionCookieCarriesTheLogin() throws Exception {
        Client client = login("admin", "admin");
        assertTrue(client.cookies.containsKey("SSM-SessionContext-ID"));
        assertTrue(client.text("USE_CASE=about").contains("<componentversions>"));
        assertEquals(200, client.status);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Client client = new Client();
        assertTrue(!client.text("USE_CASE=about&USER=admin&PASSWORD=wrong").contains("<componentversions>"));
        assertEquals(401, client.status);
        // After a refused password, the same client without credentials is refused too, so the
        // failed attempt left no session logged in.
        assertTrue(!client.text("USE_CASE=about").contains("<componentversions>"));
        assertEquals(401, client.status);
    }

    @Test
    public void newSessionWithoutCredentialsIsSentToTheLoginPage() throws Exception {
        String reply = new Client().text("USE_CASE=about");
        assertTrue(reply, reply.contains("top.document.location.href = '/projectconsole'"));
    }

    @Test
    public void appletOfATimedOutSessionIsToldSo() throws Exception {
        Client client = new Client();
        // An unknown session id in the cookie is taken as a timed-out session; with
        // TIMEOUT_DISPLAY=OBJECT_STREAM the notice comes back as a serialized object with status
        // 200.
        client.cookies.put("SSM-SessionContext-ID", "expired");
        List reply = client.objects("USE_CASE=metricsService&TIMEOUT_DISPLAY=OBJECT_STREAM");
        assertEquals(200, client.status);
        assertEquals("Timed Out", ((SerializableString) reply.get(0)).getString());
    }
}
