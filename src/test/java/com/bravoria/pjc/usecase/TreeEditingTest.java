/*
 * The use cases stop at the licence error, which the first test checks. The other tests therefore
 * call the PJCServiceController singleton directly, as admin, as the treeeditor user from setUp
 * and as other members. Every test works in project 9's public tree below node 10 and in the
 * shared database, so nodes added by one test remain for the rest. checkNodeValidity is used as a
 * lock: a first call on a free node returns true and locks it, and a second call returns false.
 * After a test's own check, the tests unlock whatever they leave locked. add mirrors the add
 * handler, acl renders a node's ACL as strings, and transform renders XML through the webapp's
 * stylesheets.
 */
package com.bravoria.pjc.usecase;

import com.bravoria.pjc.Descriptor;
import com.bravoria.pjc.WebAppTestCase;
import com.bravoria.pjc.exception.DeleteNodeException;
import com.bravoria.pjc.exception.EditNodeException;
import com.bravoria.pjc.exception.PasteNodeException;
import com.bravoria.pjc.project.PJCProjectListenerProxy;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.pjc.servicecontroller.PJCServiceController;
import com.bravoria.pjc.servicecontroller.PjCServiceControllerTreeSecurity;
import com.bravoria.projsvc.artifact.ProjectArtifact;
import com.bravoria.projsvc.artifact.ProjectIdentifier;
import com.bravoria.rtml.RTMLNode;
import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.CataAclEntry;
import com.catapulse.memsvc.ResourceKey;
import com.catapulse.memsvc.SecurityContext;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Adding, editing, deleting, copying and moving tree nodes. The use cases stop at the licence check; behind it,
 * the calls they make next.
 */
public class TreeEditingTest extends WebAppTestCase {

    private static PJCServiceController svc;
    private static SecurityContext admin;
    private static AccessControlManager acm;
    /**
     * Person id of treeeditor; ACL strings show it after the group key, as in "6:" plus this id.
     */
    private static BigDecimal editorId;

    @BeforeClass
    public static void setUp() throws Exception {
        svc = (PJCServiceController) PJCServiceController.getInstance();
        admin = SecurityServices.getInstance().getAuthenticationManager().getSecurityContext("admin");
        acm = SecurityServices.getInstance().getAccessControlManager(SecurityServices.getInstance().getWebsecCataPrincipal());
        editorId = createUser("treeeditor", "secret");
    }

    /** adds a node as AddNodeToTreeUseCaseHandler does on SAVE; @return its id */
    private static String add(SecurityContext sc, String status, String parent, String type, String label,
            Object[] extra) throws Exception {
        // Locks the parent as the handler does before saving; later adds under the same parent
        // pass this check again, so the add itself releases the lock.
        assertTrue(svc.checkNodeValidity(parent));
        HashMap map = new HashMap();
        map.put("PARENTNODEID", parent);
        map.put("NODELABEL", label);
        map.put("NODETYPE", type);
        map.put("NODESTATUS", status);
        // extra holds key/value pairs, so {"LINKURL", "x"} puts LINKURL → x. Values may be lists,
        // as for GROUPMAP and USERMAP.
        for (int i = 0; i < extra.length; i += 2) {
            map.put(extra[i], extra[i + 1]);
        }
        // The reply is the parent's XML, not the new node's.
        String parentXml = svc.addNodeToTree(sc, map);
        RTMLNode added = null;
        // The parent's node is the first child of the parsed reply; the loop keeps its last child,
        // which must be the node just added, and the label assertion checks this.
        for (Iterator i = ((RTMLNode) new PjCServiceControllerTreeSecurity(null, parentXml).getRTMLTreeDocument()
                .getChildren().iterate().next()).getChildren().iterate(); i.hasNext();) {
            added = (RTMLNode) i.next();
        }
        assertEquals(label, added.getText());
        return added.getID();
    }

    private static List acl(String node) throws Exception {
        List entries = new ArrayList();
        for (Enumeration e = acm.getAclList(new ResourceKey(new BigDecimal(node))); e.hasMoreElements();) {
            CataAclEntry entry = (CataAclEntry) e.nextElement();
            // A group entry renders as its key, e.g. "5"; an entry with a person renders as "6:"
            // plus the person id.
            entries.add(entry.getGroupKey() + (entry.getPersonKey() == null ? "" : ":" + entry.getPersonKey()));
        }
        return entries;
    }

