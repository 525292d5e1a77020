package fi.norlevan.commons.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	// The current date and time as text that any file system takes in a file name
	public static String getFilenameDatetime() {
		// Local time; hyphens and an underscore stand where colons and a space would go.
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
	}

}
