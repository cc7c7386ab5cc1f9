/*
 * Checks how DatabaseConnection compares and prints. Two connections are equal when driver, URL,
 * user and password match, whatever their default flag and id. print writes one NAME=value line
 * per setting and adds the credential lines only when they were given.
 */
package databasemanager;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DatabaseConnectionTest {
	private static final String DRIVER = "org.h2.Driver";
	private static final String URL = "jdbc:h2:mem:test";

	@Test
	public void comparesUrlDriverAndCredentialsOnly() {
		DatabaseConnection connection = new DatabaseConnection(DRIVER, URL, "sa", "pw", true, 1);

		// The default flag and id differ here (true/1 against false/2), yet the objects are
		// expected to be equal.
		assertTrue(connection.equals(new DatabaseConnection(DRIVER, URL, "sa", "pw", false, 2)));
		assertFalse(connection.equals(new DatabaseConnection(DRIVER, URL)));
		assertFalse(new DatabaseConnection(DRIVER, URL).equals(connection));
		assertFalse(connection.equals(new DatabaseConnection(DRIVER, URL, "other", "pw")));
		assertFalse(connection.equals(new DatabaseConnection(DRIVER, URL, "sa", "other")));
	}

	@Test
	public void printsCredentialsOnlyWhenSet() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DatabaseConnection(DRIVER, URL).print(new PrintStream(out, true));
		// The two-argument constructor is expected to print id -1 and default false. Carriage
		// returns are stripped so the comparison holds with either line separator.
		assertEquals("ID=-1\nDRIVER CLASS NAME=" + DRIVER + "\nDATABASE URL=" + URL
				+ "\nIS DEFAULT=false\n", out.toString().replace("\r", ""));

		out.reset();
		new DatabaseConnection(DRIVER, URL, "sa", "pw", true, 7).print(new PrintStream(out, true));
		assertTrue(out.toString().replace("\r", "").endsWith("USER NAME=sa\nPASSWORD=pw\n"));
	}
}
