import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fi.norlevan.commons.ProgramRun;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Routes 50 and 100 counted in 2017 and 2018, route 150 in 2018 with an unknown species code (src/test/resources/LinjalaskentaToVihko)
public class LinjalaskentaToVihkoTest {

	/**
	 * The cards sit at this path under the run folder, where the program run in that folder looks
	 * for them.
	 */
	private static final String CARDS = "C:/local/git/dokkarit/Linjalaskenta/datat-2018/";
	private static File saved;
	private static String printed;

	@BeforeClass
	public static void runOnTheCards() throws Exception {
		ProgramRun.startStandIn("src/test/resources/stand-in");
		File folder = inputs();
		// One run for the whole class; every test that reads saved or printed shares its output.
		printed = ProgramRun.run(folder, "LinjalaskentaToVihko");
		saved = new File(folder, "c:/temp/linjalaskenta");
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		ProgramRun.stopStandIn();
	}

	private static File inputs() throws Exception {
		File folder = ProgramRun.folder("LinjalaskentaToVihko/token.txt", "c:/temp/token.txt",
				"LinjalaskentaToVihko/linjalaskentaToVihko.properties", "C:/temp/linjalaskentaToVihko.properties",
				"LinjalaskentaToVihko/Linja1.txt", CARDS + "Linja1.txt", "LinjalaskentaToVihko/Linj_3C_ansi.txt", CARDS + "Linj_3C_ansi.txt");
		// Made beforehand, so the run writes into a folder that already exists.
		new File(folder, "c:/temp/linjalaskenta").mkdirs();
		return folder;
	}

	private static List<String> files(File folder, String suffix) {
		List<String> names = new ArrayList<>();
		for (String name : folder.list()) {
			if (name.endsWith(suffix)) names.add(name);
		}
		// Natural order, so the comparison with sorted expected lists doesn't depend on the file
		// system's listing order.
		names.sort(null);
		return names;
	}

	private static JSONObject document(String name) throws Exception {
		return new JSONObject(Files.readString(new File(saved, name).toPath()));
	}

	private static List<JSONObject> gatherings(String name) throws Exception {
		List<JSONObject> gatherings = new ArrayList<>();
		document(name).getJSONArray("gatherings").forEach(g -> gatherings.add((JSONObject) g));
		return gatherings;
	}

	@Test
	public void savesADocumentOfEachCountButTheOneWithAnUnknownSpecies() throws Exception {
		// Route 50 is MNP.1 and route 100 is MNP.2; route 150's count, with species XXXXXX, gives
		// no file.
		assertEquals(List.of("MNP.1_2017.json", "MNP.1_2018.json", "MNP.2_2017.json", "MNP.2_2018.json"), files(saved, ".json"));
		assertTrue(printed, printed.contains("Unknown taxon XXXXXX"));
		JSONObject d = document("MNP.1_2018.json");
		JSONObject event = d.getJSONObject("gatheringEvent");
		// One joined string, so a failure shows every field at once; leg is the observers as a
		// JSON array.
		assertEquals("MNP.1 lintuvaara:7 2018-06-15 04:30 08:15 [\"Maija Meikäläinen\"]", d.getString("namedPlaceID") + " " + d.getString("editor")
				+ " " + event.getString("dateBegin") + " " + event.getString("timeStart") + " " + event.getString("timeEnd") + " " + event.getJSONArray("leg"));
		// The old count number is the card prefix: two-digit year, then the three-digit route, as
		// the route-50 filter below uses.
		assertTrue(event.getString("notes").startsWith("Tuulista; Vanha laskentanro: 18050"));
		assertEquals("LineString", gatherings("MNP.1_2018.json").get(0).getJSONObject("geometry").getString("type"));
		// With no name for observer 9, leg holds its number as text.
		assertEquals("[\"9\"]", document("MNP.2_2018.json").getJSONObject("gatheringEvent").getJSONArray("leg").toString());
	}

	// taxon, type, individual count/pair count, belt of each unit
	private static List<String> units(String name) throws Exception {
		List<String> units = new ArrayList<>();
		for (JSONObject g : gatherings(name)) {
			for (Object o : g.getJSONArray("units")) {
				JSONObject unit = (JSONObject) o;
				JSONObject fact = unit.getJSONObject("unitFact");
				// Prefixes are stripped to keep the expected lines short; a unit with no
				// individualCount prints -1.
				units.add(fact.getString("autocompleteSelectedTaxonID") + " " + fact.getString("lineTransectObsType").replace("MY.lineTransectObsType", "")
						+ " " + unit.optInt("individualCount", -1) + "/" + unit.getInt("pairCount")
						+ " " + fact.getString("lineTransectRouteFieldType").replace("MY.lineTransectRouteFieldType", "")
						+ " " + unit.getJSONArray("identifications").getJSONObject(0).getString("taxon"));
			}
		}
		return units;
	}

	@Test
	public void unitsGetTheirTypeCountsBeltAndTaxon() throws Exception {
		assertEquals(List.of("MX.10001 Song 1/1 Inner Parus major", "MX.10002 SeenPair 2/1 Outer Fringilla coelebs",
				"MX.10003 OtherSound 1/1 Inner Turdus merula", "MX.10004 FlyingOverhead 1/1 Outer Anthus trivialis"), units("MNP.1_2017.json"));
		// Units are listed across all gatherings in order; these 2018 units carry only a pair
		// count.
		assertEquals(List.of("MX.10001 Flock -1/4 Outer Parus major", "MX.10003 SeenBrood -1/1 Inner Turdus merula",
				"MX.36355 FlockFlyingOverhead -1/6 Outer Loxia sp.", "MX.10005 SeenNest -1/1 Inner Emberiza citrinella",
				"MX.10001 FlockFlyingOverhead -1/1 Outer Parus major"), units("MNP.1_2018.json"));
		assertEquals(List.of("MX.10005 Song 1/1 Inner Emberiza citrinella", "MX.10003 SeenMale 1/1 Inner Turdus merula"), units("MNP.2_2017.json"));
		assertEquals(List.of("MX.10001 SeenFemale 1/1 Inner Parus major", "MX.10002 Seen 1/1 Outer Fringilla coelebs"), units("MNP.2_2018.json"));
	}

