/*
 * Checks the explorer tree page and the RTML parsing and writing behind it. The page for project 9
 * must start with the RTML root, hold the project node, and contain the first node of the
 * project's tree as read from the database. Read access to one node is taken from the Everyone
 * group to check that the node drops out for a plain user, then given back.
 */
package com.bravoria.pjc;

import com.bravoria.pjc.persist.PjCServiceControllerDBI;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.pjc.servicecontroller.PjCServiceControllerTreeSecurity;
import com.bravoria.projsvc.artifact.ProjectIdentifier;
import com.bravoria.rtml.RTMLDocument;
import com.bravoria.rtml.RTMLNode;
import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.GroupKey;
import com.catapulse.memsvc.ResourceKey;

import java.math.BigDecimal;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The project explorer tree, USE_CASE=px_main, and the RTML it is made of.
 */
public class ExplorerTreeTest extends WebAppTestCase {

    @Test
    public void explorerTreeIsTheTemplateFilledWithTheProjectAndItsTree() throws Exception {
        String tree = login("admin", "admin").text("USE_CASE=px_main&projid=9");
        assertTrue(tree, tree.startsWith("<rtml version=\"1.0\">"));
        assertTrue(tree, tree.contains("<node id=\"project\" select=\"ALL.PJC.showpage.*\" text=\"ProjectConsole\">"));
        // The tree read straight from the database is parsed with a null security context, and its
        // first top-level node must appear in the page by id and by text.
        String publicTree = new PjCServiceControllerDBI().getProjectTree(new ProjectIdentifier(new BigDecimal(9)));
        RTMLNode root = (RTMLNode) new PjCServiceControllerTreeSecurity(null, publicTree).getRTMLTreeDocument()
                .getChildren().iterate().next();
        assertTrue(tree, tree.contains("id=\"" + root.getID() + "\""));
        assertTrue(tree, tree.contains("text=\"" + root.getText() + "\""));
    }

    @Test
    public void aNodeTheUserMayNotReadIsLeftOut() throws Exception {
        createUser("treereader", "secret");
        AccessControlManager acm = SecurityServices.getInstance().getAccessControlManager(
                SecurityServices.getInstance().getWebsecCataPrincipal());
        // Resource 11 matches the Project Home node id in the seeded tree below.
        ResourceKey projectHome = new ResourceKey(new BigDecimal(11));
        GroupKey everyone = SecurityServices.getInstance().getPJCUserGroup().getKey();
        String seeded = "<node id=\"10\"><node id=\"11\" text=\"Project Home\"/></node>";
        // The finally gives Everyone read access back, so other tests and the seeded data see node
        // 11 again.
        acm.removeGroupFromResource(projectHome, everyone);
        try {
            String reader = new PjCServiceControllerTreeSecurity(SecurityServices.getInstance().getAuthenticationManager()
                    .getSecurityContext("treereader"), seeded).getSecureTree();
            // With node 11 left out, its parent is written as an empty self-closing element.
            assertEquals("<node id=\"10\"/>", reader);
            String admin = new PjCServiceControllerTreeSecurity(SecurityServices.getInstance().getAuthenticationManager()
                    .getSecurityContext("admin"), seeded).getSecureTree();
            assertTrue(admin, admin.contains("Project Home"));
            // The full page the reader gets for project 9 has no node 11 either.
            assertFalse(login("treereader", "secret").text("USE_CASE=px_main&projid=9").contains("id=\"11\""));
        } finally {
            acm.addGroupToResource(projectHome, everyone, "r", "active");
        }
    }

    @Test
    public void rtmlIsWrittenAndReadBackUnchanged() throws Exception {
        // Attribute entities, a property and nesting; toString(false) must reproduce this string
        // exactly, so escaping and closing tags survive the round trip.
        String xml = "<node id=\"1\" text=\"A &amp; &lt;B&gt;\" icon=\"/i.gif\" openIcon=\"/o.gif\" select=\"s\""
                + " expand=\"e\" toolTip=\"t\"><property name=\"url\" value=\"http://h/p?a=1&amp;b=&quot;2&quot;\"/>"
                + "<node id=\"2\" text=\"child\"></node></node><node id=\"3\" text=\"second\"></node>";
        RTMLDocument doc = new PjCServiceControllerTreeSecurity(null, xml).getRTMLTreeDocument();
        assertEquals(xml, doc.toString(false));
        RTMLNode first = doc.locateByID("1");
        assertEquals("A & <B>", first.getText());
        // Parsed values are unescaped: &quot; becomes a double quote and &amp; an ampersand.
        assertEquals("http://h/p?a=1&b=\"2\"", first.getProperties()[0].value);
        assertEquals("child", doc.locateByID("2").getText());
        assertEquals(first, doc.locateByID("2").getParent());
    }
}
