package com.bravoria.pjc;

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
        assertTrue(!client.text("USE_CASE=about").contains("<componentversions>"));
        assertEquals(401, client.status);
    }

    @Test
    public void newSessionWithoutCredentialsIsSentToTheLoginPage() throws Exception {
        String reply = new Client().text("USE_CASE=about");
        assertTrue(reply, reply.contains("top.document.location.href = '/projectconsole'"));
    }
}
