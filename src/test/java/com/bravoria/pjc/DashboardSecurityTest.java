/*
 * Drives each ACTION of the dashboard security use case from two sessions, the seeded
 * administrator and a user created for the class, and checks the serialized replies. Resources are
 * created under parent 1 with a different name in each test, since the sessions and the data they
 * make persist across every test of the class. Helpers cast the first reply object to a
 * string-and-flag pair or to a List, and turn resource or ACL lists into names so the assertions
 * compare plain strings.
 */
package com.bravoria.pjc;

import com.bravoria.pjc.utilities.CataAclUtil;
import com.bravoria.pjc.utilities.SerializableString;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.Group;
import com.catapulse.memsvc.Resource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The dashboard applets' security service, USE_CASE=dashboardSecurity: Java-serialized replies.
 */
public class DashboardSecurityTest extends WebAppTestCase {

    /**
     * Set once in logIn and shared by every test; JUnit does not fix the order of tests, so no
     * test relies on another's resources.
     */
    private static Client admin;
    private static Client reader;
    /**
     * The id createUser returns, passed as USER_ID wherever the reader is granted access or named
     * in an ACL.
     */
    private static BigDecimal readerId;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = login("admin", "admin");
        readerId = createUser("dashreader", "secret");
        reader = login("dashreader", "secret");
    }

    private static SerializableString call(Client client, String action) throws Exception {
        // Only element 0 of the reply is read; a reply that is not a SerializableString fails here
        // with a ClassCastException.
        return (SerializableString) client.objects("USE_CASE=dashboardSecurity&ACTION=" + action).get(0);
    }

    private static List list(Client client, String action) throws Exception {
        return (List) client.objects("USE_CASE=dashboardSecurity&ACTION=" + action).get(0);
    }

    private static String create(String name, String parent) throws Exception {
        // DESCRIPTION is "about+" plus the name, which the request decodes to "about Chart" for
        // the name Chart, as asserted later.
        SerializableString ss = call(admin, "CREATE_RESOURCE&RESOURCE_NAME=" + name + "&DESCRIPTION=about+" + name
                + "&PARENT_ID=" + parent + "&RESOURCE_TYPE=dashboard");
        // A successful create answers the new resource's numeric id with the flag set; the message
        // shows the reply string when it is not all digits.
        assertTrue(ss.getString(), ss.getString().matches("\\d+") && ss.getBoolean());
        return ss.getString();
    }

    private static List names(List resources) {
        List names = new ArrayList();
        for (Iterator i = resources.iterator(); i.hasNext();) {
            names.add(((Resource) i.next()).getName());
        }
        return names;
    }

    private static List aclNames(String resource) throws Exception {
        List names = new ArrayList();
        for (Iterator i = list(admin, "GET_ACL_LIST&RESOURCE_ID=" + resource).iterator(); i.hasNext();) {
            CataAclUtil acl = (CataAclUtil) i.next();
            // An entry for a group has no principal, so its group name is taken; a user entry
            // gives the login, which is why the reader shows up as dashreader.
            names.add(acl.getPrincipal() == null ? acl.getGroup().getName() : acl.getPrincipal().getLogin());
        }
        return names;
    }

    @Test
    public void loginKeepAliveAndAdminFlag() throws Exception {
        // DO_LOGIN on a live session answers the user's display name on success and ERROR with a
        // false flag on a wrong password; the session stays logged in, as KEEP_ALIVE and IS_ADMIN
        // show just after.
        SerializableString ss = call(admin, "DO_LOGIN&USER_NAME=admin&PASSWORD=admin");
        assertTrue(ss.getBoolean());
        assertEquals("PJC Administrator", ss.getString());
        ss = call(admin, "DO_LOGIN&USER_NAME=admin&PASSWORD=wrong");
        assertFalse(ss.getBoolean());
        assertEquals("ERROR", ss.getString());
        assertEquals("OK", call(admin, "KEEP_ALIVE").getString());
        assertTrue(call(admin, "IS_ADMIN").getBoolean());
        assertFalse(call(reader, "IS_ADMIN").getBoolean());
    }

    @Test
    public void usersGroupsAndMembers() throws Exception {
        List logins = new ArrayList();
        for (Iterator i = list(admin, "GET_USER_LIST").iterator(); i.hasNext();) {
            logins.add(((CataPrincipal) i.next()).getLogin());
        }
        assertTrue(logins.toString(), logins.contains("admin") && logins.contains("dashreader"));
        List groups = new ArrayList();
        for (Iterator i = list(admin, "GET_GROUP_LIST").iterator(); i.hasNext();) {
            groups.add(((Group) i.next()).getName());
        }
        // Exactly two groups are expected, and the order of the list is part of the check.
        assertEquals("[Administrator, Everyone]", groups.toString());
        logins.clear();
        // Group 5 is the one whose ACL entry reads Administrator in aclsAreSetCopiedAndChecked,
        // and its members are the two seeded administrator logins.
        for (Iterator i = list(admin, "GET_USERS_OF_GROUP&GROUP_ID=5").iterator(); i.hasNext();) {
            logins.add(((CataPrincipal) i.next()).getLogin());
        }
        assertEquals("[admin, ratadmin]", logins.toString());
    }

    @Test
    public void resourcesAreCreatedListedRenamedDescribedCopiedAndDeleted() throws Exception {
        String folder = create("Folder", "1");
        String chart = create("Chart", folder);
        assertTrue(names(list(admin, "GET_CHILD_NODES&PARENT_ID=1")).contains("Folder"));
        // GET_CHILD_NODES lists direct children only; GET_ALL_CHILD_NODES also reaches Chart,
        // which sits under Folder.
        assertTrue(names(list(admin, "GET_ALL_CHILD_NODES&PARENT_ID=1")).containsAll(java.util.Arrays.asList("Folder", "Chart")));

        assertEquals("OK", call(admin, "RENAME_RESOURCE&RESOURCE_NAME=Renamed&RESOURCE_ID=" + chart).getString());
        assertEquals("[Renamed]", names(list(admin, "GET_CHILD_NODES&PARENT_ID=" + folder)).toString());
        assertEquals("about Chart", call(admin, "GET_RESOURCE_DESC&RESOURCE_ID=" + chart).getString());
        assertEquals("OK", call(admin, "SET_RESOURCE_DESC&DESCRIPTION=new+text&RESOURCE_ID=" + chart).getString());
        assertEquals("new text", call(admin, "GET_RESOURCE_DESC&RESOURCE_ID=" + chart).getString());

        // The copy lands in Folder and takes the source's current description, new text, rather
        // than the one the source was created with.
        SerializableString copied = call(admin, "COPY_RESOURCE&RESOURCE_NAME=Copy&PARENT_ID=" + folder
                + "&RESOURCE_TYPE=dashboard&SRC_RESOURCE_ID=" + chart);
        assertTrue(copied.getString(), copied.getBoolean());
        String copy = copied.getString();
        assertEquals("new text", call(admin, "GET_RESOURCE_DESC&RESOURCE_ID=" + copy).getString());
        assertEquals("OK", call(admin, "COPY_DESCRIPTION&DEST_RESOURCE_ID=" + folder + "&SRC_RESOURCE_ID=" + chart).getString());
        assertEquals("new text", call(admin, "GET_RESOURCE_DESC&RESOURCE_ID=" + folder).getString());

        // Deleting Folder also removes the Copy inside it: asking for the copy's description now
        // answers an ERROR string.
        assertEquals("OK", call(admin, "DELETE_RESOURCE&RESOURCE_ID=" + folder).getString());
        assertFalse(names(list(admin, "GET_CHILD_NODES&PARENT_ID=1")).contains("Folder"));
        assertTrue(call(admin, "GET_RESOURCE_DESC&RESOURCE_ID=" + copy).getString().startsWith("ERROR"));
    }

    @Test
    public void aclsAreSetCopiedAndChecked() throws Exception {
        String shared = create("Shared", "1");
        // a new resource inherits the parent's ACL: Administrator crud, Everyone r
        assertEquals("[Administrator, Everyone]", aclNames(shared).toString());
        assertTrue(names(list(reader, "GET_CHILD_NODES&PARENT_ID=1")).contains("Shared"));
        // The reader can list Shared through the Everyone read entry, yet CHECK_PERMISSION answers
        // false until the reader has an entry of its own.
        assertFalse(call(reader, "CHECK_PERMISSION&RESOURCE_ID=" + shared).getBoolean());

        assertEquals("OK", call(admin, "SET_ACL&RESOURCE_ID=" + shared + "&USER_ID=" + readerId).getString());
        assertEquals("[Administrator, dashreader, Everyone]", aclNames(shared).toString());
        assertTrue(call(reader, "CHECK_PERMISSION&RESOURCE_ID=" + shared).getBoolean());

        String secret = create("Secret", "1");
        // ACL_FLAG=2 with GROUP_LIST=5 leaves only the Administrator entry and drops Everyone, so
        // the reader no longer sees Secret in the listing.
        assertEquals("OK", call(admin, "SET_ACL_LIST&RESOURCE_ID=" + secret + "&GROUP_LIST=5&ACL_FLAG=2").getString());
        assertEquals("[Administrator]", aclNames(secret).toString());
        assertFalse(names(list(reader, "GET_CHILD_NODES&PARENT_ID=1")).contains("Secret"));

        // COPY_ACL replaces Secret's list with Shared's three entries, and the reader can list
        // Secret again.
        assertEquals("OK", call(admin, "COPY_ACL&DEST_RESOURCE_ID=" + secret + "&SRC_RESOURCE_ID=" + shared).getString());
        assertEquals("[Administrator, dashreader, Everyone]", aclNames(secret).toString());
        assertTrue(names(list(reader, "GET_CHILD_NODES&PARENT_ID=1")).contains("Secret"));
    }

    @Test
    public void onlyAnAdministratorOrAUserWithAllRightsChangesAResource() throws Exception {
        String others = create("Others", "1");
        // Seven changes to a resource the administrator made; the reader must get a false flag and
        // an ERROR reply for each.
        String[] changes = {"RENAME_RESOURCE&RESOURCE_NAME=Mine&RESOURCE_ID=" + others,
                "SET_RESOURCE_DESC&DESCRIPTION=mine&RESOURCE_ID=" + others,
                "SET_ACL&RESOURCE_ID=" + others + "&USER_ID=" + readerId,
                "SET_ACL_LIST&RESOURCE_ID=" + others + "&USER_LIST=" + readerId + "&ACL_FLAG=2",
                "COPY_ACL&DEST_RESOURCE_ID=" + others + "&SRC_RESOURCE_ID=1",
                "COPY_DESCRIPTION&DEST_RESOURCE_ID=" + others + "&SRC_RESOURCE_ID=1",
                "DELETE_RESOURCE&RESOURCE_ID=" + others};
        for (int i = 0; i < changes.length; i++) {
            SerializableString ss = call(reader, changes[i]);
            assertFalse(changes[i], ss.getBoolean());
            assertTrue(ss.getString(), ss.getString().startsWith("ERROR"));
        }
        // The administrator then checks that the name, description and ACL are all as created, so
        // no refused change was partly applied.
        assertTrue(names(list(admin, "GET_CHILD_NODES&PARENT_ID=1")).contains("Others"));
        assertEquals("about Others", call(admin, "GET_RESOURCE_DESC&RESOURCE_ID=" + others).getString());
        assertEquals("[Administrator, Everyone]", aclNames(others).toString());

        // A resource the reader creates itself can be renamed and deleted by the reader; no
        // DESCRIPTION is sent here.
        SerializableString own = call(reader, "CREATE_RESOURCE&RESOURCE_NAME=Own&PARENT_ID=1&RESOURCE_TYPE=dashboard");
        assertTrue(own.getString(), own.getBoolean());
        assertEquals("OK", call(reader, "RENAME_RESOURCE&RESOURCE_NAME=Owned&RESOURCE_ID=" + own.getString()).getString());
        assertEquals("OK", call(reader, "DELETE_RESOURCE&RESOURCE_ID=" + own.getString()).getString());
    }

    @Test
    public void setAclWithNeitherUserNorGroupGivesItsError() throws Exception {
        // SET_ACL with no user or group parameter answers the handler's message and a false flag.
        List reply = admin.objects("USE_CASE=dashboardSecurity&ACTION=SET_ACL&RESOURCE_ID=1");
        assertEquals("Both group id and userid cannot be null", ((SerializableString) reply.get(0)).getString());
        assertFalse(((SerializableString) reply.get(0)).getBoolean());
    }
}
