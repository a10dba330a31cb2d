package com.bravoria.pjc;

import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.pjc.utilities.SerializableString;
import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.CataAclEntry;
import com.catapulse.memsvc.MembershipServicesFactory;
import com.catapulse.memsvc.ResourceKey;
import com.catapulse.memsvc.SecurityContext;
import com.catapulse.memsvc.User;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * USE_CASE=migrate: users from a file, and resources with their ACLs.
 */
public class MigrateTest extends WebAppTestCase {

    private static String migrate(Client admin, String lines) throws Exception {
        File file = File.createTempFile("users", ".txt");
        FileWriter out = new FileWriter(file);
        out.write(lines);
        out.close();
        List reply = admin.objects("USE_CASE=migrate&ACTION=migrate_user&userfile=" + file.getPath());
        assertFalse(file.exists());
        return ((SerializableString) reply.get(0)).getString();
    }

    private static boolean isAdministrator(User user) throws Exception {
        SecurityContext sc = SecurityServices.getInstance().getAuthenticationManager().getSecurityContext("admin");
        return MembershipServicesFactory.getInstance().getAuthorizationManager(sc).isPrincipalInGroup(
                user.getPersonKey(), SecurityServices.getInstance().getPJCOrgAdminGroup().getKey());
    }

    @Test
    public void usersAreCreatedFromTheFileAndCanLogIn() throws Exception {
        Client admin = login("admin", "admin");
        assertEquals("OK", migrate(admin,
                "userid= alice;password= alicepw;name= Alice;email= alice@example.com;phone= 555-0100;admin= false;active= true\n"
                + "userid= ;password= x;name= Nobody;email= n@example.com;phone= 1;admin= false;active= true\n"
                + "userid= bob;password= bobpw;name= Bob;email= bob@example.com;phone= 555-0101;admin= true;active= true\n"));
        User alice = SecurityServices.getInstance().getUserManager().findUser("alice");
        User bob = SecurityServices.getInstance().getUserManager().findUser("bob");
        assertFalse(isAdministrator(alice));
        assertTrue(isAdministrator(bob));
        assertNull(SecurityServices.getInstance().getUserManager().findUser(""));
        String tree = login("alice", "alicepw").text("USE_CASE=px_main&projid=9");
        assertTrue(tree, tree.contains("text=\"My Pages\"") && tree.contains("<property name=\"nodestatus\" value=\"private\"/>"));
        assertTrue(tree, tree.indexOf("All Projects") < tree.indexOf("My Pages"));
        login("bob", "bobpw");

        assertEquals("OK", migrate(admin,
                "userid= alice;password= newpw;name= Alice;email= alice@example.com;phone= 555-0100;admin= false;active= true\n"));
        assertEquals(alice.getPersonKey().getId(),
                SecurityServices.getInstance().getUserManager().findUser("alice").getPersonKey().getId());
        login("alice", "newpw");
        Client old = new Client();
        old.text("USE_CASE=about&USER=alice&PASSWORD=alicepw");
        assertEquals(401, old.status);
    }

    @Test
    public void createResourceGivesTheAclsTheCodeSays() throws Exception {
        createUser("resowner", "secret");
        Client admin = login("admin", "admin");
        String owned = ((SerializableString) admin.objects("USE_CASE=migrate&ACTION=CREATE_RESOURCE&RESOURCE_NAME=MigratedOwned"
                + "&USER_NAME=resowner&PARENT_ID=1&RESOURCE_TYPE=folder").get(0)).getString();
        String shared = ((SerializableString) admin.objects("USE_CASE=migrate&ACTION=CREATE_RESOURCE&RESOURCE_NAME=MigratedShared"
                + "&EVERYONE_FLAG=true&PARENT_ID=1&RESOURCE_TYPE=folder").get(0)).getString();
        assertEquals("[5, 6:resowner]", acl(owned).toString());
        assertEquals("[5, 6]", acl(shared).toString());
        assertTrue(((SerializableString) admin.objects("USE_CASE=migrate&ACTION=CREATE_RESOURCE&RESOURCE_NAME=MigratedNone"
                + "&PARENT_ID=1&RESOURCE_TYPE=folder").get(0)).getString().startsWith("ERROR"));
    }

    private static List acl(String resource) throws Exception {
        AccessControlManager acm = SecurityServices.getInstance().getAccessControlManager(
                SecurityServices.getInstance().getWebsecCataPrincipal());
        List entries = new ArrayList();
        for (Enumeration e = acm.getAclList(new ResourceKey(new BigDecimal(resource))); e.hasMoreElements();) {
            CataAclEntry entry = (CataAclEntry) e.nextElement();
            entries.add(entry.getGroupKey() + (entry.getPersonKey() == null ? ""
                    : ":" + acm.getPrincipal(entry.getPersonKey()).getLogin()));
        }
        return entries;
    }
}
