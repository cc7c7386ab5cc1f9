/*
 * Holds the settings for one database connection: driver class, URL, optional user name and
 * password, a default flag and a numeric id. The user name and password live in a Properties
 * object that is created only when one of them is first set to a non-null value, so it stays null
 * for connections without credentials. The constructors chain from the fullest down to the
 * two-argument one, which sets the id to -1 and the default flag to false. equals compares the
 * URL, the driver class and the credentials, but not the id or the default flag.
 */
package databasemanager;

import java.io.PrintStream;
import java.util.Properties;

public class DatabaseConnection {
	/**
	 * Keys under which the password and user name are stored in info; DatabaseManager passes info
	 * to DriverManager.getConnection, which reads properties by these names.
	 */
	public final static String PASSWORD = "password";
	public final static String USER = "user";
	/**
	 * Stays null until setUserName or setPassword gets a non-null value; getUserInfo returns this
	 * same object rather than a copy.
	 */
	private Properties info;
	private String m_databaseURL;
	private String m_driverClassName;
	/**
	 * -1 means no id was supplied.
	 */
	private long m_id;
	private boolean m_isDefault;

	public DatabaseConnection(String driverClassName, String databaseURL,
			String userName, String password, boolean isDefault, long id) {
		this(driverClassName, databaseURL, userName, password, isDefault);
		m_id = id;
	}

	public DatabaseConnection(String driverClassName, String databaseURL,
			String userName, String password, boolean isDefault) {
		this(driverClassName, databaseURL, userName, password);
		m_isDefault = isDefault;
	}

	public DatabaseConnection(String driverClassName, String databaseURL,
			String userName, String password) {
		this(driverClassName, databaseURL);

		// Both setters ignore null, so passing a null user name and a null password leaves info
		// null.
		this.setUserName(userName);
		this.setPassword(password);
	}

	public DatabaseConnection(String driverClassName, String databaseURL) {
		m_driverClassName = driverClassName;
		m_databaseURL = databaseURL;
		this.info = null;
		m_isDefault = false;
		m_id = -1;
	}

	/**
	 * Driver class and URL start null; equals calls methods on both, so they must be set before
	 * this object is compared.
	 */
	public DatabaseConnection() {
		m_driverClassName = null;
		m_databaseURL = null;
		this.info = null;
		m_isDefault = false;
		m_id = -1;
	}

	/**
	 * Compares URL, then driver class, then whether credentials exist, then user name, then
	 * password. Two connections that differ only in id or default flag are equal. For example, two
	 * objects with user "a" and no password are equal, while one with user "a" and one with no
	 * credentials at all are not.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof DatabaseConnection)) {
			return false;
		}

		DatabaseConnection otherDatabase = (DatabaseConnection) other;

		if (!m_databaseURL.equals(otherDatabase.m_databaseURL)) {
			return false;
		}

		if (!m_driverClassName.equals(otherDatabase.m_driverClassName)) {
			return false;
		}

		if ((this.info == null) && (otherDatabase.info != null)) {
			return false;
		}

		if ((this.info != null) && (otherDatabase.info == null)) {
			return false;
		}

		// Both sides have no credentials, so nothing else is left to compare.
		if ((this.info == null) && (otherDatabase.info == null)) {
			return true;
		}

		String user1 = this.info.getProperty(DatabaseConnection.USER);
		String user2 = otherDatabase.info
				.getProperty(DatabaseConnection.USER);

		if ((user1 == null) && (user2 != null)) {
			return false;
		}

		if ((user1 != null) && (user2 == null)) {
			return false;
		}

		// Reached only when both user names are null or both are set, so user1.equals runs only
		// with user1 set.
		if (((user1 == null) && (user2 == null)) || user1.equals(user2)) {
			String password1 = this.info
					.getProperty(DatabaseConnection.PASSWORD);
			String password2 = otherDatabase.info
					.getProperty(DatabaseConnection.PASSWORD);

			if ((password1 == null) && (password2 != null)) {
				return false;
			}

			if ((password1 != null) && (password2 == null)) {
				return false;
			}

			if (((password1 == null) && (password2 == null))
					|| password1.equals(password2)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public String getDatabaseURL() {
		return m_databaseURL;
	}

	public String getDriverClassName() {
		return m_driverClassName;
	}

	public long getID() {
		return m_id;
	}

	/**
	 * Returns null when no credentials were ever set.
	 */
	public String getPassword() {
		if (info == null) {
			return null;
		}
		return this.info.getProperty(DatabaseConnection.PASSWORD);
	}

	public Properties getUserInfo() {
		return this.info;
	}

	public String getUserName() {
		if (info == null) {
			return null;
		}
		return this.info.getProperty(DatabaseConnection.USER);
	}

	public boolean isDefaultDatabase() {
		return m_isDefault;
	}

	/**
	 * The user name and password lines are written only when credentials exist.
	 */
	public void print(PrintStream out) {
		out.println("ID=" + m_id);
		out.println("DRIVER CLASS NAME=" + m_driverClassName);
		out.println("DATABASE URL=" + m_databaseURL);
		out.println("IS DEFAULT=" + m_isDefault);

		if (this.info != null) {
			out.println("USER NAME="
					+ this.info.getProperty(DatabaseConnection.USER));
			out.println("PASSWORD="
					+ this.info.getProperty(DatabaseConnection.PASSWORD));
		}
	}

	public void setDatabaseURL(String databaseURL) {
		m_databaseURL = databaseURL;
	}

	public void setDefaultDatabase(boolean isDefault) {
		m_isDefault = isDefault;
	}

	public void setID(long id) {
		m_id = id;
	}

	/**
	 * A null password is ignored, so this setter cannot clear a password that was already set.
	 */
	public void setPassword(String password) {
		if (password == null) {
			return;
		}

		if (this.info == null) {
			this.info = new Properties();
		}

		this.info.setProperty(DatabaseConnection.PASSWORD, password);
	}

	public void setUserName(String userName) {
		if (userName == null) {
			return;
		}

		if (this.info == null) {
			this.info = new Properties();
		}

		this.info.setProperty(DatabaseConnection.USER, userName);
	}
}