	@Test
	public void segmentsGetTheirMetresHabitatAndKloTime() throws Exception {
		List<String> segments = new ArrayList<>();
		for (String name : List.of("MNP.1_2018.json", "MNP.2_2018.json")) {
			for (JSONObject g : gatherings(name)) {
				JSONObject fact = g.getJSONObject("gatheringFact");
				segments.add(fact.getInt("lineTransectSegmentMetersStart") + "-" + fact.getInt("lineTransectSegmentMetersEnd")
						+ " " + g.getString("habitatClassification") + " " + g.optString("timeStart", "-"));
			}
		}
		// Segment metres run on without gaps; '-' marks a segment without timeStart. The 0-800
		// segment is the shortened last segment named in the notes.
		assertEquals(List.of("0-250 A1 04:35", "250-600 B2 -", "600-1000 B2 05:10", "0-800 C1 -"), segments);
	}

	@Test
	public void notesWhatItSkippedAndChangedALineEach() throws Exception {
		// The run writes one .txt of notes into the output folder; the first by name is read.
		List<String> notes = Files.readAllLines(new File(saved, files(saved, ".txt").get(0)).toPath());
		// One line per skipped or changed card, in the order the run wrote them; a change touching
		// two cards is listed twice.
		assertEquals(Arrays.asList("Ohitettu rivi #18200 not counted this year",
				"Muutettu laskennan + 17050 havainnon 400 AT koodin 4 takia sarka P->A",
				"Vaihdettu laskennan 18100 reitin pituus joka oli 900 viimeisen pätkän metreiksi 800",
				"Changed havainnoija 12 -> 7", "Changed havainnoija 12 -> 7", "Havainnoijan 9 nimi puuttuu"), notes);
	}

	@Test
	public void aBadStartHourStopsTheRunBeforeAnythingIsSaved() throws Exception {
		File folder = inputs();
		File linja1 = new File(folder, CARDS + "Linja1.txt");
		String cards = Files.readString(linja1.toPath());
		// Puts 25 in place of the two characters at file offsets 61 and 62, which the run must
		// reject as a start hour.
		Files.writeString(linja1.toPath(), cards.substring(0, 61) + "25" + cards.substring(63));
		// Saved before the run; afterwards it must be the only .json, so nothing new was written
		// and nothing was removed.
		Files.writeString(new File(folder, "c:/temp/linjalaskenta/old.json").toPath(), "{}");
		String printed = ProgramRun.run(folder, "LinjalaskentaToVihko");
		assertTrue(printed, printed.contains("tunti 25"));
		assertEquals(List.of("old.json"), files(new File(folder, "c:/temp/linjalaskenta"), ".json"));
	}

	@Test
	public void aCountWithAFlockOfNoneOrOfALetterIsNotSaved() throws Exception {
		File folder = inputs();
		Path cards = new File(folder, CARDS + "Linj_3C_ansi.txt").toPath();
		String lines = Files.readString(cards, StandardCharsets.ISO_8859_1);
		// Makes the quality codes 3A and 30; ISO-8859-1 for both read and write leaves every other
		// byte as it was.
		Files.writeString(cards, lines.replace("TURMER3KP", "TURMER3AP").replace("FRICOE3 A", "FRICOE30A"), StandardCharsets.ISO_8859_1);
		String printed = ProgramRun.run(folder, "LinjalaskentaToVihko");
		assertTrue(printed, printed.contains("Unknown laatu 3A") && printed.contains("Unknown laatu 30"));
		// Only route 50's documents remain: each edited card belongs to one of route 100's counts,
		// and a bad code drops that whole count.
		assertEquals(List.of("MNP.1_2017.json", "MNP.1_2018.json"), files(new File(folder, "c:/temp/linjalaskenta"), ".json"));
	}

	@Test
	public void aRouteCountedInTwoYearsInARowGetsADocumentOfEachYearWithItsOwnCards() throws Exception {
		File folder = inputs();
		for (String name : List.of("Linja1.txt", "Linj_3C_ansi.txt")) {
			Path cards = new File(folder, CARDS + name).toPath();
			List<String> route50 = new ArrayList<>();
			for (String line : Files.readAllLines(cards, StandardCharsets.ISO_8859_1)) {
				// Keeps only route 50's cards of 2017 and 2018.
				if (line.startsWith("17050") || line.startsWith("18050")) route50.add(line);
			}
			Files.write(cards, route50, StandardCharsets.ISO_8859_1);
		}
		ProgramRun.run(folder, "LinjalaskentaToVihko");
		File route50Saved = new File(folder, "c:/temp/linjalaskenta");
		assertEquals(List.of("MNP.1_2017.json", "MNP.1_2018.json"), files(route50Saved, ".json"));
		for (String name : files(route50Saved, ".json")) {
			// Each document must equal the full run's, so cards of other routes or years never
			// enter a count's document.
			assertEquals(Files.readString(new File(saved, name).toPath()), Files.readString(new File(route50Saved, name).toPath()));
		}
	}

}
