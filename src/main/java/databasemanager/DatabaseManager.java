/*
 * Keeps one shared pool of JDBC connections to the default database named in an XML configuration
 * file. getInstance builds the single instance on first use, retrying reLoad, which reads the
 * configuration, registers the driver and opens the initial connections. getConnection hands out a
 * pooled connection, opening one when the free list is empty and closing any older than the hold
 * time, and freeConnection puts it back. Connections move between the free and allocated lists
 * while connectionTimeMap records when each was opened. executeFile and getNextSequenceId each
 * borrow a connection and return it in a finally block.
 */
package databasemanager;

import databasemanager.xml.DatabaseXMLDAO;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jdom.JDOMException;

public class DatabaseManager {
  /**
   * Maximum age in milliseconds counted from when a connection was opened: 1000 * 60 * 60 =
   * 3,600,000.
   */
  private long CONNECTION_HOLD_TIME = 1000 * 60 * 60; // 1 HOUR
  /**
   * Number of connections reLoad opens ahead of time.
   */
  private int INITIAL_CONNECTIONS = 1;
  /**
   * Read each time reLoad runs, so a change takes effect at the next reload.
   */
  public static String XML_FILE_NAME = "DatabaseConnection.xml";
  static Logger logger = Logger.getLogger(DatabaseManager.class);
  /**
   * getConnection takes from index 0 and freeConnection appends, so the connection returned
   * earliest is handed out first.
   */
  private Vector freeConnections;
  private Vector allocatedConnections;
  /**
   * Maps each pooled connection to the System.currentTimeMillis value, as a Long, taken when it
   * was opened.
   */
  private HashMap connectionTimeMap;
  /**
   * Set by reLoad; getConnection reads its URL and user info, so it needs reLoad to have run
   * first.
   */
  private DatabaseConnection m_databaseConnection;
  private static DatabaseManager m_databaseManager = null;

  private DatabaseManager() {
    freeConnections = new Vector();
    allocatedConnections = new Vector();
    connectionTimeMap = new HashMap();
  } 

  /**
   * A failure to close one connection is logged and the loop goes on to the rest. Connections that
   * callers still hold are closed as well, then both lists and the time map are emptied.
   */
  public synchronized void closeAllConnections() {
    for (int i = 0; i < this.freeConnections.size(); i++) {
      Connection con = (Connection) this.freeConnections.get(i);

      try {
        if (!con.isClosed()) {
          con.close();
        }
      } catch (Exception ex) {
          DatabaseManager.logger.fatal(ex.getMessage(),ex);
      }
    }

    this.freeConnections.removeAllElements();

    for (int i = 0; i < this.allocatedConnections.size(); i++) {
      Connection con =
          (Connection) this.allocatedConnections.get(i);

      try {
        if (!con.isClosed()) {
          con.close();
        }
      } catch (Exception ex) {
          DatabaseManager.logger.fatal(ex.getMessage(),ex);
      }
    }

    this.allocatedConnections.removeAllElements();
    this.connectionTimeMap.clear();
  }
  
  private static synchronized void createDatabaseManager() throws org.jdom.JDOMException, java.sql.SQLException, java.lang.ClassNotFoundException, java.lang.IllegalAccessException, java.lang.InstantiationException, java.io.IOException {
    if (m_databaseManager != null) {
      return;
    }

    // The instance is stored before reLoad runs because reLoad calls getInstance, which then
    // returns this instance instead of starting a second build.
    m_databaseManager = new DatabaseManager();

    // Attempt to load the configuration up to 20 times,
    // sleeping i seconds after the i-th failed attempt.
    
    for (int i = 0; i < 20; i++) {
      try {
        m_databaseManager.reLoad();

        break;
      } catch (Throwable t) {
          DatabaseManager.logger.fatal(t.getMessage(),t);

        if (i == 19) {
          m_databaseManager = null;
          throw t;
        }

        try {
          // Waits 0, 1, ... 18 seconds, so the first retry is immediate and 20 attempts wait at
          // most 171 seconds in total. If every attempt fails, the last failure is thrown at once
          // and the next getInstance starts again.
          Thread.sleep(i * 1000);
        } catch (InterruptedException ex) {
            DatabaseManager.logger.fatal(ex.getMessage(),ex);
        }
      }
    }
  }
  
