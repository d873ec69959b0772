/*
 * End-to-end tests of the engine's parts against live databases and a separate SMSC process. The
 * SMSC process is started once for the whole class on a free port, and its output is shared in
 * smscOutput. Before each test, sqlite.db is rebuilt from /schema.sql and engine.log is removed.
 * The outbox tables in both databases are recreated with two pending rows each. Since the engine
 * works on other threads, each test polls engine.log, the SMSC output, outbox and plugin status
 * through waitFor before it asserts.
 */
package com.syvebex;

import static org.junit.jupiter.api.Assertions.*;

import com.syvebex.dbtest.DBHelper;
import com.syvebex.enginestart.SMSEngine;
import com.syvebex.smpptest.SMPPTest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the engine's parts against this machine's MariaDB and PostgreSQL and the SMSC stand-in from
 * stubs/, in the working directory that surefire gives (target/work).
 */
class BackEndTest {

    static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/test";
    static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/test";
    /**
     * The plugin's source query. MARK is its update statement, run with each sent row's id.
     */
    static final String PENDING = "select id, msisdn from outbox where sent = 0";
    static final String MARK = "update outbox set sent = 1 where id = ?";

    static Process smsc;
    static int smscPort;
    /**
     * The reader thread appends while test threads read and clear, hence a copy-on-write list.
     */
    static final List<String> smscOutput = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startSmsc() throws Exception {
        // Port 0 lets the OS choose a free port. The socket is closed at once so the stub can bind
        // that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            smscPort = free.getLocalPort();
        }
        // Runs the stub's source file directly with this JVM and classpath. It passes the port,
        // system id and password as the stub's three arguments.
        smsc = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                Path.of(System.getProperty("basedir"), "stubs", "SmscStub.java").toString(),
                String.valueOf(smscPort), "smppclient", "secret").redirectErrorStream(true).start();
        // The stub's output is drained line by line. The daemon flag keeps this thread from
        // holding the JVM open. The read error that follows destroy() is swallowed.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(smsc.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) smscOutput.add(line);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Tests start only once the stub has printed its listening line; that is up to 30 seconds.
        waitFor(() -> smscOutput.stream().anyMatch(l -> l.contains("listening")));
    }

    @AfterAll
    static void stopSmsc() {
        smsc.destroy();
    }

    @BeforeEach
    void freshSettings() throws Exception {
        // Each test thus starts with no plugins and no log, and log() returns an empty string
        // until something writes.
        Files.deleteIfExists(Path.of("sqlite.db"));
        Files.deleteIfExists(Path.of("engine.log"));
        String schema = new String(getClass().getResourceAsStream("/schema.sql").readAllBytes());
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:sqlite.db"); Statement st = db.createStatement()) {
            // Statements are split on semicolons, so schema.sql must not hold one inside a
            // statement.
            for (String sql : schema.split(";")) {
                if (!sql.isBlank()) st.executeUpdate(sql);
            }
        }
        smppSetting("secret");
        // The second number is padded with spaces. The first test expects the padding to reach the
        // SMS text unchanged.
        outbox(MYSQL, "root", "2348011111111", " 2348022222222 ");
        outbox(POSTGRES, "postgres", "2348033333333", "2348044444444");
        // Drops the listening line and any lines from earlier tests, so tests can expect an empty
        // or exact list.
        smscOutput.clear();
    }

    // Job 1: one SMS per pending row through the SMSC, and each row marked.
    @Test
    void engineSendsEachPendingRowAndMarksIt() throws Exception {
        plugin("shop", "MYSQL", "3306", "root", PENDING);
        plugin("bank", "POSTGRES", "5432", "postgres", PENDING);

        new SMSEngine().getArrayObejct();

        // Two rows per plugin give two log lines and four SMS lines in all.
        waitFor(() -> log().contains("Engine:--2 records updated for shop plugin")
                && log().contains("Engine:--2 records updated for bank plugin") && smscOutput.size() == 4);
        // containsAll ignores order, since the sends run concurrently. Each text has the form "Hi
        // <msisdn>,  <text>", with the msisdn not trimmed.
        assertTrue(smscOutput.containsAll(List.of(
                "SMS from shop-sender to 2348011111111: Hi 2348011111111,  shop-text",
                "SMS from shop-sender to 2348022222222: Hi  2348022222222 ,  shop-text",
                "SMS from bank-sender to 2348033333333: Hi 2348033333333,  bank-text",
                "SMS from bank-sender to 2348044444444: Hi 2348044444444,  bank-text")), smscOutput.toString());
        assertEquals(0, pendingRows(MYSQL, "root"));
        assertEquals(0, pendingRows(POSTGRES, "postgres"));
    }

    // Job 2: "1" for a plugin that connects, "0" for one that does not.
    @Test
    void statusRefreshStoresOneForReachableAndZeroForUnreachable() throws Exception {
        plugin("shop", "MYSQL", "3306", "root", PENDING);
        plugin("crm", "POSTGRES", "5432", "postgres", PENDING);
        // Nothing is expected to listen on port 1, so this plugin's connection fails and its
        // status should be "0".
        plugin("bank", "POSTGRES", "1", "postgres", PENDING);
        // Counted before the run so that later checks can show the engine's connections were
        // closed.
        int before = sessions();

        new SMSEngine().updatePluginStatus();

        waitFor(() -> status("shop") != null && status("crm") != null && status("bank") != null);
        assertEquals("1", status("shop"));
        assertEquals("1", status("crm"));
        assertEquals("0", status("bank"));
        assertTrue(log().contains("Mysql connection active"));
        assertTrue(log().contains("Postgres connection test : "));
        // Each check closes the connection it opened.
        waitFor(() -> sessions() <= before);
    }

    // Job 3: the front end's database check.
    @Test
    void dbHelperConnectsToReachableDatabaseAndClosesIt() throws Exception {
        int before = sessions();
        // The type is lower case here and the password empty. A second call must succeed too and
        // still leave no session open.
        DBHelper helper = new DBHelper("shop", "mysql", "test", "3306", "127.0.0.1", "root", "");
        assertTrue(helper.checkConnection());
        assertTrue(helper.checkConnection());
        waitFor(() -> sessions() <= before);
    }

    // Job 4: the front end's SMSC account check.
    @Test
    void smppTestReturnsTheSmscSystemId() {
        // The stub accepts the bind with its own system id, which getConnection returns.
        assertEquals("smppclient", new SMPPTest("127.0.0.1", "smppclient", "secret", smscPort).getConnection());
    }

    @Test
    void emptyPluginTableIsLoggedByBothPasses() {
        SMSEngine engine = new SMSEngine();
        engine.updatePluginStatus();
        engine.getArrayObejct();

        // A split with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // the number of matches. For "a Empty Plugin table b Empty Plugin table" that is 3 - 1 =
        // 2, one per pass.
        assertEquals(2, log().split("Empty Plugin table", -1).length - 1);
    }

    @Test
    void lowerCaseDbtypeIsNotAvailableAndSendsNothing() throws Exception {
        // The type is lower case, unlike the "MYSQL" in the other tests. The engine treats it as
        // unknown, so nothing is sent and both rows stay pending.
        plugin("shop", "mysql", "3306", "root", PENDING);

        new SMSEngine().getArrayObejct();

        waitFor(() -> log().contains("Plugin for mysql not available!!!"));
        assertTrue(smscOutput.isEmpty());
        assertEquals(2, pendingRows(MYSQL, "root"));
    }

    @Test
    void wrongSmscPasswordIsRefused() throws Exception {
        // The stub rejects the bind with an invalid-password status, and getConnection gives null.
        assertNull(new SMPPTest("127.0.0.1", "smppclient", "wrong", smscPort).getConnection());

        // The engine logs the refused bind and goes on with the next row.
        smppSetting("wrong");
        plugin("bank", "POSTGRES", "5432", "postgres", PENDING);
        new SMSEngine().getArrayObejct();

        waitFor(() -> log().contains("Engine:--2 records updated for bank plugin"));
        // The bind failure is logged under client id 0, yet the rows are still counted as updated
        // while nothing reaches the SMSC.
        assertTrue(log().contains("StressClient 0 bind: "));
        assertTrue(smscOutput.isEmpty());
    }

    @Test
    void failingSourceQueryIsLoggedUnderPluginNameAndLeavesRows() throws Exception {
        // The source database rejects this query, so no rows are read and none are marked.
        plugin("shop", "MYSQL", "3306", "root", "select id, msisdn from outbox where no_such_column = 0");

        new SMSEngine().getArrayObejct();

        waitFor(() -> log().contains("shop--- "));
        assertTrue(log().contains("no_such_column"));
        assertFalse(log().contains("records updated"));
        assertEquals(2, pendingRows(MYSQL, "root"));
    }

    @Test
    void oracleAndSqlServerReachTheirDriversAndFailToConnect() throws Exception {
        // Takes each Oracle connect request as far as its SID, then hangs up.
        List<String> oracleConnects = new CopyOnWriteArrayList<>();
        // Fake Oracle listener on a free port. It reads each connect request until a "(SID=...)"
        // part appears, records the text, and closes the socket so the driver fails. (?s) lets the
        // pattern match across line breaks. ISO_8859_1 maps each byte to one char, so a request
        // that arrives in several reads joins back intact.
        ServerSocket oracle = new ServerSocket(0);
        Thread listener = new Thread(() -> {
            while (true) {
                try (Socket s = oracle.accept()) {
                    String sent = "";
                    byte[] b = new byte[4096];
                    for (int n; !sent.matches("(?s).*\\(SID=[^)]*\\).*") && (n = s.getInputStream().read(b)) > 0; ) {
                        sent += new String(b, 0, n, StandardCharsets.ISO_8859_1);
                    }
                    oracleConnects.add(sent);
                } catch (Exception e) {
                    // accept throws once oracle is closed, which ends the thread.
                    return;
                }
            }
        });
        listener.setDaemon(true);
        listener.start();
        String oraclePort = String.valueOf(oracle.getLocalPort());
        plugin("ora", "ORACLE", oraclePort, "system", PENDING);
        // No SQL Server is expected on 1433, so this plugin must fail in both passes.
        plugin("mssql", "SQLSERVER", "1433", "sa", PENDING);

        SMSEngine engine = new SMSEngine();
        engine.updatePluginStatus();
        engine.getArrayObejct();

        waitFor(() -> "0".equals(status("ora")) && "0".equals(status("mssql"))
                && log().contains("ora--- ") && log().contains("mssql--- "));
        // "ORA-" is the prefix of the driver's error codes, which shows the Oracle driver, not
        // some other path, made the attempt.
        assertTrue(log().contains("Oracle connection test : ORA-"));
        assertTrue(log().contains("Sqlserver connection test : "));
        assertFalse(new DBHelper("ora", "oracle", "test", oraclePort, "127.0.0.1", "system", "x").checkConnection());
        assertFalse(new DBHelper("mssql", "sqlserver", "test", "1433", "127.0.0.1", "sa", "x").checkConnection());
        // Closed only after all three attempts, so each has been recorded.
        oracle.close();
        // The status check, the engine and DBHelper each ask for the plugin's dbname as the SID.
        assertEquals(3, oracleConnects.stream().filter(c -> c.contains("(SID=test)")).count(), oracleConnects.toString());
    }

    /**
     * Checks every 100 ms, up to 300 times (about 30 seconds). It then checks once more, and on
     * failure prints the log and SMSC output.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean(), "timed out; log: " + log() + " smsc: " + smscOutput);
    }

    /**
     * A missing or unreadable log reads as empty, so a check for a line simply keeps waiting.
     */
    static String log() {
        try {
            return Files.readString(Path.of("engine.log"));
        } catch (Exception e) {
            return "";
        }
    }

    // Sessions open on the two test databases, this helper's own included.
    static int sessions() {
        // The MariaDB count covers all server threads, while the PostgreSQL count covers only
        // sessions on database test. Any error gives Integer.MAX_VALUE, so a check for sessions()
        // <= before fails unless before failed too.
        try (Connection my = DriverManager.getConnection(MYSQL, "root", "");
                Connection pg = DriverManager.getConnection(POSTGRES, "postgres", "")) {
            ResultSet a = my.createStatement().executeQuery("select count(*) from information_schema.processlist");
            ResultSet b = pg.createStatement().executeQuery("select count(*) from pg_stat_activity where datname = 'test'");
            a.next();
            b.next();
            return a.getInt(1) + b.getInt(1);
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    static void smppSetting(String password) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:sqlite.db")) {
            // Removes the old row first so the engine finds exactly one SMSC setting.
            db.createStatement().executeUpdate("delete from smpp_setting");
            PreparedStatement pst = db.prepareStatement("insert into smpp_setting values (1, '127.0.0.1', ?, 'smppclient', ?)");
            pst.setString(1, String.valueOf(smscPort));
            pst.setString(2, password);
            pst.executeUpdate();
        }
    }

    static void plugin(String name, String dbtype, String port, String user, String query) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:sqlite.db")) {
            PreparedStatement pst = db.prepareStatement("insert into plugin values "
                    + "(?, ?, 'test', '127.0.0.1', '', ?, ?, ?, ?, ?, ?, 'id', 'msisdn', null, 'admin')");
            String[] values = {name, dbtype, user, port, query, MARK, name + "-sender", name + "-text"};
            for (int i = 0; i < values.length; i++) pst.setString(i + 1, values[i]);
            pst.executeUpdate();
        }
    }

    static String status(String name) {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:sqlite.db");
                PreparedStatement pst = db.prepareStatement("select status from plugin where name = ?")) {
            pst.setString(1, name);
            ResultSet rs = pst.executeQuery();
            // Null covers both a missing row and an unset status. The status test therefore waits
            // until all three are non-null.
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            return null;
        }
    }

    static void outbox(String url, String user, String... numbers) throws Exception {
        try (Connection db = DriverManager.getConnection(url, user, "")) {
            // Dropped and recreated so the ids restart at 1 and every row starts with sent 0.
            db.createStatement().execute("drop table if exists outbox");
            db.createStatement().execute("create table outbox (id int primary key, msisdn varchar(20), sent int default 0)");
            PreparedStatement pst = db.prepareStatement("insert into outbox (id, msisdn) values (?, ?)");
            for (int i = 0; i < numbers.length; i++) {
                pst.setInt(1, i + 1);
                pst.setString(2, numbers[i]);
                pst.executeUpdate();
            }
        }
    }

    static int pendingRows(String url, String user) throws Exception {
        try (Connection db = DriverManager.getConnection(url, user, "")) {
            // Counts rows still pending; 0 after a run means every row was marked.
            ResultSet rs = db.createStatement().executeQuery("select count(*) from outbox where sent = 0");
            rs.next();
            return rs.getInt(1);
        }
    }
}
