package fi.norlevan.commons;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

// Runs a program's main in its own JVM, started in a folder that holds its inputs, beside the stand-in of stubs/
public class ProgramRun {

	private static Process standIn;

	// Starts the stand-in on a data folder of its own and waits until it listens
	public static void startStandIn(String dataFolder) throws Exception {
		File log = File.createTempFile("stand-in", ".log");
		// stubs/start.sh gets the data folder; all of its output goes to the log polled below.
		standIn = new ProcessBuilder("bash", "stubs/start.sh", dataFolder).redirectErrorStream(true).redirectOutput(log).start();
		// Gives up after two minutes, or at once if the process has died.
		long until = System.currentTimeMillis() + 120000;
		// The whole log is reread every 100 ms until it contains "listening".
		while (!Files.readString(log.toPath()).contains("listening")) {
			if (!standIn.isAlive() || System.currentTimeMillis() > until) {
				throw new IllegalStateException("The stand-in did not start: " + Files.readString(log.toPath()));
			}
			Thread.sleep(100);
		}
	}

	public static void stopStandIn() throws InterruptedException {
		standIn.destroy();
		// Returns only once the process has ended.
		standIn.waitFor();
	}

	// A new folder with each test resource copied to the path that follows it
	public static File folder(String... resourceThenPath) throws IOException {
		File folder = Files.createTempDirectory("run").toFile();
		// Arguments come in pairs, resource then destination; no arguments give an empty folder.
		// Files.copy throws if a destination already exists.
		for (int i = 0; i < resourceThenPath.length; i += 2) {
			File to = new File(folder, resourceThenPath[i + 1]);
			to.getParentFile().mkdirs();
			Files.copy(Paths.get("src/test/resources", resourceThenPath[i]), to.toPath());
		}
		return folder;
	}

	// Runs the class's main in the folder, with the options that this JVM reaches the stand-in with; gives what it printed
	public static String run(File folder, String mainClass) throws Exception {
		String classpath = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + File.separator + "*";
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classpath));
		// Passes on this JVM's hosts file and trust store, so the child resolves names and trusts
		// certificates as this JVM does.
		for (String option : List.of("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")) {
			command.add("-D" + option + "=" + System.getProperty(option));
		}
		command.add(mainClass);
		Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe can't block the child; the exit code
		// is not checked.
		String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return printed;
	}

}