    private static String transform(String xsl, String xml) throws Exception {
        StringWriter html = new StringWriter();
        // The stylesheet path is relative to the webapp directory given by the pjc.webapp
        // property.
        TransformerFactory.newInstance().newTransformer(new StreamSource(new File(System.getProperty("pjc.webapp")
                + xsl))).transform(new StreamSource(new StringReader(xml)), new StreamResult(html));
        // Whitespace between tags is removed so assertions can match markup whatever the
        // stylesheet's indentation.
        return html.toString().replaceAll(">\\s+<", "><");
    }

    @Test
    public void theUseCasesAnswerTheLicenseError() throws Exception {
        Client client = login("admin", "admin");
        // Display, display and delete: each must be refused before it does anything.
        for (String useCase : new String[] {"addNode&ACTION=DISPLAY&NODESTATUS=public&PARENTNODEID=10",
            "editNode&ACTION=DISPLAY&NODESTATUS=public&NODEID=10", "deleteNode&NODESTATUS=public&NODEID=11"}) {
            String reply = client.text("USE_CASE=" + useCase);
            assertTrue(reply, reply.startsWith("Error: no license server"));
        }
        // The refused delete left node 11 in place.
        assertNotNull(Descriptor.locateByID("11"));
    }

    @Test
    public void publicFolderLinkedFolderAndReportAreAdded() throws Exception {
        String folder = add(admin, "public", "10", "folder", "Added Folder", new String[0]);
        // The URL is passed percent-encoded and stored unchanged under the property "url".
        String link = add(admin, "public", folder, "linkedfolder", "Added Link",
                new String[] {"LINKURL", "http%3A%2F%2Fexample.com%2Fa%3Fb%3D1", "IMAGEURL", ""});
        ArrayList users = new ArrayList(Arrays.asList(new String[] {editorId.toString()}));
        // The template name "status.htm" is stored as the soda_template "status" without its
        // extension; the data source string is stored as given.
        String report = add(admin, "public", folder, "report", "Added Report", new String[] {"TEMPLATENAME", "status.htm",
            "DATASOURCE", "ClearQuest:Defect:PJC", "reportServer", "local_soda_report_server", "userid", "u",
            "passwd", "p", "autogen", "checked", "LINKURL", "", "IMAGEURL", ""});
        assertEquals("folder", Descriptor.locateByID(folder).getProperty("nodeType"));
        assertEquals("http%3A%2F%2Fexample.com%2Fa%3Fb%3D1", Descriptor.locateByID(link).getProperty("url"));
        Descriptor reportDescriptor = Descriptor.locateByID(report);
        assertEquals("status", reportDescriptor.getProperty("soda_template"));
        assertEquals("ClearQuest:Defect:PJC", reportDescriptor.getProperty("soda_data_source"));
        // without chosen users or groups a node gets its parent's groups
        assertEquals("[5, 6]", acl(folder).toString());
        String groupsOnly = add(admin, "public", folder, "folder", "Groups only", new Object[] {"GROUPMAP",
            new ArrayList(Arrays.asList(new String[] {"5"}))});
        // Only a GROUPMAP gives only those groups: the parent's 6 is not added.
        assertEquals("[5]", acl(groupsOnly).toString());
        String chosen = add(admin, "public", folder, "folder", "Chosen", new Object[] {"USERMAP", users,
            "GROUPMAP", new ArrayList()});
        // A chosen user with an empty GROUPMAP gives the single entry group 6 with that person.
        assertEquals("[6:" + editorId + "]", acl(chosen).toString());
        String explorer = login("admin", "admin").text("USE_CASE=px_main&projid=9");
        for (String id : new String[] {folder, link, report}) {
            assertTrue(explorer, explorer.contains("id=\"" + id + "\""));
        }
        // The admin's explorer omits the node whose ACL names only treeeditor; treeeditor's own
        // explorer shows it.
        assertFalse(explorer, explorer.contains("id=\"" + chosen + "\""));
        assertTrue(login("treeeditor", "secret").text("USE_CASE=px_main&projid=9").contains("id=\"" + chosen + "\""));
    }

    @Test
    public void privateNodeIsAddedToTheUsersOwnTree() throws Exception {
        SecurityContext editor = SecurityServices.getInstance().getAuthenticationManager().getSecurityContext("treeeditor");
        // Membership in project 9 gives treeeditor a private tree there.
        new PJCProjectListenerProxy().addMember(admin, new ProjectArtifact(new ProjectIdentifier(new BigDecimal(9))),
                editor.getPrincipal());
        // The first node of the private document serves as the parent for the private add.
        RTMLNode myPages = (RTMLNode) svc.loadPrivateRTMLDocument(editor).getChildren().iterate().next();
        String mine = add(editor, "private", myPages.getID(), "folder", "Mine", new String[0]);
        assertEquals("[6:" + editorId + "]", acl(mine).toString());
        // The private node stays out of the public document, yet its owner's explorer lists it.
        assertNull(svc.loadRTMLDocument(admin).locateByID(mine));
        assertTrue(login("treeeditor", "secret").text("USE_CASE=px_main&projid=9").contains("text=\"Mine\""));
    }

