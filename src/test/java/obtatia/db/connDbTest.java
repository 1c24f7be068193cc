/*
 * Integration tests that run the connDb helper against a live PostgreSQL database and check what
 * each of its methods returns or throws. Before each test, the scratch table uji is dropped and
 * recreated, so every test starts empty. The jalankan helper seeds rows over its own connection,
 * and hitung counts matches through connDb.SizeRow. One test also writes to the myorder table from
 * the schema and removes its rows afterwards.
 */
package obtatia.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Uji terhadap PostgreSQL asli di localhost:5432, database xsht26 (lihat schema.sql).
class connDbTest {

    private static final String DB = "xsht26";

    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own connDb.
     */
    private final connDb db = new connDb();

    @BeforeEach
    void siapkanTabel() throws Exception {
        // The columns cover double, real, text, date and binary values, one for each kind of value
        // the tests check.
        jalankan("DROP TABLE IF EXISTS uji; CREATE TABLE uji (angka double precision, kecil real, teks text, tgl date, isi bytea)");
    }

    @AfterAll
    static void hapusTabel() throws Exception {
        jalankan("DROP TABLE IF EXISTS uji");
    }

    private static void jalankan(String sql, Object... values) throws Exception {
        try (Connection conn = new connDb().koneksidb(DB);
                PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * The condition is pasted into the SQL text, so callers pass only fixed test conditions or
     * clauses built by SqlWhereDate.
     */
    private int hitung(String where) throws Exception {
        return db.SizeRow(DB, "SELECT * FROM uji WHERE " + where);
    }

    @Test
    void mainMencetakBarisMyorderDanJumlahnya() throws Exception {
        jalankan("INSERT INTO myorder (item) VALUES (?), (?)", "uji-kopi", "uji-teh");
        PrintStream asli = System.out;
        ByteArrayOutputStream keluaran = new ByteArrayOutputStream();
        try {
            // Stdout is redirected so whatever main prints can be read back. The finally block
            // restores it and deletes the seeded rows, even if main throws.
            System.setOut(new PrintStream(keluaran, true));
            connDb.main(new String[0]);
        } finally {
            System.setOut(asli);
            jalankan("DELETE FROM myorder WHERE item IN (?, ?)", "uji-kopi", "uji-teh");
        }
        List<String> baris = keluaran.toString().lines().toList();
        assertEquals("ObtaTia", baris.get(0));
        assertTrue(baris.contains("uji-kopi") && baris.contains("uji-teh"));
        // The first line is the header and the last line is the count, so the count must equal the
        // lines in between. With two rows, four lines are printed and the last is "2".
        assertEquals(String.valueOf(baris.size() - 2), baris.get(baris.size() - 1));
    }

    @Test
    void koneksiTutupVersiIdDanShutdown() throws Exception {
        assertEquals("Nama database tidak boleh kosong.",
                assertThrows(SQLException.class, () -> db.koneksidb(" ")).getMessage());
        assertEquals("Nama database tidak valid.",
                assertThrows(SQLException.class, () -> db.koneksidb("xsht26; DROP")).getMessage());
        assertTrue(db.closedb(DB).isClosed());
        assertTrue(db.version(DB).startsWith("PostgreSQL"));
        assertTrue(db.id(DB).matches("\\d{12}"));

        // After the pool is shut down, koneksidb must still hand out a working connection.
        DbPool.shutdown();
        try (Connection conn = db.koneksidb(DB)) {
            assertTrue(conn.isValid(2));
        }
    }

    @Test
    void listDataMemformatDoubleDanRealSertaSizeRow() throws Exception {
        // A whole double and a whole real should read back as "3" by column index and by label,
        // while the text "3.0" stays unchanged.
        jalankan("INSERT INTO uji (angka, kecil, teks) VALUES (?, ?, ?), (?, ?, ?)", 3.0, 3.0f, "3.0", 2.5, 2.5f, "b");
        ResultSet rs = db.listData(DB, "SELECT angka, kecil, teks FROM uji ORDER BY angka DESC");
        assertTrue(rs.next());
        assertEquals("3", rs.getString(1));
        assertEquals("3", rs.getString("kecil"));
        assertEquals("3.0", rs.getString(3));
        assertTrue(rs.next());
        assertEquals("2.5", rs.getString("angka"));
        assertEquals("2.5", rs.getString(2));
        assertFalse(rs.next());

        assertEquals(2, db.SizeRow(DB, "SELECT * FROM uji"));
    }

    @Test
    void updateDataDanTransaksi() throws Exception {
        jalankan("INSERT INTO uji (angka, teks) VALUES (?, ?), (?, ?)", 1.0, "a", 2.0, "b");
        assertEquals(2, db.updateData(DB, "UPDATE uji SET teks = upper(teks)"));
        assertEquals(2, hitung("teks = upper(teks)"));
        assertEquals(2, db.updateDataTransaction(DB, "UPDATE uji SET teks = lower(teks)"));
        assertEquals(0, hitung("teks = upper(teks)"));

        // The divisor angka - angka is zero, so the second UPDATE fails. The upper-case count
        // staying at 0 shows the first UPDATE was rolled back too.
        assertThrows(SQLException.class, () -> db.updateDataTransaction(DB,
                "UPDATE uji SET teks = upper(teks); UPDATE uji SET angka = angka / (angka - angka)"));
        assertEquals(0, hitung("teks = upper(teks)"));
    }

    @Test
    void fileToDbMenyimpanByteApaAdanya(@TempDir Path dir) throws Exception {
        // The zero byte and the byte 255 check that the bytes are stored raw.
        byte[] data = { 1, 0, 2, (byte) 255 };
        Path berkas = Files.write(dir.resolve("berkas.bin"), data);
        db.FileToDb(DB, "INSERT INTO uji (isi) VALUES (?)", berkas.toString());
        ResultSet rs = db.listData(DB, "SELECT isi FROM uji");
        assertTrue(rs.next());
        assertArrayEquals(data, rs.getBytes(1));

        assertThrows(SQLException.class, () -> db.FileToDb(DB, "INSERT INTO uji (isi) VALUES (?)", " "));
        assertThrows(SQLException.class,
                () -> db.FileToDb(DB, "INSERT INTO uji (isi) VALUES (?)", dir.resolve("tidak-ada").toString()));
        // A statement that stores nothing is expected to throw.
        assertThrows(SQLException.class, () -> db.FileToDb(DB, "UPDATE uji SET isi = ? WHERE false", berkas.toString()));
    }

    @Test
    void sqlWhereDateMemilihBarisYangBenar() throws Exception {
        for (LocalDate tgl : new LocalDate[] { LocalDate.now(), LocalDate.of(2024, 2, 29), LocalDate.of(2024, 3, 1),
                LocalDate.of(2024, 12, 31), LocalDate.of(2025, 1, 1), LocalDate.of(5, 6, 1), LocalDate.of(9999, 12, 31) }) {
            jalankan("INSERT INTO uji (tgl) VALUES (?)", tgl);
        }
        // With every part null, exactly one inserted row must match.
        assertEquals(1, hitung(db.SqlWhereDate("tgl", null, null, null)));
        // A zero day and month act as wildcards, so this matches the three rows in that year. The
        // next call checks a one-digit year.
        assertEquals(3, hitung(db.SqlWhereDate("tgl", "0", "0", "2024")));
        assertEquals(1, hitung(db.SqlWhereDate("tgl", "0", "0", "5")));
        assertEquals(1, hitung(db.SqlWhereDate("tgl", "0", "2", "2024")));
        assertEquals(1, hitung(db.SqlWhereDate("tgl", "29", "2", "2024")));
        assertEquals(1, hitung(db.SqlWhereDate("tgl", "31", "12", "9999")));

        // Rejected inputs are a blank column, a non-numeric day, month 13, day 32, year 0, a day
        // without a month, and day 30 in a leap-year February.
        String[][] salah = { { " ", "1", "1", "2024" }, { "tgl", "x", "1", "2024" }, { "tgl", "1", "13", "2024" },
                { "tgl", "32", "1", "2024" }, { "tgl", "1", "1", "0" }, { "tgl", "5", "0", "2024" },
                { "tgl", "30", "2", "2024" } };
        for (String[] s : salah) {
            assertThrows(IllegalArgumentException.class, () -> db.SqlWhereDate(s[0], s[1], s[2], s[3]));
        }
    }
}
