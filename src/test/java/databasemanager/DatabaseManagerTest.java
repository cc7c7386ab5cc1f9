/*
 * Exercises DatabaseManager against an in-memory H2 database named in a test settings file.
 * loadSettings builds the singleton once and the tests share it, so tests that swap the settings
 * file or the singleton put both back in finally blocks. The tests cover the default connection,
 * pooling and closing, SQL script files, sequence ids under row locks, reloading settings and the
 * main entry point. Two tests coordinate threads by polling Thread states, so they rely on the
 * manager blocking where they expect.
 */
package databasemanager;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseManagerTest {
  private static final String SETTINGS = "src/test/resources/TestConnection.xml";
  private static DatabaseManager manager;

  @BeforeClass
  public static void loadSettings() throws Exception {
    // The file name is set before the first getInstance call, so the shared manager loads this
    // test configuration.
    DatabaseManager.XML_FILE_NAME = SETTINGS;
    manager = DatabaseManager.getInstance();
  }

  private static String url(Connection connection) throws Exception {
    return connection.getMetaData().getURL();
  }

  @Test
  public void loadsTheDefaultConnection() throws Exception {
    Connection connection = manager.getConnection();
    assertEquals("jdbc:h2:mem:test", url(connection));
    // H2 reports the user name in upper case, so "SA" is expected.
    assertEquals("SA", connection.getMetaData().getUserName());
    manager.freeConnection(connection);
  }

  @Test
  public void aSecondCallerWaitsForTheFirstLoad() throws Exception {
    Field instance = DatabaseManager.class.getDeclaredField("m_databaseManager");
    instance.setAccessible(true);
    File settings = new File("target/SlowConnection.xml");
    // Any file left from an earlier run is removed first, because mkfifo fails if the path already
    // exists.
    settings.delete();
    new ProcessBuilder("mkfifo", settings.getPath()).start().waitFor();
    final Exception[] failure = new Exception[1];
    Thread first = new Thread(() -> {
      // Failures of the first caller are ignored; only the waiting second caller's outcome is
      // asserted.
      try { DatabaseManager.getInstance(); } catch (Exception e) { }
    });
    Thread second = new Thread(() -> {
      try { DatabaseManager.getInstance().getConnection().close(); } catch (Exception e) { failure[0] = e; }
    });
    DatabaseManager.XML_FILE_NAME = settings.getPath();
    // Clearing the singleton field makes the next getInstance build a new manager that reads from
    // the pipe.
    instance.set(null, null);
    try {
      // The first caller reads the settings from a pipe, so it stays inside the load until they are written.
      first.start();
      while (instance.get(null) == null) Thread.sleep(10);
      second.start();
      while (second.isAlive() && second.getState() != Thread.State.BLOCKED) Thread.sleep(10);
      Files.write(settings.toPath(), Files.readAllBytes(Paths.get(SETTINGS)));
      first.join();
      second.join();
      assertNull(failure[0]);
    } finally {
      DatabaseManager.XML_FILE_NAME = SETTINGS;
      ((DatabaseManager) instance.get(null)).closeAllConnections();
      instance.set(null, manager);
    }
  }

  @Test
  public void poolsConnections() throws Exception {
    // Starts from an empty pool so the first connection is a new one.
    manager.closeAllConnections();
    Connection first = manager.getConnection();
    manager.freeConnection(first);
    manager.freeConnection(first);
    assertSame(first, manager.getConnection());
    Connection second = manager.getConnection();
    assertNotSame(first, second);

    manager.freeConnection(second);
    // A pooled connection that is closed afterwards must not be handed out: the next request gets
    // a different, open connection.
    second.close();
    Connection third = manager.getConnection();
    assertNotSame(second, third);
    assertFalse(third.isClosed());
    manager.freeConnection(first);
    manager.freeConnection(third);
  }

  @Test
  public void closesHeldAndFreeConnections() throws Exception {
    Connection held = manager.getConnection();
    Connection free = manager.getConnection();
    manager.freeConnection(free);
    // closeAllConnections is expected to close both the connection still held and the one returned
    // to the pool.
    manager.closeAllConnections();
    assertTrue(held.isClosed());
    assertTrue(free.isClosed());
  }

  @Test
  public void executesScriptFile() throws Exception {
    File script = File.createTempFile("script", ".SQL");
    script.deleteOnExit();
    Files.write(script.toPath(), ("create table script_rows\n(id int);\n"
        + "merge into script_rows key(id) values (5);\n"
        + "insert into no_such_table values (1);\n"
        + "insert into script_rows values (2);\n"
        + "insert into script_rows values (3)\n").getBytes());
    // The insert into a missing table fails, yet the later row 2 is present, so a failing
    // statement does not stop the script.
    manager.executeFile(script.getPath());

    Connection connection = manager.getConnection();
    ResultSet rows = connection.createStatement().executeQuery("select id from script_rows");
    assertTrue(rows.next());
    assertEquals(2, rows.getInt(1));
    assertFalse(rows.next());
    manager.freeConnection(connection);
  }

  @Test
  public void handsOutSequenceIds() throws Exception {
    manager.executeFile("Init_Database.SQL");
    Connection connection = manager.getConnection();
    PreparedStatement insert = connection.prepareStatement(
        "insert into vbSequencer (table_name, next_id) values (?, ?)");
    insert.setString(1, "orders");
    insert.setLong(2, 41);
    insert.executeUpdate();
    manager.freeConnection(connection);

    assertEquals(41, manager.getNextSequenceId("orders"));
    assertEquals(42, manager.getNextSequenceId("orders"));
    // A table name with no sequencer row yields 0.
    assertEquals(0, manager.getNextSequenceId("no_row"));

    // Two callers at once, lined up behind a lock on the row, get different ids.
    Connection lock = DriverManager.getConnection("jdbc:h2:mem:test", "sa", "");
    lock.setAutoCommit(false);
    lock.createStatement().executeQuery("select next_id from vbSequencer for update");
    final long[] ids = new long[2];
    Thread[] callers = new Thread[2];
    for (int i = 0; i < 2; i++) {
      final int n = i;
      callers[i] = new Thread(() -> {
        try { ids[n] = manager.getNextSequenceId("orders"); } catch (Exception e) { ids[n] = -1; }
      });
      callers[i].start();
    }
    for (Thread caller : callers)
      while (caller.isAlive() && caller.getState() != Thread.State.TIMED_WAITING) Thread.sleep(10);
    lock.commit();
    lock.close();
    for (Thread caller : callers) caller.join();
    // The callers finish in either order, so only the sum of 43 and 44 is checked.
    assertEquals(43 + 44, ids[0] + ids[1]);
  }

  @Test
  public void reloadsAnotherSettingsFile() throws Exception {
    DatabaseManager.XML_FILE_NAME = "src/test/resources/OtherConnection.xml";
    try {
      manager.reLoad();
      Connection connection = manager.getConnection();
      assertEquals("jdbc:h2:mem:other", url(connection));
      manager.freeConnection(connection);
    } finally {
      // The original settings are restored and reloaded even on failure, so later tests still use
      // the test database.
      DatabaseManager.XML_FILE_NAME = SETTINGS;
      manager.reLoad();
    }
  }

  @Test
  public void mainRunsTheShippedScripts() throws Exception {
    Connection connection = manager.getConnection();
    connection.createStatement().execute("drop table if exists vbSequencer");
    manager.freeConnection(connection);

    DatabaseManager.main(new String[0]);

    connection = manager.getConnection();
    // Unquoted identifiers are stored in upper case by H2, so the table is looked up as
    // VBSEQUENCER.
    ResultSet table = connection.getMetaData().getTables(null, null, "VBSEQUENCER", null);
    assertTrue(table.next());
    manager.freeConnection(connection);
  }
}
