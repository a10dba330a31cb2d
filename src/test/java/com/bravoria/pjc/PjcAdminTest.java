/*
 * Checks that the pjcAdmin use case stops at the license check. It also checks, directly against
 * the membership services, the administrator-group test behind that check, which logs a user in
 * and asks whether its person is in the organisation administrators group.
 */
package com.bravoria.pjc;

import com.bravoria.pjc.security.SecurityServices;
import com.catapulse.memsvc.AuthorizationManager;
import com.catapulse.memsvc.MembershipServicesFactory;
import com.catapulse.memsvc.SecurityContext;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PjcAdminTest extends WebAppTestCase {

    @Test
    public void pjcAdminAnswersTheLicenseError() throws Exception {
        String reply = login("admin", "admin").text("USE_CASE=pjcAdmin");
        // Without a license server the reply carries the license error and never reaches the page
        // whose form contains setPjcAdmin.
        assertTrue(reply, reply.contains("License Error:") && reply.contains("Error: no license server"));
        assertFalse(reply, reply.contains("setPjcAdmin"));
    }

    @Test
    public void administratorTestBehindTheLicenseCheck() throws Exception {
        createUser("plainuser", "secret");
        assertTrue(isAdministrator("admin"));
        assertFalse(isAdministrator("plainuser"));
    }

    /** the test that PjcAdminUseCaseHandler makes once the licence is granted */
    private boolean isAdministrator(String login) throws Exception {
        // The password follows from the login: admin uses admin, and any other login uses the
        // secret given by createUser in the test.
        SecurityContext secCon = SecurityServices.getInstance().getAuthenticationManager().login(login,
                login.equals("admin") ? "admin" : "secret");
        AuthorizationManager authMgr = MembershipServicesFactory.getInstance().getAuthorizationManager(secCon);
        return authMgr.isPrincipalInGroup(secCon.getPrincipal().getPersonKey(),
                SecurityServices.getInstance().getPJCOrgAdminGroup().getKey());
    }
}
