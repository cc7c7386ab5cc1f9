package databasemanager.xml;

import databasemanager.DatabaseConnection;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads the connection settings file: a root element holding one <database> element a
 * connection, with the attributes id and default and the child elements driver, url, user and
 * password.
 */
public class DatabaseXMLDAO {
	private Document m_document;

	public DatabaseXMLDAO(String fileName) throws JDOMException, IOException {
		m_document = new SAXBuilder().build(new File(fileName));
	}

	/**
	 * Returns the first connection whose default attribute is true, or null if none is.
	 */
	public DatabaseConnection getDefaultDatabaseConnection() {
		Iterator databases = m_document.getRootElement().getChildren("database")
				.iterator();

		while (databases.hasNext()) {
			Element database = (Element) databases.next();
			boolean isDefault = Boolean.valueOf(
					database.getAttributeValue("default")).booleanValue();

			if (isDefault) {
				return new DatabaseConnection(database.getChildText("driver"),
						database.getChildText("url"), database.getChildText("user"),
						database.getChildText("password"), isDefault,
						Long.parseLong(database.getAttributeValue("id")));
			}
		}

		return null;
	}
}
