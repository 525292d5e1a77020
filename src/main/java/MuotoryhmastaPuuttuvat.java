/*
 * Reads a JSON array of species records from a fixed file. For each species whose informal taxon
 * groups are empty once two group ids are dropped, prints its qname and scientific name,
 * tab-separated.
 */
import fi.norlevan.commons.json.JSONArray;
import fi.norlevan.commons.json.JSONObject;
import fi.norlevan.commons.utils.FileUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class MuotoryhmastaPuuttuvat {
	public static void main(String[] args) {
		try {
			String data = FileUtils.readContents(new File("c:/temp/species.json"));
			JSONArray all = new JSONArray(data);
			for (JSONObject species : all.iterateAsObject()) {
				String id = species.getString("qname");
				String sciname = species.getString("scientificName");
				Set<String> informalGroups = new HashSet<>();
				for (String group : species.getArray("informalTaxonGroups")) {
					informalGroups.add(group);
				}
				// A species is printed if it has no groups or only these two. Groups {MVL.24, X}
				// leave X, so that species is skipped.
				informalGroups.remove("MVL.24");
				informalGroups.remove("MVL.233");
				if (informalGroups.isEmpty()) {
					System.out.println(id+"	"+sciname);
				}
			}
		} catch (Exception e) {
			// Any read or parse failure stops the whole loop, but "done" still prints.
			e.printStackTrace();
		}


		System.out.println("done");
	}
}