    @Test
    public void editChangesLabelPropertiesAndAclWithInheritance() throws Exception {
        String parent = add(admin, "public", "10", "folder", "Before", new String[0]);
        String child = add(admin, "public", parent, "folder", "Child", new String[0]);
        // The first check locks the node and the second is refused, which proves the lock.
        assertTrue(svc.checkNodeValidity(parent));
        assertFalse("a locked node is refused", svc.checkNodeValidity(parent));
        HashMap map = new HashMap();
        map.put("NODESTATUS", "public");
        map.put("NODETYPE", "folder");
        map.put("NODELABEL", "After");
        // sortflag is stored as the descriptor property SODA_SORT_FLAG.
        map.put("sortflag", "checked");
        // inheritflag pushes the new ACL down, so the child ends with the same "[5, 6:editor]"
        // entries as the parent.
        map.put("inheritflag", "checked");
        map.put("USERMAP", new ArrayList(Arrays.asList(new String[] {editorId.toString()})));
        map.put("GROUPMAP", new ArrayList(Arrays.asList(new String[] {"5"})));
        map.put("SUSERMAP", new ArrayList());
        map.put("SGROUPMAP", new ArrayList(Arrays.asList(new String[] {"5", "6"})));
        String reply = svc.updateRtmlTree(admin, parent, map);
        // The reply starts with the id of the edited node's parent, 10, followed by that parent's
        // XML with the new label.
        assertTrue(reply, reply.startsWith("NODEID=10;") && reply.contains("text=\"After\""));
        assertEquals("After", svc.loadRTMLDocument(admin).locateByID(parent).getText());
        assertEquals("checked", Descriptor.locateByID(parent).getProperty("SODA_SORT_FLAG"));
        assertEquals("[5, 6:" + editorId + "]", acl(parent).toString());
        assertEquals("[5, 6:" + editorId + "]", acl(child).toString());
        // The update released the lock, so this check succeeds and locks the node again;
        // unlockNode then frees it.
        assertTrue("the edit unlocks the node", svc.checkNodeValidity(parent));
        svc.unlockNode(parent);
    }

    @Test
    public void aFailedEditLeavesTheDescriptorAsItWas() throws Exception {
        String link = add(admin, "public", "10", "linkedfolder", "Long Link", new String[] {"LINKURL", "short"});
        // Locks the node as the edit handler would before updating.
        assertTrue(svc.checkNodeValidity(link));
        HashMap map = new HashMap();
        map.put("NODESTATUS", "public");
        map.put("NODETYPE", "linkedfolder");
        map.put("NODELABEL", "Long Link");
        map.put("sortflag", "checked");
        // longer than the property column holds
        map.put("LINKURL", new String(new char[5000]).replace('\0', 'a'));
        try {
            // The 5000-character URL makes the update throw EditNodeException; the empty catch is
            // the expected path.
            svc.updateRtmlTree(admin, link, map);
            fail("the edit is refused");
        } catch (EditNodeException e) {
        }
        // Nothing of the refused edit remains: the sort flag is still "unchecked" and the URL is
        // still "short".
        assertEquals("unchecked", Descriptor.locateByID(link).getProperty("SODA_SORT_FLAG"));
        assertEquals("short", Descriptor.locateByID(link).getProperty("url"));
    }

    @Test
    public void deleteRemovesTheWholeSubtree() throws Exception {
        String top = add(admin, "public", "10", "folder", "Doomed", new String[0]);
        String middle = add(admin, "public", top, "folder", "Doomed child", new String[0]);
        String leaf = add(admin, "public", middle, "linkedfolder", "Doomed leaf", new String[] {"LINKURL", "x"});
        // Deleting the top node removes its child and grandchild from the tree, the descriptors
        // and the resources.
        assertTrue(svc.deleteNode(admin, top, "public"));
        for (String id : new String[] {top, middle, leaf}) {
            assertNull(svc.loadRTMLDocument(admin).locateByID(id));
            assertNull(Descriptor.locateByID(id));
            try {
                // Any exception counts as the resource being gone; only a normal return fails the
                // test.
                acm.getResource(new ResourceKey(new BigDecimal(id)));
                fail("resource " + id + " is left");
            } catch (Exception e) {
            }
        }
        assertNotNull(svc.loadRTMLDocument(admin).locateByID("10"));
        // The delete released the parent's lock, so this check succeeds, relocks node 10 and is
        // undone by the unlock.
        assertTrue(svc.checkNodeValidity("10"));
        svc.unlockNode("10");
    }

