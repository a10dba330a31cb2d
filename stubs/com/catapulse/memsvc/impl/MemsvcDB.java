/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc.impl;

import com.bravoria.pjc.persist.CloudscapeSQLFactory;
import com.bravoria.pjc.persist.PJCDataSource;
import com.catapulse.memsvc.impl.vendor.SQLFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the membership services' statements (by name, from the SQL factory) on the ProjectConsole database.
 */
class MemsvcDB {

    static SQLFactory sqlFactory = new CloudscapeSQLFactory();

    /** @return the rows, each an Object[] of its columns */
    static List query(String statement, Object[] args) throws Exception {
        return run(sqlFactory.getProperties().getProperty(statement), args, true);
    }

    static List querySql(String sql, Object[] args) throws Exception {
        return run(sql, args, true);
    }

    /** @return the number of rows changed */
    static int update(String statement, Object[] args) throws Exception {
        return ((Integer) run(sqlFactory.getProperties().getProperty(statement), args, false).get(0)).intValue();
    }

    /** @return the next value of the sequence */
    static synchronized BigDecimal nextId(String sequence) throws Exception {
        int next = ((Number) ((Object[]) query("sequence.get", new Object[] {sequence}).get(0))[0]).intValue();
        update("sequence.set", new Object[] {Integer.valueOf(next + 1), sequence});
        return new BigDecimal(next);
    }

    private static List run(String sql, Object[] args, boolean query) throws Exception {
        List rows = new ArrayList();
        Connection con = new PJCDataSource().getConnection();
        try {
            con.setAutoCommit(true);
            PreparedStatement ps = con.prepareStatement(sql);
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            if (!query) {
                rows.add(Integer.valueOf(ps.executeUpdate()));
            } else {
                ResultSet rs = ps.executeQuery();
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                rs.close();
            }
            ps.close();
        } finally {
            con.close();
        }
        return rows;
    }
}
