/*
 * Runs raw SQL against named databases on one local PostgreSQL server, borrowing a pooled
 * connection from DbPool for each call and releasing it before returning. Query results are copied
 * into a CachedRowSet so the returned ResultSet still works after its connection is closed. That
 * copy is wrapped in a proxy that prints whole-number floating columns without a decimal part.
 * Updates run either in auto-commit or as one explicit transaction, FileToDb stores a file's bytes
 * through a prepared statement, and SqlWhereDate builds a date-range condition from day, month and
 * year strings.
 */
package obtatia.db;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Locale;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class connDb {

    private static final String DB_URL = "jdbc:postgresql://localhost:5432/";
    private static final String DB_USER = "postgres";
    private static final String DB_PASSWORD = "<DB_PASSWORD>";

    /**
     * Demo: prints the second column of each row of myorder in database xsht26, then the row
     * count.
     */
    public static void main(String[] args) throws SQLException, ClassNotFoundException {

        System.out.println("ObtaTia");

        ResultSet rset = new connDb().listData("xsht26", "SELECT * FROM myorder");

        while (rset.next()) {
            System.out.println(rset.getString(2));
        }

        System.out.println(new connDb().SizeRow("xsht26", "SELECT * FROM myorder"));
    }

    /**
     * The blank check gives its own message before DbPool applies its stricter name pattern; the
     * driver class is loaded before the pool opens any connection.
     */
    public Connection koneksidb(String mydb) throws ClassNotFoundException, SQLException {

        if (mydb == null || mydb.trim().isEmpty()) {
            throw new SQLException("Nama database tidak boleh kosong.");
        }

        Class.forName("org.postgresql.Driver");

        return DbPool.getConnection(mydb, DB_URL, DB_USER, DB_PASSWORD);
    }

    /**
     * Borrows a connection and closes it at once, which returns it to the pool; the object handed
     * back is already closed.
     */
    public Connection closedb(String mydb) throws ClassNotFoundException, SQLException {

        Connection conn = koneksidb(mydb);
        conn.close();

        return conn;
    }

    /**
     * Returns the server's version text, or "" if the query yields no row.
     */
    public String version(String mydb) throws SQLException, ClassNotFoundException {

        String sql = "SELECT VERSION()";

        try (Connection conn = koneksidb(mydb);
                Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(sql)) {

            if (rs.next()) {
                return rs.getString(1);
            }

            return "";
        }
    }

    /**
     * Counts by walking the cached copy; the guard throws instead of letting the count wrap to a
     * negative value past Integer.MAX_VALUE.
     */
    public int SizeRow(String mydb, String qry) throws SQLException, ClassNotFoundException {

        int i = 0;

        try (ResultSet rs = listData(mydb, qry)) {

            while (rs.next()) {

                if (i == Integer.MAX_VALUE) {
                    throw new SQLException("Jumlah baris melebihi kapasitas int.");
                }

                i++;
            }

            return i;
        }
    }

    /**
     * populate reads every row into memory inside the try, before the connection, statement and
     * result set are closed; beforeFirst rewinds so the caller's first next() lands on row one.
     */
    public ResultSet listData(String mydb, String qry) throws SQLException, ClassNotFoundException {

        CachedRowSet cached = RowSetProvider.newFactory().createCachedRowSet();

        try (Connection conn = koneksidb(mydb);
                Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(qry)) {

            cached.populate(rs);
        }

        cached.beforeFirst();

        return formatResultSet(cached);
    }

    /**
     * Proxy that ties a live result set to its statement and connection: close closes all three in
     * that order, and the nested finally blocks try each one even if an earlier close fails.
     * isClosed, unwrap and isWrapperFor are answered here so the proxy itself counts as a
     * ResultSet.
     */
    private ResultSet managedResultSet(ResultSet rs, Statement st, Connection conn) {
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class }, (proxy, method, args) -> {
            String methodName = method.getName();

            if ("close".equals(methodName)) {
                try {
                    closeQuietly(rs);
                } finally {
                    try {
                        closeQuietly(st);
                    } finally {
                        closeQuietly(conn);
                    }
                }
                return null;
            }

            if ("isClosed".equals(methodName)) {
                return rs.isClosed();
            }

            if ("unwrap".equals(methodName)) {
                Class<?> type = (Class<?>) args[0];
                if (type.isInstance(proxy)) {
                    return proxy;
                }
                return rs.unwrap(type);
            }

            if ("isWrapperFor".equals(methodName)) {
                Class<?> type = (Class<?>) args[0];
                return type.isInstance(proxy) || rs.isWrapperFor(type);
            }

            // Reflection wraps anything the real method throws in InvocationTargetException;
            // rethrowing the cause gives the caller the original SQLException.
            try {
                return method.invoke(rs, args);
            } catch (InvocationTargetException error) {
                throw error.getCause();
            }
        });
    }

    /**
     * Runs in auto-commit and returns the affected row count.
     */
    public int updateData(String mydb, String qry) throws SQLException, ClassNotFoundException {

        try (Connection conn = koneksidb(mydb);
                Statement st = conn.createStatement()) {

            return st.executeUpdate(qry);
        }
    }

    public void updateData0(String mydb, String qry) throws SQLException, ClassNotFoundException {
        updateData(mydb, qry);
    }

    /**
     * With auto-commit off, the statement only takes effect at commit; on SQLException or
     * RuntimeException it is rolled back, and a failed rollback is attached as suppressed so the
     * first error is what the caller sees.
     */
    public int updateDataTransaction(String mydb, String qry) throws SQLException, ClassNotFoundException {

        try (Connection conn = koneksidb(mydb)) {

            conn.setAutoCommit(false);

            try (Statement st = conn.createStatement()) {

                int result = st.executeUpdate(qry);

                conn.commit();

                return result;

            } catch (SQLException | RuntimeException e) {

                try {
                    conn.rollback();
                } catch (SQLException rollbackError) {
                    e.addSuppressed(rollbackError);
                }

                throw e;
            }
        }
    }

    public void updateDataTransaction0(String mydb, String qry) throws SQLException, ClassNotFoundException {
        updateDataTransaction(mydb, qry);
    }

    /**
     * qry must take the file's bytes as its first parameter. The path is checked before the file
     * is read, and the whole file is buffered in memory in 8 KB chunks before any connection is
     * borrowed. An update that changes no row is treated as failure.
     */
    public void FileToDb(String mydb, String qry, String SOURCE_FILE) throws SQLException, ClassNotFoundException {

        if (SOURCE_FILE == null || SOURCE_FILE.trim().isEmpty()) {
            throw new SQLException("Path file tidak boleh kosong.");
        }
        File file = new File(SOURCE_FILE);
        if (!file.isFile() || !file.canRead()) {
            throw new SQLException("File tidak ditemukan atau tidak dapat dibaca: " + SOURCE_FILE);
        }

        byte[] bytes;

        try (FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            byte[] buf = new byte[8192];
            int readNum;

            while ((readNum = fis.read(buf)) != -1) {
                bos.write(buf, 0, readNum);
            }

            bytes = bos.toByteArray();

        } catch (IOException e) {
            // Wrapping the IOException keeps the method's declared exceptions SQL-only.
            throw new SQLException("Gagal membaca file.", e);
        }

        try (Connection conn = koneksidb(mydb);
                PreparedStatement ps = conn.prepareStatement(qry)) {

            ps.setBytes(1, bytes);
            int affected = ps.executeUpdate();
            if (affected == 0) {
                throw new SQLException("File tidak tersimpan; tidak ada baris yang berubah.");
            }
        }
    }

    /**
     * Returns a half-open range on the column, lower bound inclusive and upper bound exclusive; if
     * any of day, month or year is null the range is today. Year 7 is padded to 0007 and month 3
     * to 03.
     */
    public String SqlWhereDate(String columnName, String tg, String bl, String th) {
        if (columnName == null || columnName.trim().isEmpty()) {
            throw new IllegalArgumentException("Nama kolom tanggal tidak boleh kosong.");
        }
        String col = columnName.trim();
        if (tg == null || bl == null || th == null) {
            return col + " >= CURRENT_DATE AND " + col + " < CURRENT_DATE + INTERVAL '1 day'";
        }
        int tahun;
        int bulan;
        int tanggal;
        try {
            tahun = Integer.parseInt(th);
            bulan = Integer.parseInt(bl);
            tanggal = Integer.parseInt(tg);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Tanggal, bulan, dan tahun harus berupa angka.", e);
        }
        // Zero is allowed for month and day as the "whole year" and "whole month" cases; day 31 in
        // a shorter month passes here and is rejected later by LocalDate.of.
        if (tahun < 1 || tahun > 9999 || bulan < 0 || bulan > 12 || tanggal < 0 || tanggal > 31) {
            throw new IllegalArgumentException("Tanggal, bulan, atau tahun tidak valid.");
        }
        String yyyy = String.format(Locale.ROOT, "%04d", tahun);
        // Bulan 0  berarti semua tanggal dan semua bulan pada tahun tersebut.
        if (bulan == 0) {
            if (tanggal != 0) {
                throw new IllegalArgumentException("Tanggal harus 0 jika bulan bernilai 0.");
            }
            return col + " >= DATE '" + yyyy + "-01-01' AND " + col
                    + " < (DATE '" + yyyy + "-01-01' + INTERVAL '1 year')";
        }
        // Tanggal 0 berarti seluruh bulan pada tahun tersebut.
        String mm = String.format(Locale.ROOT, "%02d", bulan);
        // The upper bound adds INTERVAL '1 month' in SQL, so the database handles month length and
        // the December rollover into the next year.
        if (tanggal == 0) {
            return col + " >= DATE '" + yyyy + "-" + mm + "-01' AND "
                    + col + " < (DATE '" + yyyy + "-" + mm
                    + "-01' + INTERVAL '1 month')";
        }

        LocalDate date;
        try {
            // LocalDate.of rejects days that do not exist, e.g. day 30 of month 2, and its ISO
            // yyyy-MM-dd text fits a DATE literal for years 1 to 9999.
            date = LocalDate.of(tahun, bulan, tanggal);
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Tanggal kalender tidak valid.", e);
        }
        return col + " >= DATE '" + date + "' AND "
                + col + " < (DATE '" + date + "' + INTERVAL '1 day')";
    }

    /**
     * Twelve digits in YYMMDDHH24MISS form from the database server's clock, or "" if no row comes
     * back; the column is text, so the formatting proxy passes it through unchanged.
     */
    public String id(String dbname) throws SQLException, ClassNotFoundException {
        String sql = "SELECT to_char(current_timestamp, 'YYMMDDHH24MISS')";

        try (ResultSet rs = listData(dbname, sql)) {
            if (rs.next()) {
                return rs.getString(1);
            } else {
                return "";
            }
        }
    }

    /**
     * Close errors are swallowed so the later resources in the close chain are still closed.
     */
    private static void closeQuietly(AutoCloseable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Whole finite values below 1E16 in magnitude lose their fraction: 42.0 gives "42" and 1.0E7
     * gives "10000000" instead of "1.0E7", while 42.5, NaN and larger magnitudes fall back to
     * toString.
     */
    private static String formatValue(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof Double || value instanceof Float) {

            double number = ((Number) value).doubleValue();

            if (Double.isFinite(number) && number == Math.rint(number) && Math.abs(number) < 1E16) {
                return BigDecimal.valueOf(number).toBigInteger().toString();
            }
        }

        return value.toString();
    }

    /**
     * Only getString with a single int or String argument is rerouted, and only for DOUBLE, FLOAT
     * or REAL columns; a column name is first turned into its index with findColumn, and every
     * other call goes to the wrapped row set.
     */
    private static ResultSet formatResultSet(ResultSet rs) {
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class }, (proxy, method, args) -> {
            String methodName = method.getName();

            if ("getString".equals(methodName) && args != null && args.length == 1) {
                int columnIndex;
                if (args[0] instanceof Integer) {
                    columnIndex = (Integer) args[0];
                } else if (args[0] instanceof String) {
                    columnIndex = rs.findColumn((String) args[0]);
                } else {
                    return method.invoke(rs, args);
                }

                // The type comes from the row set's metadata; NUMERIC and DECIMAL columns are not
                // listed here, so they keep the driver's own text.
                int sqlType = rs.getMetaData().getColumnType(columnIndex);
                if (sqlType == java.sql.Types.DOUBLE
                        || sqlType == java.sql.Types.FLOAT
                        || sqlType == java.sql.Types.REAL) {
                    Object value = rs.getObject(columnIndex);
                    return formatValue(value);
                }
            }

            try {
                return method.invoke(rs, args);
            } catch (InvocationTargetException error) {
                throw error.getCause();
            }
        });
    }
}
