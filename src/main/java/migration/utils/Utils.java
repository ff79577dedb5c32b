package migration.utils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

public class Utils {

	/**
	 * Reads a properties file from the classpath; an unreadable one is logged and left empty.
	 */
	public static Properties getConfigPropertiesFromResource(String resource) {
		Properties properties = new Properties();
		try (InputStream in = Utils.class.getClassLoader().getResourceAsStream(resource)) {
			properties.load(in);
		} catch (IOException e) {
			Log.print("Cannot read " + resource + ": " + e);
		}
		return properties;
	}

	/**
	 * Reads an API date, an ISO-8601 local date-time such as 2024-03-05T14:30:00, in the API's
	 * time zone. Throws DateTimeParseException for any other text.
	 */
	public static Timestamp parseDate(String date, String timeZone) {
		return Timestamp.from(LocalDateTime.parse(date).atZone(ZoneId.of(timeZone)).toInstant());
	}

	/**
	 * Returns the API date plus the seconds, in the same format, so that parseDate reads it back.
	 */
	public static String addSecondToTimestamp(String date, int seconds) {
		return LocalDateTime.parse(date).plusSeconds(seconds).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}
}
