package com.bravoria.pjc.persist;

/**
 * Thread that has the connection pool clean up its stale connections every SLEEP_TIME milliseconds.
 */
class ConnectionReaper extends Thread {

    private JDCConnectionPool pool;

    ConnectionReaper(JDCConnectionPool pool) {
        this.pool = pool;
        setDaemon(true);
    }

    public void run() {
        while (true) {
            try {
                sleep(JDCConnectionPool.SLEEP_TIME);
            } catch (InterruptedException e) {
                return;
            }
            pool.reapConnections();
        }
    }
}
