/*
 * Exercises report handling through the admin web client, and through the service controller with
 * a session bound to that client's cookie. Setup logs in once and keeps the client, session and
 * controller as static state. addReport places report nodes under node 10, request asks the
 * controller for a descriptor's page or children, and report maps a descriptor to the file
 * generated for it. Most tests therefore add a report, request its page and check files on disk.
 * Settings go through webServiceAdmin, and generateAll runs the automated generation and waits for
 * it to go idle.
 */
package com.bravoria.pjc;

import com.bravoria.pjc.agent.AgentRegistry;
import com.bravoria.pjc.exception.PjCProcessException;
import com.bravoria.pjc.persist.PjCServiceControllerDBI;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.pjc.servicecontroller.PJCServiceController;
import com.bravoria.pjc.servicecontroller.PJCServiceLocator;
import com.bravoria.pjc.utilities.descriptor.DescriptorManagement;
import com.bravoria.soda.utilities.SodaAutomatedGeneratorClient;
import com.bravoria.soda.utilities.fileLocator;
import com.bravoria.soda.utilities.generateQueue;
import com.bravoria.ssm.ContextID;
import com.bravoria.ssm.ISession;
import com.bravoria.ssm.SessionManager;
import com.bravoria.wpf.WPFMain;
import com.catapulse.infrastructure.artifact.SimpleArtifactIdentifier;
import com.catapulse.memsvc.SecurityContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * SoDA reports: report servers, report pages and children, proxied files, the web service settings and the
 * automated generation.
 */
public class ReportsTest extends WebAppTestCase {