    @Test
    public void refusedMoveAndDeleteLeaveOtherUsersLocks() throws Exception {
        String top = add(admin, "public", "10", "folder", "Mover", new String[0]);
        String below = add(admin, "public", top, "folder", "Mover child", new String[0]);
        String other = add(admin, "public", "10", "folder", "Elsewhere", new String[0]);
        // another user holds the destination, then the source
        assertTrue(svc.checkNodeValidity(other));
        try {
            svc.moveNode(admin, below, other, "public", "public");
            fail("moved to a node in use");
        } catch (PasteNodeException e) {
        }
        // A check that returns false shows the lock is kept; a check that returns true locks the
        // node again. After this line, below is locked by the test.
        assertFalse("the destination stays locked", svc.checkNodeValidity(other));
        assertTrue("the source is released", svc.checkNodeValidity(below));
        // Freeing the destination leaves only the source, which the previous check locked, in use
        // for the second move.
        svc.unlockNode(other);
        try {
            svc.moveNode(admin, below, other, "public", "public");
            fail("moved a node in use");
        } catch (PasteNodeException e) {
        }
        assertFalse("the source stays locked", svc.checkNodeValidity(below));
        // This check relocks the destination, so it is unlocked again before the delete.
        assertTrue("the destination is released", svc.checkNodeValidity(other));
        svc.unlockNode(other);

        // another user holds a node below the one to delete
        try {
            // below is still locked from the earlier check, so deleting its parent is refused.
            svc.deleteNode(admin, top, "public");
            fail("deleted a node in use");
        } catch (DeleteNodeException e) {
        }
        assertNotNull(svc.loadRTMLDocument(admin).locateByID(below));
        // The refused delete released node 10; the check relocks it, so both 10 and below are
        // unlocked at the end.
        assertTrue("the parent is released", svc.checkNodeValidity("10"));
        svc.unlockNode("10");
        svc.unlockNode(below);
    }

    @Test
    public void aMembersTreesAreKeptPerProject() throws Exception {
        createUser("twoprojects", "secret");
        SecurityContext member = SecurityServices.getInstance().getAuthenticationManager().getSecurityContext("twoprojects");
        ProjectIdentifier second = new ProjectIdentifier(new BigDecimal(4711));
        new PJCProjectListenerProxy().addMember(admin, new ProjectArtifact(new ProjectIdentifier(new BigDecimal(9))),
                member.getPrincipal());
        new PJCProjectListenerProxy().addMember(admin, new ProjectArtifact(second), member.getPrincipal());
        // Index 1 of the reply holds the member's private tree; it is present for project 9.
        assertNotNull(svc.getProjectTree(member, new ProjectIdentifier(new BigDecimal(9)))[1]);
        // the second project has no project tree of its own
        String[] trees = svc.getProjectTree(member, second);
        assertNull(trees[0]);
        // Even without a project tree, index 1 still holds the member's private tree with its "My
        // Pages" node.
        assertTrue(trees[1], trees[1].contains("My Pages"));
    }

    @Test
    public void nodesAreCopiedAndMovedBetweenThePublicAndThePrivateTree() throws Exception {
        // ratadmin comes from the SQL file, not from createUser.
        SecurityContext ratadmin = SecurityServices.getInstance().getAuthenticationManager().getSecurityContext("ratadmin");
        new PJCProjectListenerProxy().addMember(admin, new ProjectArtifact(new ProjectIdentifier(new BigDecimal(9))),
                ratadmin.getPrincipal());
        String myPages = ((RTMLNode) svc.loadPrivateRTMLDocument(ratadmin).getChildren().iterate().next()).getID();
        String source = add(ratadmin, "public", "10", "folder", "Shared Folder", new String[0]);
        add(ratadmin, "public", source, "folder", "Shared Child", new String[0]);

        // Copies the public folder with its child into the first node of ratadmin's private tree;
        // the last two arguments name the source tree and the target tree.
        svc.copyNode(ratadmin, source, myPages, "public", "private");
        RTMLNode copy = (RTMLNode) svc.loadPrivateRTMLDocument(ratadmin).locateByID(myPages).getChildren().iterate().next();
        assertEquals("Shared Folder", copy.getText());
        // The copy gets a new id and its own descriptor, and the public source stays where it was.
        assertFalse(copy.getID().equals(source));
        assertEquals("Shared Child", ((RTMLNode) copy.getChildren().iterate().next()).getText());
        assertNotNull(Descriptor.locateByID(copy.getID()));
        assertNotNull(svc.loadRTMLDocument(ratadmin).locateByID(source));

        // Moving keeps the id: the node leaves the private tree and ends up under public node 10.
        svc.moveNode(ratadmin, copy.getID(), "10", "private", "public");
        assertNull(svc.loadPrivateRTMLDocument(ratadmin).locateByID(copy.getID()));
        assertEquals("10", ((RTMLNode) svc.loadRTMLDocument(ratadmin).locateByID(copy.getID()).getParent()).getID());
    }

