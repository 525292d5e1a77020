import static org.junit.Assert.assertEquals;

import fi.norlevan.commons.ProgramRun;

import org.junit.Test;

public class MuotoryhmastaPuuttuvatTest {

	@Test
	public void printsSpeciesWithNoGroupButTheBroadOnes() throws Exception {
		String printed = ProgramRun.run(ProgramRun.folder("MuotoryhmastaPuuttuvat/species.json", "c:/temp/species.json"), "MuotoryhmastaPuuttuvat");
		// Only MX.1, MX.3 and MX.4 are printed, each id and name tab-separated, then "done".
		assertEquals("MX.1\tBryum argenteum\nMX.3\tSphagnum fuscum\nMX.4\tPohlia nutans\ndone\n", printed);
	}

}
