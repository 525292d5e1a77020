package fi.norlevan.commons.config;

import fi.norlevan.commons.db.connectivity.ConnectionDescription;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

// Reads a settings file; connectionDescription() takes its url, username and password
public class ConfigReader {

	private final Properties properties = new Properties();

	/**
	 * Properties.load decodes the file as ISO-8859-1; an unreadable file throws IOException here.
	 */
	public ConfigReader(String propertiesFile) throws IOException {
		try (InputStream in = new FileInputStream(propertiesFile)) {
			properties.load(in);
		}
	}

	/**
	 * A key the file lacks becomes null in the description rather than an error.
	 */
	public ConnectionDescription connectionDescription() {
		return new ConnectionDescription(properties.getProperty("url"), properties.getProperty("username"), properties.getProperty("password"));
	}

}
