/*
 * Writes a two-level TCML outline to a temp file and saves project 9's current tree so the finally
 * block can put it back for the other tests. Through HTTP, the tcmlConversion use case must answer
 * a failed SerializableString. Called directly, the service controller's convertTCMLandStore must
 * store the outline as the public tree. The test then follows the first child at each level and
 * checks the descriptors, the ACLs, the stored URL and the explorer page. A second test runs the
 * converter alone, with a null first argument, and checks how an image becomes an icon path.
 */
package com.bravoria.pjc;

import com.bravoria.pjc.Descriptor;
import com.bravoria.pjc.persist.PjCServiceControllerDBI;
import com.bravoria.pjc.servicecontroller.PJCServiceLocator;
import com.bravoria.pjc.servicecontroller.IPJCServiceController;
import com.bravoria.pjc.servicecontroller.PjCServiceControllerTreeSecurity;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.pjc.utilities.SerializableString;
import com.bravoria.pjc.utilities.TcmlToRtmlConverter;
import com.bravoria.projsvc.artifact.ProjectIdentifier;
import com.bravoria.rtml.RTMLDocument;
import com.bravoria.rtml.RTMLNode;
import com.catapulse.memsvc.CataAclEntry;
import com.catapulse.memsvc.ResourceKey;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * USE_CASE=tcmlConversion: the licence check refuses; behind it the TCML file becomes the public tree.
 */
public class TcmlConversionTest extends WebAppTestCase {

    @Test
    public void tcmlFileBecomesThePublicTree() throws Exception {
        File tcml = File.createTempFile("import", ".tcml");
        FileWriter out = new FileWriter(tcml);
        // The URL value keeps a raw & between its two parameters; the later URL assertion checks
        // it is stored exactly as written.
        out.write("<outline text=\"Team Pages\"><context name=\"nodeType\" value=\"label\"/>"
                + "<outline text=\"Team Site\"><context name=\"nodeType\" value=\"static\"/>"
                + "<context name=\"URL\" value=\"http://localhost/team?a=1&b=2\"/></outline></outline>");
        out.close();
        PjCServiceControllerDBI dbi = new PjCServiceControllerDBI();
        // The seeded tree as a string, kept before anything changes so the finally block can store
        // it again.
        String seeded = dbi.getProjectTree(new ProjectIdentifier(new BigDecimal(9)));
        try {
            Client admin = login("admin", "admin");
            List reply = admin.objects("USE_CASE=tcmlConversion&path=" + tcml.getPath());
            // The licence refusal comes back as the first serialized object: its string is
            // "failed" and its boolean false.
            assertEquals("failed", ((SerializableString) reply.get(0)).getString());
            assertFalse(((SerializableString) reply.get(0)).getBoolean());

            IPJCServiceController pjcsc = (IPJCServiceController) new PJCServiceLocator().getServiceInstance();
            assertTrue(pjcsc.convertTCMLandStore(SecurityServices.getInstance().getAuthenticationManager()
                    .getSecurityContext("admin"), tcml.getPath()));
            RTMLDocument tree = new PjCServiceControllerTreeSecurity(null,
                    dbi.getProjectTree(new ProjectIdentifier(new BigDecimal(9)))).getRTMLTreeDocument();
            // Only the first child at each level is followed; the stored tree puts "All Projects"
            // above the outline's "Team Pages" node, whose text is not checked.
            RTMLNode root = (RTMLNode) tree.getChildren().iterate().next();
            assertEquals("All Projects", root.getText());
            RTMLNode team = (RTMLNode) root.getChildren().iterate().next();
            RTMLNode site = (RTMLNode) team.getChildren().iterate().next();
            assertEquals("Team Site", site.getText());
            // Root, label node and page each need their own descriptor of type soda and the same
            // two ACL groups.
            for (RTMLNode node : new RTMLNode[] {root, team, site}) {
                Descriptor descriptor = Descriptor.locateByID(node.getID());
                assertNotNull(descriptor);
                assertEquals("soda", descriptor.getType());
                Enumeration acl = SecurityServices.getInstance().getAclList(new ResourceKey(new BigDecimal(node.getID())));
                // Only the first two ACL entries are read, and their order matters: group 5 comes
                // before group 6.
                assertEquals("5", ((CataAclEntry) acl.nextElement()).getGroupKey().toString());
                assertEquals("6", ((CataAclEntry) acl.nextElement()).getGroupKey().toString());
            }
            assertEquals("http://localhost/team?a=1&b=2", Descriptor.locateByID(site.getID()).getProperty("URL"));
            String explorer = admin.text("USE_CASE=px_main&projid=9");
            assertTrue(explorer, explorer.contains("text=\"Team Site\"") && explorer.contains("id=\"" + site.getID() + "\""));
        } finally {
            // Storing the seeded string again undoes the conversion even when an assertion failed.
            dbi.storeTree(seeded);
        }
    }

    @Test
    public void outlineWithAnImageConvertsWithoutASecurityHandler() {
        TcmlToRtmlConverter tc = new TcmlToRtmlConverter();
        // No security handler is passed, so this conversion must work without one.
        tc.process(null, "<outline text=\"Pages\"><context name=\"image\" value=\"pages.gif\"/></outline>", true, false);
        // The tree is passed as the message so a failure shows it; the image file name must come
        // back prefixed with the webapp's icon directory.
        assertTrue(tc.getTree(), tc.getTree() != null && tc.getTree().contains("icon=\"/projectconsole/pjc/Icons/pages.gif\""));
    }
}