    @Test
    public void displayValuesKeepTheirEntitiesAndEscapeTheirMarkup() throws Exception {
        // The value holds an existing entity, a bare ampersand and markup.
        String value = "Q&amp;A & <b>";
        // Both handlers escape the bare & and the angle brackets but leave &amp; as it is, so no
        // entity is escaped twice.
        assertEquals("Q&amp;A &amp; &lt;b&gt;", new AddNodeToTreeUseCaseHandler().replaceWithEntities(value));
        assertEquals("Q&amp;A &amp; &lt;b&gt;", new EditNodeInTreeUseCaseHandler().replaceWithEntities(value));
        String link = add(admin, "public", "10", "linkedfolder", "Escaped link", new String[] {"LINKURL", value});
        // The add stores the same escaped form as the url property.
        assertEquals("Q&amp;A &amp; &lt;b&gt;", Descriptor.locateByID(link).getProperty("url"));
    }

    @Test
    public void displayAndSecurityXmlThroughTheirViews() throws Exception {
        AddNodeToTreeUseCaseHandler handler = new AddNodeToTreeUseCaseHandler();
        SecurityServices ss = SecurityServices.getInstance();
        ArrayList selectedUsers = ss.getPrincipalList(new BigDecimal(9));
        ArrayList selectedGroups = ss.getGroupList(new BigDecimal(10));
        // Builds the security XML as the handler's parts produce it: first the unselected users
        // and groups, then the selected ones inside a selected element.
        String security = "<security>" + handler.getUnselectedUsers(selectedUsers, ss.getPrincipalList())
                + handler.getUnselectedGroups(selectedGroups, ss.getGroupList()) + "<selected>"
                + handler.getUserXml(selectedUsers.iterator()) + handler.getGroupXml(selectedGroups.iterator())
                + "</selected> </security>";
        String html = transform("/pjc/xsl/admin_treenode_addgroupuser.xsl", security);
        // The HTML is split at the two lists: available runs up to the selected list, and selected
        // runs from there to the end.
        String available = html.substring(html.indexOf("name=\"available\""), html.indexOf("name=\"selected\""));
        String selected = html.substring(html.indexOf("name=\"selected\""));
        // Users render as "U" plus their person id and groups as "G" plus their key, with the name
        // as the option text.
        assertTrue(available, available.contains("<option value=\"U" + editorId + "\">treeeditor (treeeditor)</option>"));
        assertTrue(selected, selected.contains("<option value=\"U100\">PJC (admin)</option>"));
        assertTrue(selected, selected.contains("<option value=\"G5\">Administrator</option>")
                && selected.contains("<option value=\"G6\">Everyone</option>"));

        String folder = add(admin, "public", "10", "folder", "Viewed & <Shown>", new String[0]);
        // Wraps node 10's RTML in an rtml document whose head names the parent and the
        // REPLACEBRANCH event, as the stylesheets expect.
        String rtml = "<rtml> <head> <property name='ParentID' value='10'> </property> <property name='EventName'"
                + " value='REPLACEBRANCH'></property> </head>" + svc.loadRTMLDocument(admin).locateByID("10").toString(false)
                + "</rtml>";
        // Both stylesheets must give the same markup for the event, the node, its escaped label
        // and its descriptor id.
        for (String xsl : new String[] {"/pjc/xsl/rtmlAddTreeRecursive.xsl", "/pjc/xsl/rtmlAddTreeRecursive_Netscape.xsl"}) {
            html = transform(xsl, rtml);
            assertTrue(html, html.contains("<dt>EventName</dt><dd>REPLACEBRANCH</dd>"));
            assertTrue(html, html.contains("<li id=\"" + folder + "\">"));
            // The label is stored escaped and must come out escaped exactly once.
            assertTrue(html, html.contains("<span class=\"label\">Viewed &amp; &lt;Shown&gt;</span>"));
            assertTrue(html, html.contains("<dt>descriptor_id</dt><dd>" + folder + "</dd>"));
        }
    }
}
