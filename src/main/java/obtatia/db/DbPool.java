/*
 * Keeps one Hikari connection pool per database name, created on first request and reused
 * afterwards. getConnection checks the name, builds the pool's JDBC URL by appending the name to
 * the given base URL, and borrows a connection. shutdown closes every pool and empties the map.
 * Pools are found by name only, so the URL and credentials passed on later calls for an existing
 * name are ignored.
 */
package obtatia.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DbPool {

    /**
     * Keyed by database name; ConcurrentHashMap lets the first lookup run without taking the lock.
     */
    private static final Map<String, HikariDataSource> POOLS = new ConcurrentHashMap<>();

    private DbPool() {}

    public static Connection getConnection(String db, String DB_URL, String DB_USER, String DB_PASSWORD) throws SQLException {

        // Only letters, digits and underscore pass, so the name can be appended to the URL as is:
        // "xsht26" passes, while "a-b" or "" throws.
        if (db == null || !db.matches("[a-zA-Z0-9_]+")) {
            throw new SQLException("Nama database tidak valid.");
        }

        HikariDataSource ds = POOLS.get(db);

        if (ds == null) {

            synchronized (POOLS) {

                // Second lookup under the lock, so two threads that both missed the first check do
                // not each build a pool for the same name.
                ds = POOLS.get(db);

                if (ds == null) {

                    HikariConfig config = new HikariConfig();

                    config.setJdbcUrl(DB_URL + db);
                    config.setUsername(DB_USER);
                    config.setPassword(DB_PASSWORD);

                    config.setPoolName("ObtaTia-" + db);

                    // Up to 10 connections with 5 kept idle; a borrow waits at most 10 s, a
                    // connection held over 20 s is reported as a leak, idle ones retire after 5
                    // min and every one after 25 min.
                    config.setMaximumPoolSize(10);
                    config.setMinimumIdle(5);

                    config.setConnectionTimeout(10_000);
                    config.setLeakDetectionThreshold(20_000);

                    config.setIdleTimeout(300_000);
                    config.setMaxLifetime(1_500_000);

                    ds = new HikariDataSource(config);

                    POOLS.put(db, ds);
                }
            }
        }

        // The caller owns this connection, and closing it hands it back to the pool.
        return ds.getConnection();
    }

    public static void shutdown() {

        // Locks the same monitor as pool creation, so no pool is added while closing; the next
        // getConnection after clear builds a fresh pool.
        synchronized (POOLS) {

            for (HikariDataSource ds : POOLS.values()) {
                ds.close();
            }

            POOLS.clear();
        }
    }
}
