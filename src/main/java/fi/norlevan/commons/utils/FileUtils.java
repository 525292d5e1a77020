package fi.norlevan.commons.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

public class FileUtils {

	public static String readContents(File file) throws IOException {
		// The whole file is read into memory; malformed UTF-8 bytes become replacement characters
		// instead of failing.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static List<String> readLines(File file) throws IOException {
		return readLines(file, StandardCharsets.UTF_8.name());
	}

	public static List<String> readLines(File file, String charsetName) throws IOException {
		// An unknown charset name throws UnsupportedCharsetException.
		String contents = new String(Files.readAllBytes(file.toPath()), Charset.forName(charsetName));
		// BufferedReader splits on \n, \r\n or \r and drops the endings.
		return new BufferedReader(new StringReader(contents)).lines().collect(Collectors.toList());
	}

	public static void writeToFile(File file, String data) throws IOException {
		writeToFile(file, data, false);
	}

	public static void writeToFile(File file, String data, boolean append) throws IOException {
		if (append) {
			// Creates the file if absent and adds to its end.
			Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} else {
			// With no options the file is created, or truncated if it exists.
			Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
		}
	}

}
