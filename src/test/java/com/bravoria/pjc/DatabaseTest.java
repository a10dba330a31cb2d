/*
 * Checks that the database can be stopped and restarted through a use case, that the connection
 * pool reuses a closed connection, and that the data source opens connections as the user it is
 * given.
 */
package com.bravoria.pjc;

import com.bravoria.pjc.persist.JDCConnectionPool;
import com.bravoria.pjc.persist.PJCDataSource;
import com.bravoria.pjc.utilities.SerializableString;

import java.sql.Connection;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DatabaseTest extends WebAppTestCase {

    @Test
    public void databaseStopsAndStartsAgain() throws Exception {
        Client client = login("admin", "admin");
        // Stop comes before start, and each must answer OK with the flag set.
        for (String action : new String[] {"stop", "start"}) {
            List reply = client.objects("USE_CASE=restartDBServer&ACTION=" + action);
            SerializableString ss = (SerializableString) reply.get(0);
            assertTrue(ss.getBoolean());
            assertEquals("OK", ss.getString());
        }
        // A fresh login after the restart shows that logins work again once the database is back.
        login("ratadmin", "ratadmin");
    }

    @Test
    public void poolHandsOutAConnectionAgainAfterItIsClosed() throws Exception {
        JDCConnectionPool pool = JDCConnectionPool.getInstance("", "");
        Connection first = pool.getConnection();
        first.close();
        Connection second = pool.getConnection();
        second.close();
        // assertSame shows that close hands the same Connection object back to the pool, which
        // then gives it out again rather than a new one.
        assertSame(first, second);
    }

    @Test
    public void dataSourceConnectsAsTheUserItIsGiven() throws Exception {
        login("admin", "admin");
        Connection conn = new PJCDataSource().getConnection("bob", "secret");
        try {
            assertEquals("bob", conn.getMetaData().getUserName());
        } finally {
            conn.close();
        }
    }
}
