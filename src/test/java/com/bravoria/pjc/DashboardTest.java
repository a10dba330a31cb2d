/*
 * Checks the dashboard applet pages, the metrics service use case and the plug-in detection
 * applet, all as the administrator logged in once for the class. Metrics calls send an ACTION and
 * read the first serialized reply object, which is a Boolean, a String, a String[][] or another
 * object array depending on the action. One test flips a static flag of the metrics handler by
 * reflection; the reply changes, so the handler runs in this same JVM, and the flag is put back in
 * a finally block.
 */
package com.bravoria.pjc;

import com.bravoria.pjc.usecase.MetricsServiceHttpUseCaseHandler;
import com.bravoria.pjc.usecase.WebServiceErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Dashboard pages, the metrics service and the plug-in detection applet.
 */
public class DashboardTest extends WebAppTestCase {

    /**
     * Chart settings shared by create and update; %25 decodes to a percent sign, and the filter
     * and overlay assertions show the service reading "%," as the field separator and ";" between
     * filters, so "High%,Low" gives High and Low.
     */
    private static final String CHART = "&METRICS_TYPE=bar&METRICS_START_DATE=2026-01-01&METRICS_END_DATE=2026-06-30"
            + "&METRICS_INTERVAL=Weekly&METRICS_X_DIM=Date&METRICS_Z_DIM=Priority&METRICS_TARGET_MEASURES=Defects,Requirements"
            + "&METRICS_OVERLAY_DIM_VALUES=High%25,Low&METRICS_FILTERS=Priority%25,=%25,High%25;Owner%25,!=%25,bob";
    private static Client admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = login("admin", "admin");
    }

    private static Object metrics(String query) throws Exception {
        return admin.objects("USE_CASE=metricsService&ACTION=" + query).get(0);
    }

    /**
     * Writes the private static szAllowHTTPProtocol of the metrics handler; the null written back
     * is the state in which the last assertion of httpIsRefusedUnlessAllowed gets a normal reply
     * over HTTP.
     */
    private static void allowHttp(String value) throws Exception {
        Field allow = MetricsServiceHttpUseCaseHandler.class.getDeclaredField("szAllowHTTPProtocol");
        allow.setAccessible(true);
        allow.set(null, value);
    }

    @Test
    public void dashboardPagesCarryTheSessionCookies() throws Exception {
        // The pages must embed both cookie values as HTML value attributes, quoted exactly as
        // built here.
        String ssm = "value=\"" + admin.cookies.get("SSM-SessionContext-ID") + "\"";
        String jsession = "value=\"" + admin.cookies.get("JSESSIONID") + "\"";
        String dashboard = admin.text("USE_CASE=dashboardApplets&action=launchDashboard");
        assertTrue(dashboard, dashboard.contains("<title>Dashboard</title>") && dashboard.contains(ssm)
                && dashboard.contains(jsession));
        String designer = admin.text("USE_CASE=dashboardApplets&action=launchDashboardDesigner");
        assertTrue(designer, designer.contains("<title>Dashboard Designer</title>") && designer.contains(ssm)
                && designer.contains(jsession));
    }

    @Test
    public void httpIsRefusedUnlessAllowed() throws Exception {
        // "False" makes PING_PJC answer a two-row error table instead of its text; the finally
        // resets the flag even if an assertion fails, so later tests are not refused.
        allowHttp("False");
        try {
            String[][] refusal = (String[][]) metrics("PING_PJC");
            assertEquals("ERROR", refusal[0][0]);
            assertEquals("Access to the MetricsService using HTTP is not allowed.  Only https is legal.", refusal[1][0]);
        } finally {
            allowHttp(null);
        }
        assertTrue(((String) metrics("PING_PJC")).startsWith("Metrics analyzer: "));
    }

    @Test
    public void chartsAreCreatedReadUpdatedAndDeleted() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Vector list = new Vector();
        list.add(new String[][] {{"a", "b", "c"}, {"d", "e", "f"}});
        // TEST1 takes a serialized Vector as the request body; the expected reply holds the
        // METRICS_ID t1 and the cells a and b of the posted table.
        new ObjectOutputStream(body).writeObject(list);
        assertEquals("MetricsID-t1--ab",
                Client.read(admin.request("USE_CASE=metricsService&ACTION=TEST1&METRICS_ID=t1", body.toByteArray())).get(0));

        assertEquals(Boolean.TRUE, metrics("PJC_C_CREATE_METRICS_CHART&METRICS_ID=c1&ELEMENT_NAME=Open+defects" + CHART));
        // Each chart row is id, name and chart type, in that order.
        assertEquals("[[c1, Open defects, bar]]", Arrays.deepToString((Object[]) metrics("PJC_S_GET_ALL_METRIC_CHARTS")));
        assertTrue(Arrays.deepToString((Object[]) metrics("PJC_S_GET_MD_ALL_MEASURES")).contains("[Defects], [Requirements]"));
        assertEquals("[[Date]]", Arrays.deepToString((Object[]) metrics("PJC_S_GET_MD_XAXIS_DIMS&TARGET_MEASURES=Defects&METRICS_CHART_TYPE=bar")));
        // A pie chart gets no x-axis dimension, so the list for Defects is empty while bar gives
        // Date.
        assertEquals("[]", Arrays.deepToString((Object[]) metrics("PJC_S_GET_MD_XAXIS_DIMS&TARGET_MEASURES=Defects&METRICS_CHART_TYPE=pie")));
        assertEquals("[[Priority]]", Arrays.deepToString((Object[]) metrics("PJC_S_GET_MD_ZAXIS_DIMS&TARGET_MEASURES=Requirements")));
        assertTrue(Arrays.deepToString((Object[]) metrics("PJC_S_GET_MD_METRICS_CHART_TYPES")).contains("[bar]"));
        assertTrue(Arrays.deepToString((Object[]) metrics("PJC_S_GET_MD_METRICS_CHART_INTERVALS")).contains("[Weekly]"));
        assertEquals("[[Defects], [Requirements]]", Arrays.deepToString((Object[]) metrics("PJC_S_GET_SELECTED_TARGET_TABLES&METRICS_ID=c1")));
        assertEquals("[[Date]]", Arrays.deepToString((Object[]) metrics("PJC_S_GET_SELECTED_X_DIMS&METRICS_ID=c1&TARGET_MEASURES=Defects")));
        assertEquals("[[Priority]]", Arrays.deepToString((Object[]) metrics("PJC_S_GET_SELECTED_Z_DIMS&METRICS_ID=c1&TARGET_MEASURES=Defects")));
        assertTrue(Arrays.deepToString((Object[]) metrics("PJC_S_GET_SELECTED_METRICS_PROPS&METRICS_ID=c1"))
                .contains("[startDate, 2026-01-01], [endDate, 2026-06-30], [interval, Weekly]"));
        assertEquals("[[Priority, =, High], [Owner, !=, bob]]", Arrays.deepToString((Object[]) metrics("PJC_S_GET_SELECTED_METRICS_FILTERS&METRICS_ID=c1")));
        assertArrayEquals(new String[] {"High", "Low"}, (Object[]) metrics("PJC_S_GET_SELECTED_METRICS_OVERLAYS&METRICS_ID=c1"));
        assertTrue(Arrays.deepToString((Object[]) metrics("PJC_S_GET_METRICS_DIMENSION_VALUES&METRICS_DIM_TABLE_INTERNAL_NAME=dim&METRICS_DIM_INTERNAL_NAME=Owner")).contains("[bob]"));
        List ops = Arrays.asList((Object[]) metrics("PJC_S_GET_METRICS_CHART_FILTER_OPS"));
        assertTrue(Arrays.deepToString(ops.toArray()).contains("[=], [!=]"));
        // Two 32-character project ids are joined with no separator; the expected data has a
        // header row and then one row per id, each with 0 for both measures.
        String first = "00000000000000000000000000000009";
        String second = "0000000000000000000000000000000a";
        assertEquals("[[PROJECT_ID, Defects, Requirements], [" + first + ", 0, 0], [" + second + ", 0, 0]]",
                Arrays.deepToString((Object[]) metrics("PJC_S_GET_METRICS_CHART_DATA&METRICS_ID=c1&PROJECT_IDS=" + first + second)));

        assertEquals(Boolean.TRUE, metrics("PJC_U_RENAME_METRICS_CHART&ID=c1&ELEMENT_NAME=Renamed"));
        // The update switches bar to line and keeps only the Defects measure, which the chart list
        // and the selected target tables then show.
        assertEquals(Boolean.TRUE, metrics("PJC_U_UPDATE_METRICS_CHART&ID=c1" + CHART.replace("bar", "line")
                .replace("Defects,Requirements", "Defects")));
        assertEquals("[[c1, Renamed, line]]", Arrays.deepToString((Object[]) metrics("PJC_S_GET_ALL_METRIC_CHARTS")));
        assertEquals("[[Defects]]", Arrays.deepToString((Object[]) metrics("PJC_S_GET_SELECTED_TARGET_TABLES&METRICS_ID=c1")));
        assertEquals(Boolean.TRUE, metrics("PJC_D_DELETE_METRICS_CHART&ID=c1"));
        assertEquals("[]", Arrays.deepToString((Object[]) metrics("PJC_S_GET_ALL_METRIC_CHARTS")));
        // A second delete of the same id answers false.
        assertEquals(Boolean.FALSE, metrics("PJC_D_DELETE_METRICS_CHART&ID=c1"));
    }

    @Test
    public void whatTheServiceCannotTakeIsAnsweredWithTheError() throws Exception {
        // XAXIS_DIMS without TARGET_MEASURES, and props for an id that does not exist, each come
        // back as an error table that WebServiceErrorHandler recognizes.
        assertTrue(WebServiceErrorHandler.isErrorResponse((String[][]) metrics("PJC_S_GET_MD_XAXIS_DIMS&METRICS_CHART_TYPE=bar")));
        assertTrue(WebServiceErrorHandler.isErrorResponse((String[][]) metrics("PJC_S_GET_SELECTED_METRICS_PROPS&METRICS_ID=gone")));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Vector list = new Vector();
        list.add(new String[][] {{"a", "b", "c"}});
        // A Date after the table makes a body the service cannot take; the reply is then an error
        // table rather than a failed request.
        list.add(new Date());
        new ObjectOutputStream(body).writeObject(list);
        Object reply = Client.read(admin.request("USE_CASE=metricsService&ACTION=TEST1&METRICS_ID=t2", body.toByteArray())).get(0);
        assertTrue(String.valueOf(reply), reply instanceof String[][] && WebServiceErrorHandler.isErrorResponse((String[][]) reply));
    }

    @Test
    public void pluginDetectionAppletCallsTheWindowWithTheJavaVersion() throws Exception {
        // Starts a separate JVM under a display wrapper with the webapp classes, running the
        // JSObject class with the applet class name as argument; --limit-modules java.se leaves
        // the JDK's own netscape.javascript module out of the boot layer, so the class on the
        // webapp class path is the one that loads.
        Process browser = new ProcessBuilder("xvfb-run", "-a", System.getProperty("java.home") + "/bin/java",
                "--limit-modules", "java.se", "-cp", System.getProperty("pjc.webapp") + "/WEB-INF/classes",
                "netscape.javascript.JSObject", "com.bravoria.pjc.utilities.DetectPluginApplet")
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe; stderr is
        // merged in so a failure shows in the assertion message.
        String printed = new String(browser.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(printed, 0, browser.waitFor());
        // The applet must report the running JVM's java.version through window.onAppletStarted.
        assertTrue(printed, printed.contains("window.onAppletStarted([" + System.getProperty("java.version") + "])"));
    }
}