    private static Client admin;
    private static ISession session;
    private static PJCServiceController svc;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = login("admin", "admin");
        // The session is looked up by the SSM-SessionContext-ID cookie the login set, in the
        // project explorer context, so controller calls share that logged-in admin's session.
        session = SessionManager.getInstance().getSession((String) admin.cookies.get("SSM-SessionContext-ID"),
                ContextID.PROJECTEXPLORER);
        svc = (PJCServiceController) new PJCServiceLocator().getServiceInstance();
    }

    /** adds a public report node under node 10, as AddNodeToTreeUseCaseHandler does; @return its id */
    private static String addReport(String label, String template, String autogen) throws Exception {
        SecurityContext sc = SecurityServices.getInstance().getAuthenticationManager().getSecurityContext("admin");
        // Node 10 is checked before the tree is changed, just as the update test checks its node
        // before updateRtmlTree.
        svc.checkNodeValidity("10");
        HashMap map = new HashMap();
        map.put("PARENTNODEID", "10");
        map.put("NODELABEL", label);
        map.put("NODETYPE", "report");
        map.put("NODESTATUS", "public");
        map.put("TEMPLATENAME", template);
        map.put("DATASOURCE", "ClearQuest:Defect:PJC");
        map.put("reportServer", "local_soda_report_server");
        map.put("userid", "reporter");
        map.put("passwd", "secret");
        // The tests pass checked for the report the automated generation should make, and
        // unchecked otherwise.
        map.put("autogen", autogen);
        String parent = svc.addNodeToTree(sc, map);
        // The reply is the parent's XML, and the new node must be its last node element. The id
        // starts 10 characters after the last <node id=" and ends at the quote before its text
        // attribute, so <node id="42" text="Defects" yields 42.
        return parent.substring(parent.lastIndexOf("<node id=\"") + 10, parent.lastIndexOf("\" text=\"" + label));
    }

    private static String request(String action, String descriptorId, String sodaAction) throws Exception {
        ElementQuery query = new ElementQuery();
        query.setRequestType(action);
        query.setRequestProperty("descriptor_id", descriptorId);
        query.setRequestProperty("elementtype", "soda");
        // soda_action is set only when given, so a null leaves a plain request.
        if (sodaAction != null) {
            query.setRequestProperty("soda_action", sodaAction);
        }
        return svc.locateElement(session, query);
    }

    private static File report(String descriptorId, String suffix) throws Exception {
        // The generated file lies under the doc dir's generated/soda folder, at the path the file
        // locator gives the descriptor, plus a suffix such as .htm or ERR.htm.
        return new File(WPFMain.getInstance().getDocDir() + "generated/soda"
                + fileLocator.testFileLocation(Descriptor.locateByID(descriptorId)).getPath() + suffix);
    }

    private static String webServiceAdmin(String query) throws Exception {
        // Whitespace between tags is removed and the ends trimmed, so "<p>\n  <b>" becomes
        // "<p><b>" and each reply compares as one compact string.
        return admin.text("USE_CASE=pjcWebServiceAdmin&" + query).replaceAll(">\\s+<", "><").trim();
    }

    @Test
    public void reportServersAreRegisteredReplacedAndRemoved() throws Exception {
        // Registering an existing name again replaces its host and port instead of adding a second
        // entry. Unregistering removes the name, and a request with only a host gets an empty rtml
        // document.
        assertEquals("ok", admin.text("USE_CASE=agentRegistry&agent_name=testserver&agent_host=localhost&agent_port=1100").trim());
        assertArrayEquals(new String[] {"XMLAGENT", "localhost", "1100"}, AgentRegistry.locate("testserver"));
        admin.text("USE_CASE=agentRegistry&agent_name=testserver&agent_host=127.0.0.1&agent_port=1200");
        assertArrayEquals(new String[] {"XMLAGENT", "127.0.0.1", "1200"}, AgentRegistry.locate("testserver"));
        assertEquals(Collections.frequency(Collections.list(AgentRegistry.entries()), "testserver"), 1);
        assertEquals("ok", admin.text("USE_CASE=agentRegistry&action=unregister_agent&agent_name=testserver").trim());
        assertNull(AgentRegistry.locate("testserver"));
        assertEquals("<rtml><head></head></rtml>", admin.text("USE_CASE=agentRegistry&agent_host=localhost").trim());
    }

    @Test
    public void reportPagesAndChildrenAreGeneratedBehindTheLicenseCheck() throws Exception {
        // Through the web the page request stops at the license check; the rest of the test calls
        // the service controller directly.
        assertTrue(admin.text("USE_CASE=retrievePage&action=page&elementtype=soda&descriptor_id=10")
                .startsWith("Error: no license server"));
        String id = addReport("Defects", "status", "unchecked");
        String page = request(ElementQuery.ACTION_PAGE, id, null);
        // The page must forward to the same generated/soda path that report resolves on disk.
        String forward = "URL=generated/soda" + fileLocator.testFileLocation(Descriptor.locateByID(id)).getPath() + ".htm";
        assertTrue(page, page.contains(forward));
        String generated = new String(Files.readAllBytes(report(id, ".htm").toPath()), "UTF-8");
        assertTrue(generated, generated.contains("Data source: ClearQuest:Defect:PJC") && generated.contains("status.htm"));
        // A followup request forwards to the same file, and the children reply starts with the
        // report as ParentID.
        assertTrue(request(ElementQuery.ACTION_PAGE, id, "followup").contains(forward));
        String children = request(ElementQuery.ACTION_CHILDREN, id, null);
        assertTrue(children, children.startsWith("<rtml><head><property name='ParentID' value='" + id + "'>"));
        assertTrue(children, children.contains("ADDBRANCH"));

        // a fresh report is served as it is; generateNow makes it anew
        long made = report(id, ".htm").lastModified();
        // Waits over a second so a regenerated file shows a later modification time even where
        // file times are kept in whole seconds. A plain request must leave the time unchanged,
        // while generateNow must raise it.
        Thread.sleep(1100);
        request(ElementQuery.ACTION_PAGE, id, null);
        assertEquals(made, report(id, ".htm").lastModified());
        request(ElementQuery.ACTION_PAGE, id, "generateNow");
        assertTrue(report(id, ".htm").lastModified() > made);
    }

    @Test
    public void aChangedReportLosesItsPagesAndNoOthers() throws Exception {
        String id = addReport("Changed", "status", "unchecked");
        request(ElementQuery.ACTION_PAGE, id, null);
        File page = report(id, ".htm");
        assertTrue(page.exists());
        // A file is made in a sibling folder, zz under the parent of this report's base directory,
        // to show that the change below deletes only this report's pages.
        File other = new File(new File(WPFMain.getInstance().getDocDir() + "generated/soda"
                + fileLocator.testFileLocation(Descriptor.locateByID(id)).getBaseDirectory()).getParentFile(), "zz/other.htm");
        other.getParentFile().mkdirs();
        other.createNewFile();
        HashMap map = new HashMap();
        map.put("NODESTATUS", "public");
        map.put("NODETYPE", "report");
        map.put("NODELABEL", "Changed");
        map.put("TEMPLATENAME", "status");
        map.put("DATASOURCE", "ClearQuest:Defect:Other");
        map.put("reportServer", "local_soda_report_server");
        map.put("userid", "reporter");
        map.put("passwd", "secret");
        // The update changes only the data source. Afterwards the report's page is gone and the
        // sibling file remains.
        svc.checkNodeValidity(id);
        svc.updateRtmlTree(SecurityServices.getInstance().getAuthenticationManager().getSecurityContext("admin"), id, map);
        assertFalse(page.exists());
        assertTrue(other.exists());
    }

    @Test
    public void aReportWithoutItsTemplateGivesTheErrorReport() throws Exception {
        // The template name does not exist, so the page carries error code 1238 and an ERR.htm
        // report is written beside the usual path.
        String id = addReport("No template", "missing", "unchecked");
        String page = request(ElementQuery.ACTION_PAGE, id, null);
        assertTrue(page, page.contains("<errorcode>1238</errorcode>") && page.contains("View error report"));
        assertTrue(report(id, "ERR.htm").exists());
    }

    @Test
    public void aQueuedReportGivesThePleaseWaitPageWithItsPosition() throws Exception {
        String id = addReport("Queued", "status", "unchecked");
        String location = fileLocator.testFileLocation(Descriptor.locateByID(id)).getPath();
        // Another entry is queued first, so this report's location is second. The page must say
        // number 2 and link back with a followup action.
        generateQueue.queue("ahead");
        generateQueue.queue(location);
        try {
            String page = request(ElementQuery.ACTION_PAGE, id, null);
            assertTrue(page, page.contains("Your request is number 2 in the report queue."));
            assertTrue(page, page.contains("soda_action=followup&descriptor_id=" + id));
        } finally {
            // Both entries are removed in finally, so the queue no longer holds them for later
            // tests even when an assertion fails.
            generateQueue.deQueue("ahead");
            generateQueue.deQueue(location);
        }
    }

    @Test
    public void anElementWithoutADescriptorGivesTheErrorTemplate() throws Exception {
        ElementQuery query = new ElementQuery();
        query.setRequestType(ElementQuery.ACTION_PAGE);
        // No descriptor has this id. With a parent location set, the soda handler answers an
        // exception page with error code 1234.
        query.setRequestProperty("descriptor_id", "987654");
        query.setRequestProperty("elementtype", "soda");
        query.setRequestProperty("soda_parent_location", "elsewhere");
        String page = svc.locateElement(session, query);
        assertTrue(page, page.contains("<exception>") && page.contains("<errorcode>1234</errorcode>"));
        // An element type with no handler throws PjCProcessException; the assertTrue(false) fails
        // the test if the call returns instead.
        query.setRequestProperty("elementtype", "unknown");
        try {
            svc.locateElement(session, query);
            assertTrue(false);
        } catch (PjCProcessException e) {
            assertTrue(e.getMessage().contains("No handler defined for type: unknown"));
        }
    }

    @Test
    public void theNewestOfTheMatchingChildReportDescriptorsIsFound() throws Exception {
        Hashtable properties = new Hashtable();
        properties.put("soda_template", "status");
        properties.put("soda_data_source", "ClearQuest:Defect:PJC");
        properties.put("soda_parent_descriptorid", addReport("Parent", "status", "unchecked"));
        // Two descriptors with the same properties are made, and locateByProperty must return the
        // later one.
        DescriptorManagement.newDescriptor(null, properties);
        Descriptor newest = DescriptorManagement.newDescriptor(null, properties);
        assertEquals(newest.getID(), Descriptor.locateByProperty(properties).getID());
        // a page linked from the parent's report is made from the newest of them
        request(ElementQuery.ACTION_PAGE, (String) properties.get("soda_parent_descriptorid"), null);
        ElementQuery query = new ElementQuery();
        query.setRequestType(ElementQuery.ACTION_PAGE);
        query.setRequestProperty("elementtype", "soda");
        query.setRequestProperty("soda_parent_location", report((String) properties.get("soda_parent_descriptorid"), ".htm").getPath());
        query.setRequestProperty("soda_template", "status");
        query.setRequestProperty("soda_data_source", "ClearQuest:Defect:PJC");
        query.setRequestProperty("soda_report_server", "local_soda_report_server");
        // A page requested by parent location, template and data source must forward to the newest
        // matching descriptor's file.
        String page = svc.locateElement(session, query);
        assertTrue(page, page.contains("URL=generated/soda" + fileLocator.testFileLocation(Descriptor.locateByID(newest.getID())).getPath()));
    }

    @Test
    public void proxiedFileIsCopiedIntoTheCache() throws Exception {
        File repository = Files.createTempDirectory("repository").toFile();
        // The artifact repository is set to a new temporary folder, and the proxied file is made
        // inside it.
        webServiceAdmin("section=servicesettings&ACTION=save&artifact_repository=" + repository.getPath());
        File file = File.createTempFile("proxied", ".txt", repository);
        FileWriter out = new FileWriter(file);
        out.write("proxied content");
        out.close();
        String page = admin.text("USE_CASE=proxiedURL&filename=" + file.getPath());
        // The URL is cut from just after "URL=" to the first ">. It must lie under
        // generated/soda/cache/ and end with the file's name, and the cached copy must hold the
        // same text.
        String url = page.substring(page.indexOf("URL=") + 4, page.indexOf("\">"));
        assertTrue(url, url.startsWith("generated/soda/cache/") && url.endsWith(file.getName()));
        assertEquals("proxied content", new String(Files.readAllBytes(new File(WPFMain.getInstance().getDocDir() + url)
                .toPath()), "UTF-8"));
        // A missing path and a file outside the repository both get error 2031.
        String missing = admin.text("USE_CASE=proxiedURL&filename=/no/such/file.txt");
        assertTrue(missing, missing.contains("ProjectConsole error 2031") && missing.contains("is not available from the server"));
        // a file outside the artifact repository is not served
        File outside = File.createTempFile("outside", ".txt");
        String refused = admin.text("USE_CASE=proxiedURL&filename=" + outside.getPath());
        assertTrue(refused, refused.contains("ProjectConsole error 2031") && refused.contains("is not available from the server"));
    }

    @Test
    public void webServiceSettingsAreShownSavedAndShownAgain() throws Exception {
        assertTrue(webServiceAdmin("ACTION=initialUpdateThreshold").contains("ACTION=primaryUpdateThreshhold"));
        assertTrue(webServiceAdmin("ACTION=initialRemoveReportServer").contains("ACTION=primaryRemoveReportServer"));
        // Each save reports true, and the threshold page afterwards shows all five saved values,
        // including the automated generation period and page choice.
        assertEquals("<html><body><p>The server settings were saved: true</p></body></html>",
                webServiceAdmin("section=servicesettings&ACTION=save&threshold=48&artifact_repository=/repo&web_path=/web"));
        assertEquals("<html><body><p>The automated generation settings were saved: true</p></body></html>",
                webServiceAdmin("section=automatedgeneration&ACTION=save&generation_period=6&which_pages=current"));
        String settings = webServiceAdmin("ACTION=primaryUpdateThreshhold");
        assertTrue(settings, settings.contains("name=\"threshold\" value=\"48\"")
                && settings.contains("name=\"artifact_repository\" value=\"/repo\"")
                && settings.contains("name=\"web_path\" value=\"/web\"")
                && settings.contains("name=\"generation_period\" value=\"6\"")
                && settings.contains("<option value=\"current\">current</option><option value=\"All\">All</option>"));
        // without ACTION=save nothing is saved
        assertEquals("null", webServiceAdmin("section=servicesettings&threshold=60"));
        // A request without ACTION=save, or with an unknown action, answers the text null and
        // leaves the threshold at 48.
        assertTrue(webServiceAdmin("ACTION=primaryUpdateThreshhold").contains("name=\"threshold\" value=\"48\""));
        assertEquals("null", webServiceAdmin("ACTION=unknown"));
        // The web path is sent URL-encoded, and the page is expected to show it decoded inside the
        // value attribute, markup as it is.
        webServiceAdmin("section=servicesettings&ACTION=save&web_path=/web/%3Cb%3Epages%3C/b%3E");
        settings = webServiceAdmin("ACTION=primaryUpdateThreshhold");
        assertTrue(settings, settings.contains("name=\"web_path\" value=\"/web/<b>pages</b>\""));
    }

    @Test
    public void reportServersAreListedConfirmedAndRemoved() throws Exception {
        AgentRegistry.register("doomed", "localhost", "1300");
        // The registered server shows as a checkbox. Confirm lists it for removal, and save
        // removes it from the registry while the local server stays listed.
        assertTrue(webServiceAdmin("ACTION=primaryRemoveReportServer").contains("name=\"reportcheck\" value=\"doomed\">doomed"));
        String confirm = webServiceAdmin("section=agentregistry&ACTION=confirm&reportcheck=doomed");
        assertTrue(confirm, confirm.contains("Remove these report servers?") && confirm.contains("value=\"doomed\">doomed"));
        String after = webServiceAdmin("section=agentregistry&ACTION=save&reportcheck=doomed");
        assertFalse(after, after.contains("doomed"));
        assertTrue(after, after.contains("value=\"local_soda_report_server\""));
        assertNull(AgentRegistry.locate("doomed"));

        // a name with markup is shown as it is; no box checked removes nothing
        AgentRegistry.register("<b>bold</b>", "localhost", "1400");
        // The label is escaped, while the value attribute holds the name as registered.
        assertTrue(webServiceAdmin("ACTION=primaryRemoveReportServer").contains("value=\"<b>bold</b>\">&lt;b&gt;bold&lt;/b&gt;"));
        confirm = webServiceAdmin("section=agentregistry&ACTION=confirm&reportcheck=%3Cb%3Ebold%3C/b%3E");
        assertTrue(confirm, confirm.contains("value=\"<b>bold</b>\">&lt;b&gt;bold&lt;/b&gt;"));
        // Confirm and save without any reportcheck list nothing for removal and remove nothing, so
        // the server is unregistered by hand at the end.
        confirm = webServiceAdmin("section=agentregistry&ACTION=confirm");
        assertTrue(confirm, confirm.contains("Remove these report servers?") && !confirm.contains("name=\"reportcheck\""));
        after = webServiceAdmin("section=agentregistry&ACTION=save");
        assertTrue(after, after.contains("value=\"local_soda_report_server\"") && after.contains("&lt;b&gt;bold"));
        assertEquals("ok", AgentRegistry.unRegister("<b>bold</b>"));
    }

    @Test
    public void automatedGenerationMakesTheMarkedReports() throws Exception {
        // a project tree without nodes ends at once
        PjCServiceControllerDBI dbi = new PjCServiceControllerDBI();
        // The project tree is saved, replaced by an empty one for one generation run, and put back
        // in finally whatever the run does.
        String tree = dbi.getProjectTree(new SimpleArtifactIdentifier(new BigDecimal("9"), "PROJECT", "PROJECT"));
        dbi.storeTree("<rtml></rtml>");
        try {
            generateAll();
        } finally {
            dbi.storeTree(tree);
        }
        String id = addReport("Nightly", "status", "checked");
        // the automated generation merges its reports into the generation folder once it exists, and keeps them till then
        File soda = new File(WPFMain.getInstance().getDocDir() + "generated/soda");
        File aside = new File(soda.getPath() + "-aside");
        // With the generation folder renamed away, the run must leave the report under
        // generated/temp, at the same path relative to that folder as it would have under
        // generated/soda.
        soda.renameTo(aside);
        generateAll();
        File temp = new File(WPFMain.getInstance().getDocDir() + "generated/temp");
        assertTrue(new File(temp, report(id, ".htm").getPath().substring(soda.getPath().length())).exists());
        // If renaming the folder back fails, an empty generation folder is made instead. The next
        // run must then put the report there and remove generated/temp.
        if (!aside.renameTo(soda)) {
            soda.mkdirs();
        }
        generateAll();
        assertTrue(report(id, ".htm").exists());
        assertFalse(temp.exists());
    }

    private static void generateAll() throws Exception {
        // Starts a run over all pages, then polls the status every 200 milliseconds for at most 60
        // seconds. The last check fails the test if the run is still busy.
        assertTrue(webServiceAdmin("section=automatedgeneration&ACTION=execute&which_pages=All")
                .contains("success ='true'"));
        long end = System.currentTimeMillis() + 60000;
        do {
            Thread.sleep(200);
        } while (!webServiceAdmin("section=automatedgeneration&ACTION=status").equals("IDLE")
                && System.currentTimeMillis() < end);
        assertEquals("IDLE", webServiceAdmin("section=automatedgeneration&ACTION=status"));
    }

    @Test
    public void commandLineClientRunsTheAutomatedGeneration() throws Exception {
        String printed = runClient(base.substring(7, base.indexOf("/projectconsole")));
        assertTrue(printed, printed.startsWith("Connected. Will update status as it changes.\n")
                && printed.endsWith("Current status is:IDLE\nCurrent status is: Generation complete\n"));
        // Nothing listens on port 1, so the client must print only its failure line.
        assertEquals("Failed to connect.\n", runClient("127.0.0.1:1"));
    }

    private static String runClient(String server) throws Exception {
        File dir = Files.createTempDirectory("client").toFile();
        // The client's settings file names the server and protocol. It is written to a fresh
        // folder that becomes user.dir for the run.
        FileWriter out = new FileWriter(new File(dir, "RSConfig.properties"));
        out.write("PJCServerName=" + server + "\nPJCServerProtocol=http\n");
        out.close();
        String userDir = System.getProperty("user.dir");
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // user.dir and System.out are swapped only for the client's run and restored in finally,
        // so later tests print and resolve paths as before.
        System.setProperty("user.dir", dir.getPath());
        System.setOut(new PrintStream(printed, true));
        try {
            SodaAutomatedGeneratorClient.main(new String[] {"pages=All"});
        } finally {
            System.setOut(stdout);
            System.setProperty("user.dir", userDir);
        }
        // the server in this JVM prints too: the client's own lines are kept
        return printed.toString().replaceAll("(?m)^(?!Connected|Current status|Failed).*\n", "");
    }
}