  /**
   * Reads the file line by line and runs each create, insert, update, alter, drop or delete
   * statement on one pooled connection. A statement may span lines and ends at the first line that
   * ends in a semicolon; its lines are trimmed and joined with single spaces.
   */
  public void executeFile(String fileName) throws Exception {
    BufferedReader reader = new BufferedReader(new FileReader(fileName));
    Connection connection = null;
    Statement stmt = null;

    try {
      connection = getConnection();
      stmt = connection.createStatement();

      String line;
      String sql = null;

      while ((line = reader.readLine()) != null) {
        String lowerCaseLine = line.toLowerCase();

        // Checked on the untrimmed line, so indented statements, select statements and comment
        // lines are skipped.
        if (lowerCaseLine.startsWith("create") || lowerCaseLine.startsWith("insert") ||
            lowerCaseLine.startsWith("update") || lowerCaseLine.startsWith("alter") ||
            lowerCaseLine.startsWith("drop") || lowerCaseLine.startsWith("delete")) {
          sql = line.trim();

          while (!sql.endsWith(";")) {
            String nextLine = reader.readLine();
            if (nextLine == null) {
              break;
            }

            sql += " " + nextLine.trim();
          }

          // An unterminated statement at the end of the file is not executed
          if (!sql.endsWith(";")) {
            break;
          }

          // For example "CREATE TABLE t (" followed by "  id int);" becomes "CREATE TABLE t ( id
          // int)" before execution.
          sql = sql.substring(0, sql.length() - 1);

          try {
            stmt.execute(sql);
            System.out.println(sql);
          } catch (Exception ex) {
            // A failing statement is printed and the rest of the file still runs.
            System.out.println("Failed:" + sql + " Cause:" + ex.getMessage());
          }
        }
      }
    } finally {
      reader.close();
      if (stmt != null) {
        stmt.close();
      }
      if (connection != null) {
        // The connection goes back to the pool rather than being closed.
        freeConnection(connection);
      }
    }
  }

  protected void finalized() {
    closeAllConnections();
  }

  /**
   * Moves the connection from the allocated list to the free list; the contains check keeps a
   * connection freed twice from being listed twice.
   */
  public synchronized void freeConnection(Connection connection) {
    if (this.allocatedConnections.contains(connection)) {
      this.allocatedConnections.remove(connection);
    }
    if(!this.freeConnections.contains(connection))
    	this.freeConnections.add(connection);
  }

  /**
   * Loops until it finds a usable connection: it opens a new one when the free list is empty,
   * takes the first free one, and hands it out only if it is open and younger than
   * CONNECTION_HOLD_TIME. An expired connection is closed and the loop tries again. Without user
   * info the URL alone is used.
   */
  public synchronized Connection getConnection() throws SQLException {
    Connection connection = null;

    try {
      do {
        if (this.freeConnections.isEmpty()) {
          if(m_databaseConnection.getUserInfo()==null)
        	  connection = DriverManager.getConnection(m_databaseConnection.getDatabaseURL());
          else
        	  connection =
            DriverManager.getConnection(m_databaseConnection.getDatabaseURL(),
                                        m_databaseConnection.getUserInfo());
          this.connectionTimeMap.put(connection, new Long(System.currentTimeMillis()));

          this.freeConnections.add(connection);
        }

        connection = (Connection) this.freeConnections.remove(0);

        // A closed connection is simply dropped from the pool and the loop takes another.
        if ((connection != null) && !connection.isClosed()) {
          Long creationTime = (Long) this.connectionTimeMap.get(connection);

          // For a connection opened at time t, it is handed out up to t + 3,599,999 ms; at t +
          // 3,600,000 the sum is no longer greater, so it is closed and replaced.
          if ((creationTime.longValue() + CONNECTION_HOLD_TIME) > System.currentTimeMillis()) {
            this.allocatedConnections.add(connection);

            break;
          } else {
            this.connectionTimeMap.remove(connection);

            try {
              connection.close();
            } catch (Throwable th) {
				DatabaseManager.logger.fatal("Failed to Close Connection", th);
            }
          }
        }
      } while (true);
    } catch (SQLException e) {
    	DatabaseManager.logger.fatal(e.getMessage(),e);

      throw e;
    }

    return connection;
  }

