/*
 * Drives the migrate use case through the web client. User lines are written to a file, its path
 * is sent with ACTION=migrate_user, and the test checks the reply and the users the user manager
 * then holds. Two migrate helpers share the work: the short one makes a temporary file and sends
 * its full path, and the long one lets a test choose both the file and the name that is sent.
 * Resource creation goes through ACTION=CREATE_RESOURCE, and each new resource's ACL entries are
 * read back through acl.
 */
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
        // The server is expected to remove the file after a successful run, so each call makes a
        // fresh temporary file and sends its full path.
        File file = File.createTempFile("users", ".txt");
        return migrate(admin, lines, file, file.getPath());
    }

    /** @return the reply; the file is gone after a reply without error, and kept (then removed here) after one */
    private static String migrate(Client admin, String lines, File file, String userfile) throws Exception {
        // Each line holds one user as semicolon-separated key= value pairs. The writer is closed
        // before the request so the whole content is on disk when the server reads it.
        FileWriter out = new FileWriter(file);
        out.write(lines);
        out.close();
        List reply = admin.objects("USE_CASE=migrate&ACTION=migrate_user&userfile=" + userfile);
        String res = ((SerializableString) reply.get(0)).getString();
        // Checks who removed the file. After an ERROR reply the file must still exist, so delete()
        // here returns true and cleans it up. After any other reply the server must already have
        // removed it, so delete() returns false. The reply text is the assertion message.
        assertEquals(res, res.startsWith("ERROR"), file.delete());
        // The reply's boolean flag must be true exactly when the text is "OK"; an ERROR reply or
        // any other text needs false.
        assertEquals(res, res.equals("OK"), ((SerializableString) reply.get(0)).getBoolean());
        return res;
    }

    private static User findUser(String login) throws Exception {
        return SecurityServices.getInstance().getUserManager().findUser(login);
    }

    /**
     * Asks, through the admin's security context, whether the user's person is in the organisation
     * administrators group, the group a line with admin= true is expected to put a user into.
     */
    private static boolean isAdministrator(User user) throws Exception {
        SecurityContext sc = SecurityServices.getInstance().getAuthenticationManager().getSecurityContext("admin");
        return MembershipServicesFactory.getInstance().getAuthorizationManager(sc).isPrincipalInGroup(
                user.getPersonKey(), SecurityServices.getInstance().getPJCOrgAdminGroup().getKey());
    }

    @Test
    public void usersAreCreatedFromTheFileAndCanLogIn() throws Exception {
        Client admin = login("admin", "admin");
        // The first user has admin= false and the second admin= true; the asserts below expect
        // group membership to follow that field.
        assertEquals("OK", migrate(admin,
                "userid= alice;password= alicepw;name= Alice;email= alice@example.com;phone= 555-0100;admin= false;active= true\n"
                + "userid= bob;password= bobpw;name= Bob;email= bob@example.com;phone= 555-0101;admin= true;active= true\n"));
        User alice = SecurityServices.getInstance().getUserManager().findUser("alice");
        User bob = SecurityServices.getInstance().getUserManager().findUser("bob");
        assertFalse(isAdministrator(alice));
        assertTrue(isAdministrator(bob));
        // A migrated user gets a private My Pages node in project 9's tree, and any All Projects
        // text comes before it.
        String tree = login("alice", "alicepw").text("USE_CASE=px_main&projid=9");
        assertTrue(tree, tree.contains("text=\"My Pages\"") && tree.contains("<property name=\"nodestatus\" value=\"private\"/>"));
        assertTrue(tree, tree.indexOf("All Projects") < tree.indexOf("My Pages"));
        login("bob", "bobpw");

        // This login exists before the second migration, so its line tests updating rather than
        // creating.
        createUser("kept", "keptpw");
        assertEquals("OK", migrate(admin,
                "userid= alice;password= newpw;name= Alice;email= alice@example.com;phone= 555-0100;admin= false;active= true\n"
                + "userid= kept;password= keptpw;name= Kept;email= kept@example.com;phone= 555-0104;admin= false;active= true\n"));
        // Migrating an existing login again keeps the same person key, so the existing person is
        // updated instead of a new one being added.
        assertEquals(alice.getPersonKey().getId(),
                SecurityServices.getInstance().getUserManager().findUser("alice").getPersonKey().getId());
        // The existing login keeps the last name it was created with rather than taking the file's
        // name field.
        assertEquals("User", findUser("kept").lastName);
        // The new password from the second migration works. The fresh client below, with no
        // session, is refused with 401 for the old password.
        login("alice", "newpw");
        Client old = new Client();
        old.text("USE_CASE=about&USER=alice&PASSWORD=alicepw");
        assertEquals(401, old.status);
    }

    @Test
    public void aUserThatCannotBeCreatedIsReported() throws Exception {
        // The first line has an empty userid and cannot become a user; the second line is valid.
        String res = migrate(login("admin", "admin"),
                "userid= ;password= x;name= Nobody;email= n@example.com;phone= 1;admin= false;active= true\n"
                + "userid= carl;password= carlpw;name= Carl;email= carl@example.com;phone= 555-0105;admin= false;active= true\n");
        // One bad line makes the whole reply an ERROR. Still, no user with the empty login exists,
        // and the valid line after it is created, as the login below proves.
        assertTrue(res, res.startsWith("ERROR"));
        assertNull(findUser(""));
        login("carl", "carlpw");
    }

    @Test
    public void theUserFileIsReadFromTheTemporaryFolder() throws Exception {
        Client admin = login("admin", "admin");
        File inTemp = File.createTempFile("users", ".txt");
        assertEquals("OK", migrate(admin,
                "userid= dora;password= dorapw;name= Dora;email= dora@example.com;phone= 555-0106;admin= false;active= true\n",
                inTemp, inTemp.getName()));
        login("dora", "dorapw");
        // A file in the home folder lies outside the temporary folder. Its migration must fail and
        // create no user, and the helper's delete then removes the file.
        File elsewhere = new File(System.getProperty("user.home"), "pjc-migrate-users.txt");
        String res = migrate(admin,
                "userid= eve;password= evepw;name= Eve;email= eve@example.com;phone= 555-0107;admin= false;active= true\n",
                elsewhere, elsewhere.getPath());
        assertTrue(res, res.startsWith("ERROR"));
        assertNull(findUser("eve"));
    }

    @Test
    public void onlyAnAdministratorMigratesUsersAndCreatesResources() throws Exception {
        createUser("notadmin", "secret");
        Client user = login("notadmin", "secret");
        // A non-administrator's migration is refused, even for a line with admin= true, and that
        // user is not created.
        String res = migrate(user,
                "userid= fred;password= fredpw;name= Fred;email= fred@example.com;phone= 555-0108;admin= true;active= true\n");
        assertTrue(res, res.startsWith("ERROR"));
        assertNull(findUser("fred"));
        // Resource creation by the same non-administrator must also be refused, with a false flag
        // and ERROR text.
        SerializableString ss = (SerializableString) user.objects("USE_CASE=migrate&ACTION=CREATE_RESOURCE"
                + "&RESOURCE_NAME=NotAdmins&EVERYONE_FLAG=true&PARENT_ID=1&RESOURCE_TYPE=folder").get(0);
        assertFalse(ss.getBoolean());
        assertTrue(ss.getString(), ss.getString().startsWith("ERROR"));
    }

    @Test
    public void createResourceGivesTheAclsTheCodeSays() throws Exception {
        createUser("resowner", "secret");
        Client admin = login("admin", "admin");
        // One resource names an owning user and the other sets EVERYONE_FLAG. On success each
        // reply's text is the new resource id, which acl parses.
        SerializableString ownedReply = (SerializableString) admin.objects("USE_CASE=migrate&ACTION=CREATE_RESOURCE"
                + "&RESOURCE_NAME=MigratedOwned&USER_NAME=resowner&PARENT_ID=1&RESOURCE_TYPE=folder").get(0);
        SerializableString sharedReply = (SerializableString) admin.objects("USE_CASE=migrate&ACTION=CREATE_RESOURCE"
                + "&RESOURCE_NAME=MigratedShared&EVERYONE_FLAG=true&PARENT_ID=1&RESOURCE_TYPE=folder").get(0);
        assertTrue(ownedReply.getBoolean() && sharedReply.getBoolean());
        String owned = ownedReply.getString();
        String shared = sharedReply.getString();
        // Entries read as the group key, plus :login for entries that name a person. The owned
        // folder has a group 5 entry and a group 6 entry tied to the owner; the shared folder has
        // two group-only entries.
        assertEquals("[5, 6:resowner]", acl(owned).toString());
        assertEquals("[5, 6]", acl(shared).toString());
        // A resource with neither USER_NAME nor EVERYONE_FLAG is refused with ERROR.
        assertTrue(((SerializableString) admin.objects("USE_CASE=migrate&ACTION=CREATE_RESOURCE&RESOURCE_NAME=MigratedNone"
                + "&PARENT_ID=1&RESOURCE_TYPE=folder").get(0)).getString().startsWith("ERROR"));
    }

    /**
     * Lists a resource's ACL entries in the order getAclList returns them. Each entry becomes its
     * group key, followed by ":" and the login when the entry names a person, so a group 6 entry
     * for resowner becomes "6:resowner". The resource string must be a decimal number, or the
     * BigDecimal constructor throws.
     */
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
