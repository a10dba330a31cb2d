/*
 * Stand-in for the Dashboard metrics analyzer, which cannot be had here: it keeps the chart definitions it is
 * given and answers from them. It holds no collected metrics, so a chart's data has a row for each project with
 * zero for each measure. See README.md.
 */
package com.bravoria.dashboard.analyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnalyzerApp {

    /** the charts by id; each is {name, type, start, end, interval, measures, xDim, zDim, filters, overlays} */
    private static Map charts = new LinkedHashMap();

    public AnalyzerApp(boolean connect) {
    }

    public String getTestString() {
        return "Metrics analyzer: " + charts.size() + " charts";
    }

    /** @return the measures of the charts */
    public Object getTargetTableMeasures() {
        return rows(values(5, null, null));
    }

    /** @return the X dimensions of the charts of the type that have one of the measures */
    public Object getXAxisDimensions(String chartType, String[][] measures) {
        return rows(values(6, chartType, measures));
    }

    public Object getZAxisDimensions(String[][] measures) {
        return rows(values(7, null, measures));
    }

    public Object getChartTypes() {
        return rows(values(1, null, null));
    }

    public Object getCollectionIntervals() {
        return rows(values(4, null, null));
    }

    public synchronized Object createMetricsChart(String id, String name, String type, String startDate, String endDate,
            String interval, String[][] measures, String xDim, String zDim, String[][] filters, String[] overlays) {
        if (id == null || charts.containsKey(id)) {
            return Boolean.FALSE;
        }
        charts.put(id, new Object[] {name, type, startDate, endDate, interval, measures, xDim, zDim, filters, overlays});
        return Boolean.TRUE;
    }

    /** @return the id, name and type of each chart */
    public synchronized Object getAllMetricCharts() {
        List rows = new ArrayList();
        for (Iterator i = charts.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Object[] chart = (Object[]) e.getValue();
            rows.add(new String[] {(String) e.getKey(), (String) chart[0], (String) chart[1]});
        }
        return rows.toArray(new String[0][]);
    }

    public Object getSelectedTargetTableMeasures(String id) {
        return chart(id)[5];
    }

    public Object getSelectedXAxisDimensions(String id, String[][] measures) {
        return new String[][] {{(String) chart(id)[6]}};
    }

    public Object getSelectedZAxisDimensions(String id, String[][] measures) {
        return new String[][] {{(String) chart(id)[7]}};
    }

    /** @return the chart's properties as name/value rows */
    public Object getSelectedMetricChartProps(String id) {
        Object[] chart = chart(id);
        return new String[][] {{"name", (String) chart[0]}, {"type", (String) chart[1]}, {"startDate", (String) chart[2]},
            {"endDate", (String) chart[3]}, {"interval", (String) chart[4]}, {"xDim", (String) chart[6]},
            {"zDim", (String) chart[7]}};
    }

    public Object getSelectedMetricChartFilters(String id) {
        return chart(id)[8];
    }

    public Object getSelectedMetricChartOverlays(String id) {
        return chart(id)[9];
    }

    /** @return the values that the charts' filters give the dimension */
    public synchronized Object getSelectedDimValues(String dimTableInternalName, String dimInternalName) {
        Set values = new LinkedHashSet();
        for (Iterator i = charts.values().iterator(); i.hasNext();) {
            String[][] filters = (String[][]) ((Object[]) i.next())[8];
            for (int f = 0; filters != null && f < filters.length; f++) {
                if (dimInternalName.equals(filters[f][0])
                        || (dimTableInternalName + "." + dimInternalName).equals(filters[f][0])) {
                    values.add(filters[f][2]);
                }
            }
        }
        return rows(values);
    }

    /** @return the operators of the charts' filters */
    public synchronized Object getMetricsFilterOps() {
        Set ops = new LinkedHashSet();
        for (Iterator i = charts.values().iterator(); i.hasNext();) {
            String[][] filters = (String[][]) ((Object[]) i.next())[8];
            for (int f = 0; filters != null && f < filters.length; f++) {
                ops.add(filters[f][1]);
            }
        }
        return rows(ops);
    }

    /** @return a header row (PROJECT_ID and the measures), then a row for each project */
    public Object getMetricsChartResultantSet(String id, String[] projectIds) {
        String[][] measures = (String[][]) chart(id)[5];
        String[][] rows = new String[projectIds.length + 1][measures.length + 1];
        rows[0][0] = "PROJECT_ID";
        for (int m = 0; m < measures.length; m++) {
            rows[0][m + 1] = measures[m][0];
        }
        for (int p = 0; p < projectIds.length; p++) {
            Arrays.fill(rows[p + 1], "0");
            rows[p + 1][0] = projectIds[p];
        }
        return rows;
    }

    public synchronized Object renameMetricsChart(String id, String newName) {
        if (!charts.containsKey(id)) {
            return Boolean.FALSE;
        }
        chart(id)[0] = newName;
        return Boolean.TRUE;
    }

    public synchronized Object updateMetricsChart(String id, String type, String startDate, String endDate,
            String interval, String[][] measures, String xDim, String zDim, String[][] filters, String[] overlays) {
        if (!charts.containsKey(id)) {
            return Boolean.FALSE;
        }
        charts.put(id, new Object[] {chart(id)[0], type, startDate, endDate, interval, measures, xDim, zDim, filters,
            overlays});
        return Boolean.TRUE;
    }

    public synchronized Object deleteMetricsChart(String id) {
        return Boolean.valueOf(charts.remove(id) != null);
    }

    private synchronized Object[] chart(String id) {
        Object[] chart = (Object[]) charts.get(id);
        if (chart == null) {
            throw new IllegalArgumentException("No metrics chart " + id);
        }
        return chart;
    }

    /**
     * @return the distinct values of the charts' field (the measures' names for the measures), of the charts of
     * the type, or of any type when it is null, that have one of the measures, or any measures when they are null
     */
    private synchronized Set values(int field, String type, String[][] measures) {
        Set values = new LinkedHashSet();
        for (Iterator i = charts.values().iterator(); i.hasNext();) {
            Object[] chart = (Object[]) i.next();
            List names = Arrays.asList(column((String[][]) chart[5], 0));
            boolean measured = measures == null;
            for (int m = 0; measures != null && m < measures.length; m++) {
                measured |= names.contains(measures[m][0]);
            }
            if ((type == null || type.equals(chart[1])) && measured) {
                values.addAll(field == 5 ? names : Arrays.asList(new Object[] {chart[field]}));
            }
        }
        return values;
    }

    private static String[][] rows(Set values) {
        String[][] rows = new String[values.size()][1];
        int r = 0;
        for (Iterator i = values.iterator(); i.hasNext(); r++) {
            rows[r][0] = (String) i.next();
        }
        return rows;
    }

    private static String[] column(String[][] rows, int c) {
        String[] column = new String[rows.length];
        for (int r = 0; r < rows.length; r++) {
            column[r] = rows[r][c];
        }
        return column;
    }
}
