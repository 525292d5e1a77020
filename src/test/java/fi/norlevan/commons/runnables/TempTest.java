package fi.norlevan.commons.runnables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fi.norlevan.commons.ProgramRun;
import fi.norlevan.commons.http.HttpClientService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TempTest {

	private static final String INPUT = "c:/temp/Sammalten levinneisyys IUCN-editoriin21052018.txt";
	/**
	 * Maps each status symbol in an area column to the resource it must be stored as.
	 */
	private static final Map<String, String> STATUS = Map.of("+", "MX.typeOfOccurrenceOccurs", "-", "MX.doesNotOccur",
			"NA", "MX.typeOfOccurrenceAnthropogenic", "RE", "MX.typeOfOccurrenceExtirpated", "?", "MX.typeOfOccurrenceUncertain");

	@BeforeClass
	public static void startStandIn() throws Exception {
		ProgramRun.startStandIn("src/test/resources/stand-in");
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		ProgramRun.stopStandIn();
	}

	@Test
	public void storesAnOccurrenceOfEachAreaAndPrintsItsStatement() throws Exception {
		File folder = ProgramRun.folder("Temp/Sammalten levinneisyys IUCN-editoriin21052018.txt", INPUT);
		String[] printed = ProgramRun.run(folder, "fi.norlevan.commons.runnables.Temp").split("\n");
		List<String> lines = Files.readAllLines(new File(folder, INPUT).toPath());
		// Two input lines of 11 area columns each give 22 statements, then "done".
		assertEquals(23, printed.length);
		assertEquals("done", printed[22]);
		HttpClientService triplestore = new HttpClientService();
		for (int n = 1; n <= 22; n++) {
			// Occurrences 1-11 come from the first input line and 12-22 from the second.
			String[] line = lines.get((n - 1) / 11).split("\t");
			String evaluation = line[0].equals("MX.200443") ? "MKV.146464" : "MKV.146489";
			assertEquals("exec addstatement('" + evaluation + "', 'MKV.hasOccurrence', 'MO." + n + "');", printed[n - 1]);
			// Each occurrence, MO.1 to MO.22, is read back from the triplestore by id.
			try (CloseableHttpResponse response = triplestore.execute(new HttpGet("https://triplestore.example/MO." + n))) {
				String rdf = EntityUtils.toString(response.getEntity(), "UTF-8");
				// Areas run ML.690 to ML.700 in column order; n=13 gives ML.691 and status column
				// 2.
				String area = "ML." + (690 + (n - 1) % 11);
				String status = STATUS.get(line[1 + (n - 1) % 11]);
				// Each RDF must name the occurrence, taxon, area and status resources and carry
				// the literal 2019.
				for (String kept : List.of("/MO." + n + "\"", "/" + line[0] + "\"", "/" + area + "\"", "/" + status + "\"", ">2019<")) {
					assertTrue(kept + " in " + rdf, rdf.contains(kept));
				}
			}
		}
		triplestore.close();
	}

	@Test
	public void anUnknownCodeOrTaxonStopsIt() throws Exception {
		// The first line has X as a status, the second an unknown taxon MX.1; either must stop the
		// run before any statement is printed.
		for (String line : List.of("MX.200443\tX\t-\t+\t+\t+\t+\t+\t+\t+\t+\t+", "MX.1\t+\t+\t+\t+\t+\t+\t+\t+\t+\t+\t+")) {
			File folder = ProgramRun.folder();
			new File(folder, "c:/temp").mkdirs();
			Files.writeString(new File(folder, INPUT).toPath(), line + "\n");
			String printed = ProgramRun.run(folder, "fi.norlevan.commons.runnables.Temp");
			String unknown = line.startsWith("MX.1\t") ? "MX.1" : "X";
			// The exception's message is just the unknown value.
			assertTrue(printed, printed.contains("java.lang.IllegalStateException: " + unknown + "\n"));
			assertFalse(printed, printed.contains("exec"));
		}
	}

}