  public static synchronized DatabaseManager getInstance() throws org.jdom.JDOMException, java.sql.SQLException, java.lang.ClassNotFoundException, java.lang.IllegalAccessException, java.lang.InstantiationException, java.io.IOException {
    if (m_databaseManager == null) {
      createDatabaseManager();
    }

    return m_databaseManager;
  }

  /**
   * Returns the stored next_id for the table and advances it by one; for example a stored 41 is
   * returned and the row then holds 42.
   */
  public long getNextSequenceId(String tableName) throws Exception {
    long nextId = 0;
    Connection connection = getConnection();
    PreparedStatement stmt = null;

    try {
      // The row stays locked from the select to the commit, so concurrent callers take turns.
      connection.setAutoCommit(false);

      stmt = connection.prepareStatement(
          "select next_id from vbSequencer where table_name = ? for update");
      stmt.setString(1, tableName);

      ResultSet r = stmt.executeQuery();

      // With no row for the table, 0 is returned and the update changes no row.
      if (r.next()) {
        nextId = r.getLong("next_id");
      }

      r.close();
      stmt.close();
      stmt = connection.prepareStatement(
          "update vbSequencer set next_id = ? where table_name = ?");
      stmt.setLong(1, nextId + 1);
      stmt.setString(2, tableName);
      stmt.executeUpdate();
    } finally {
      if (stmt != null) {
        stmt.close();
      }
      // Commits the select and the update and ends the row lock.
      connection.setAutoCommit(true);
      freeConnection(connection);
    }

    return nextId;
  }

  /**
   * Configures log4j from a properties file, then runs three SQL scripts in order against the
   * default database.
   */
  public static void main(String[] args) throws Exception {
	  PropertyConfigurator.configure("log4j.properties");
    DatabaseManager.getInstance().executeFile("iTelBillingRadius.SQL");
    DatabaseManager.getInstance().executeFile("iTelBillingweb.SQL");
    DatabaseManager.getInstance().executeFile("Init_Database.SQL");
  }

  /**
   * Closes every pooled connection, reads the default connection settings from XML_FILE_NAME,
   * registers its driver and fills the pool. Each checked exception is logged and rethrown.
   */
  public void reLoad() throws org.jdom.JDOMException, java.sql.SQLException, java.lang.ClassNotFoundException, java.lang.IllegalAccessException, java.lang.InstantiationException, java.io.IOException {
    try {
      closeAllConnections();

      DatabaseXMLDAO xml = new DatabaseXMLDAO(XML_FILE_NAME);
      m_databaseConnection = xml.getDefaultDatabaseConnection();
      // The driver class is loaded by name and created through its no-argument constructor before
      // being registered with DriverManager.
      DriverManager.registerDriver((Driver) Class.forName(m_databaseConnection.getDriverClassName()).newInstance());

      Connection[] con = new Connection[INITIAL_CONNECTIONS];
      if(DatabaseManager.logger.isDebugEnabled())
    	  DatabaseManager.logger.debug("Initial Connections:"+INITIAL_CONNECTIONS);
      // All connections are taken before any is freed, so each call opens a new one; freeing
      // inside this loop would hand back the same connection every time. With two initial
      // connections, two are opened and both end up in the free list.
      for (int i = 0; i < INITIAL_CONNECTIONS; i++) {
        con[i] = getInstance().getConnection();
      }

      for (int i = 0; i < INITIAL_CONNECTIONS; i++) {
        getInstance().freeConnection(con[i]);
      }
    } catch (org.jdom.JDOMException e) {
    	DatabaseManager.logger.fatal(e.getMessage(),e);

      throw e;
    } catch (java.sql.SQLException e) {
    	DatabaseManager.logger.fatal(e.getMessage(),e);

      throw e;
    } catch (java.lang.ClassNotFoundException e) {
    	DatabaseManager.logger.fatal(e.getMessage(),e);

      throw e;
    } catch (java.lang.IllegalAccessException e) {
    	DatabaseManager.logger.fatal(e.getMessage(),e);

      throw e;
    } catch (java.lang.InstantiationException e) {
    	DatabaseManager.logger.fatal(e.getMessage(),e);

      throw e;
    }
  }
}
