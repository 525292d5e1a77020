/*
 * Reads two fixed-column text files of line transect counts and builds a tree of routes, yearly
 * counts, line segments and observations. It then checks and repairs that tree, adds data from
 * remote lookups and writes one JSON document per count. main runs the steps in a fixed order.
 * parseFiles fills the static reitit map, validate checks times and segment meters,
 * fillNamedPlaceIds and changeObserverSynonyms update each count in place, and generateDocuments
 * turns the tree into JSON. The remote lookups for synonyms, observer names, named places and taxa
 * are each cached in a static field after their first call. Corrections and skipped rows are
 * logged through dataNote.
 */
import fi.norlevan.commons.config.ConfigReader;
import fi.norlevan.commons.containers.Card;
import fi.norlevan.commons.containers.DateValue;
import fi.norlevan.commons.containers.Mapping;
import fi.norlevan.commons.containers.rdf.Qname;
import fi.norlevan.commons.db.connectivity.ConnectionDescription;
import fi.norlevan.commons.http.HttpClientService;
import fi.norlevan.commons.json.JSONArray;
import fi.norlevan.commons.json.JSONObject;
import fi.norlevan.commons.taxonomy.Taxon;
import fi.norlevan.commons.utils.DateUtils;
import fi.norlevan.commons.utils.FileUtils;
import fi.norlevan.commons.utils.URIBuilder;
import fi.norlevan.commons.utils.Utils;
import fi.norlevan.commons.xml.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

// Converts line transect counts from the old card files into JSON documents
public class LinjalaskentaToVihko {
	
	/**
	 * One count of a route in one year. equals, hashCode and compareTo all use only vuosi, so a
	 * route's TreeSet holds at most one count per year.
	 */
	private static class Laskenta implements Comparable<Laskenta>, NotesContainer {
		/**
		 * Sorted by metriAlku, so first() is the segment at the start of the line and last() is
		 * the one being extended while cards are read.
		 */
		private final TreeSet<Patka> pätkät = new TreeSet<>();
		private final int vuosi;
		private final DateValue laskentaPvm;
		/**
		 * The old count id string taken from the card. It also goes into the notes as "Vanha
		 * laskentanro".
		 */
		private final String vanhaId;
		
		/**
		 * Not final because changeObserverSynonyms may replace it with a corrected id.
		 */
		private int havainnoija;
		private Integer linjaPituus;
		private Integer pääsarkaLeveys;
		private Boolean psLaskettu;
		private Boolean tsLaskettu;
		private Boolean biottooppiKäytössä;
		private Boolean gps;
		private Boolean ilmakuva;
		private Integer alkuTunti;
		private Integer alkuMinuutti;
		private Integer loppuTunti;
		private Integer loppuMinuutti;
		private Integer lähtöpisteMetreissä;
		private Boolean myötäpäivään;
		private Integer poikkeamia;
		private String lisätietoja;
		/**
		 * Set by fillNamedPlaceIds from the route's named place. It is later put unchanged on
		 * every gathering.
		 */
		private JSONObject geometry;

		
		public Laskenta(int vuosi, DateValue laskentaPvm, int havainnoija, String vanhaId) {
			this.vuosi = vuosi;
			this.laskentaPvm = laskentaPvm;
			this.havainnoija = havainnoija;
			this.vanhaId = vanhaId;
		}
		
		@Override
		public int compareTo(Laskenta o) {
			return Integer.compare(vuosi, o.vuosi);
		}
		
		@Override
		public int hashCode() {
			return Integer.valueOf(vuosi).hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Laskenta other = (Laskenta) obj;
			if (vuosi != other.vuosi) {
				return false;
			}
			return true;
		}
		@Override
		public String toString() {
			return "Laskenta [vanhaId=" + vanhaId + ", vuosi=" + vuosi + ", laskentaPvm=" + laskentaPvm + ", havainnoija="
					+ havainnoija + ", linjaPituus=" + linjaPituus + ", pääsarkaLeveys=" + pääsarkaLeveys + ", psLaskettu=" + psLaskettu
					+ ", tsLaskettu=" + tsLaskettu + ", biottooppiKäytössä=" + biottooppiKäytössä + ", gps=" + gps + ", ilmakuva="
					+ ilmakuva + ", alkuTunti=" + alkuTunti + ", alkuMinuutti=" + alkuMinuutti + ", loppuTunti=" + loppuTunti
					+ ", loppuMinuutti=" + loppuMinuutti + ", lähtöpisteMetreissä=" + lähtöpisteMetreissä + ", myötäpäivään=" + myötäpäivään
					+ ", poikkeamia=" + poikkeamia + ", lisätietoja=" + lisätietoja + "]";
		}
		/**
		 * Sums the observation lists of all segments. stats uses it for per-count and total unit
		 * counts.
		 */
		public int havainnot() {
			int i = 0;
			for (Patka p : pätkät) {
				i += p.havainnot.size();
			}
			return i;
		}
		@Override
		public String getNotes() {
			return lisätietoja;
		}
		@Override
		public void setNotes(String notes) {
			this.lisätietoja = notes;
		}

	}
	
	/**
	 * One stretch of the line, from metriAlku to metriLoppu. Equality and ordering use only
	 * metriAlku, so two segments with the same start collide in the TreeSet.
	 */
	private static class Patka implements Comparable<Patka> {
		private final int metriAlku;
		/**
		 * Null until the next segment starts or an END card closes it. validatePätkäMeters needs
		 * it set on every segment.
		 */
		private Integer metriLoppu;
		private String biotooppi;
		private Integer alkuTunti;
		private Integer alkuMinuutti;
		private final List<Havainto> havainnot = new ArrayList<>();

		public Patka(int metriAlku) {
			this.metriAlku = metriAlku;
		}

		@Override
		public int compareTo(Patka o) {
			return Integer.compare(metriAlku, o.metriAlku);
		}
		
		@Override
		public int hashCode() {
			return Integer.valueOf(metriAlku).hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Patka other = (Patka) obj;
			if (metriAlku != other.metriAlku) {
				return false;
			}
			return true;
		}
		@Override
		public String toString() {
			return "Pätkä [metriAlku=" + metriAlku + ", metriLoppu=" + metriLoppu + ", biotooppi=" + biotooppi + ", alkuTunti="
					+ alkuTunti + ", alkuMinuutti=" + alkuMinuutti + ", havainnot=" + havainnot + "]";
		}
		
	}
	
	private static final File FOLDER = new File("C:/local/git/dokkarit/Linjalaskenta/datat-2018/");
	/**
	 * Read once when the class loads. If the read fails, the RuntimeException surfaces as an
	 * ExceptionInInitializerError before main runs.
	 */
	private static final String TOKEN = readToken();
	private static final String END = "END";
	/**
	 * Meter value that counts as empty on any card after the first segment (see
	 * containsTrashZeros).
	 */
	private static final String TRASH_ZEROS = "0000";
	
	private static String readToken() {
		try {
			return FileUtils.readContents(new File("c:/temp/token.txt"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * The steps must run in this order: documents need named place ids, geometry and corrected
	 * observer ids, and the later steps assume validate has passed. Any exception stops the run
	 * after its stack trace is printed, but "done" is still printed.
	 */
	public static void main(String[] args) {
		try {
			parseFiles();
			System.out.println("Files parsed, validating ... ");
			validate();
			System.out.println("Validated, filling named place ids ... ");
			fillNamedPlaceIds();
			System.out.println("Filled named place ids, changing observer synonyms ... ");
			changeObserverSynonyms();
			System.out.println("Changed observer synonyms, generating documents ... ");
			List<JSONObject> documents = generateDocuments();
			for (JSONObject d : documents) {
				System.out.println(d.toString());
			}
			System.out.println("Generated " + documents.size() + " documents, saving");
			
			save(documents);
		
			stats();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("done");
	}
	
	/**
	 * Existing .json files are deleted first so files from an earlier run do not remain. Other
	 * files in the folder, such as the .txt notes file, are kept.
	 */
	private static void save(List<JSONObject> documents) throws Exception {
		for (File f : new File("c:/temp/linjalaskenta/").listFiles()) {
			if (f.isFile() && f.getName().endsWith(".json")) {
				if (!f.delete()) {
					throw new Exception("Failed to delete " + f.getAbsolutePath());
				}
			}
		}
		for (JSONObject document : documents) {
			String namedplaceId = document.getString("namedPlaceID");
			// The first four characters of the ISO dateBegin are the year. For example, a count
			// dated 1995-06-12 with place id X is written to X_1995.json.
			String year = document.getObject("gatheringEvent").getString("dateBegin").substring(0,4);
			String filename = namedplaceId + "_" + year + ".json";
			FileUtils.writeToFile(new File("c:/temp/linjalaskenta/" + filename), document.toString());
		}
	}

	/**
	 * Replaces each observer id that has an entry in the synonym map. Only one mapping step is
	 * applied, and every change is logged with dataNote.
	 */
	private static void changeObserverSynonyms() throws Exception {
		for (Reitti r : reitit.values()) {
			for (Laskenta l : r.laskennat) {
				Integer correctedId = getSynonyms().get(l.havainnoija);
				if (correctedId != null) {
					dataNote("Changed havainnoija " + l.havainnoija + " -> " + correctedId);
					l.havainnoija = correctedId;
				}
			}
		}
	}

	private static void validate() throws Exception {
		validateTimes();
		validatePätkäMeters();
	}
	
	/**
	 * Every count must have start and end hour and minute. A segment time is optional, but if it
	 * has an hour it must also have a minute. The first failing count is printed and the exception
	 * is rethrown, which aborts main.
	 */
	private static void validateTimes() {
		for (Reitti r : reitit.values()) {
			for (Laskenta l : r.laskennat) {
				try {
					if (l.alkuTunti == null) throw new IllegalStateException("Ei alkutuntia");
					if (l.alkuMinuutti == null) throw new IllegalStateException("Ei alkuminuutteja");
					if (l.loppuTunti == null) throw new IllegalStateException("Ei lopputuntia");
					if (l.loppuMinuutti == null) throw new IllegalStateException("Ei lopputuntia");
					
					validateTimes(l.alkuTunti, l.alkuMinuutti);
					validateTimes(l.loppuTunti, l.loppuMinuutti);
					
					for (Patka p : l.pätkät) {
						if (p.alkuTunti != null) {
							if (p.alkuMinuutti == null) throw new IllegalStateException("Ei alkuminuutteja pätkälle");
							validateTimes(p.alkuTunti, p.alkuMinuutti);
						}
					}
				} catch (Exception e) {
					System.out.println(l);
					e.printStackTrace();
					throw e;
				}
			}
		}
	}
	
	/**
	 * Accepts hours 1 to 21 and minutes 0 to 59. For example, 22:00 or 0:30 throws.
	 */
	private static void validateTimes(int hour, int min) {
		if (hour > 21 || hour < 1) throw new IllegalStateException("Epäkelpo tunti " + hour);
		if (min > 59 || min < 0) throw new IllegalStateException("Epäkelpo minuutti " + min);
	}

	/**
	 * A count whose document fails to build is printed with its segments and left out. The other
	 * counts still produce documents.
	 */
	private static List<JSONObject> generateDocuments() {
		List<JSONObject> documents = new ArrayList<>();
		for (Reitti r : reitit.values()) {
			if (r.id % 50 != 0) continue; // only routes whose id is a multiple of 50
			for (Laskenta l : r.laskennat) {
				try {
					documents.add(generateDocument(r, l));
				} catch (Exception e) {
					debug(l);
					e.printStackTrace();
				}
			}
		}
		return documents;
	}

	/**
	 * The observer id is written with a fixed prefix into editors, editor and creator. The
	 * observer's name, looked up remotely, goes into leg.
	 */
	private static JSONObject generateDocument(Reitti r, Laskenta l) throws Exception {
		JSONObject document = new JSONObject();
		document.setString("namedPlaceID", r.namedPlaceId.toString());
		document.setArray("editors", new JSONArray().appendString("lintuvaara:" + l.havainnoija));
		document.setString("editor", "lintuvaara:" + l.havainnoija);
		document.setString("creator", "lintuvaara:" + l.havainnoija);
		document.setString("publicityRestrictions", "MZ.publicityRestrictionsPublic");
		document.setString("sourceID", "KE.389");
		document.setString("collectionID", "HR.61");
		
		document.setObject("gatheringEvent", new JSONObject()
				.setBoolean("legPublic", true)
				.setArray("leg", new JSONArray().appendString(getObserverName(l.havainnoija)))
				.setString("dateBegin", l.laskentaPvm.toIsoString())
				.setString("timeStart", lajistoreTime(l.alkuTunti, l.alkuMinuutti))
				.setString("timeEnd", lajistoreTime(l.loppuTunti, l.loppuMinuutti))
				.setBoolean("gpsUsed", Boolean.TRUE.equals(l.gps))
				.setString("notes", l.lisätietoja)
				);
		
		document.setString("formID", "MHL.1");
		
		// Each segment becomes one gathering, appended through document.getArray("gatherings"),
		// which is not set anywhere before this. Segments are visited in meter order because
		// pätkät is a TreeSet.
		for (Patka p : l.pätkät) {
			JSONObject gathering = generateGathering(p);
			// The route's geometry object is set on every gathering of the count.
			gathering.setObject("geometry", l.geometry);
			document.getArray("gatherings").appendObject(gathering);
		}
		
		return document;
	}

	/**
	 * Each gathering records the fixed census taxon, the segment's start and end meters and its
	 * habitat. It records its own start time only when the segment has one.
	 */
	private static JSONObject generateGathering(Patka p) throws Exception {
		JSONObject gathering = new JSONObject();
		gathering.getArray("taxonCensus").appendObject(new JSONObject()
				.setString("censusTaxonID", "MX.37580")
				.setString("taxonCensusType", "MY.taxonCensusTypeCounted")
				);
		gathering.setObject("gatheringFact", new JSONObject()
				.setBoolean("lineTransectSegmentCounted", true)
				.setInteger("lineTransectSegmentMetersStart", p.metriAlku)
				.setInteger("lineTransectSegmentMetersEnd", p.metriLoppu)
				);
		gathering.setString("habitatClassification", p.biotooppi);
		if (given(p.alkuTunti)) {
			gathering.setString("timeStart", lajistoreTime(p.alkuTunti, p.alkuMinuutti));
		}
		for (Havainto h : p.havainnot) {
			gathering.getArray("units").appendObject(generateUnit(h));
		}
		return gathering;
	}

	/**
	 * Builds one unit from an observation. Throws if the species code resolves to no taxon, which
	 * makes generateDocuments drop the whole count.
	 */
	private static JSONObject generateUnit(Havainto h) throws Exception {
		JSONObject unit = new JSONObject();
		
		Taxon taxon = getTaxon(h.laji);
		if (taxon == null) throw new IllegalStateException("Unknown taxon " + h.laji);
		
		// unitDocType runs first, so an unknown laatu code fails with
		// UnsupportedOperationException before the count helpers see it.
		String type = unitDocType(h.laatu);
		Integer pairCount = unitDocPairCount(h.laatu);
		Integer individualCount = unitDocIndividualCount(h.laatu);
		
		// individualCount is set only for the codes unitDocIndividualCount knows. pairCount is
		// always set.
		if (individualCount != null) unit.setInteger("individualCount", individualCount);
		unit.setInteger("pairCount", pairCount);
		
		unit.setObject("unitFact", new JSONObject()
				.setString("lineTransectObsType", type)
				.setString("lineTransectRouteFieldType", routeFieldType(h.sarka))
				.setString("autocompleteSelectedTaxonID", taxon.getQname().toString())
				);
		
		unit.setArray("identifications", new JSONArray().appendObject(new JSONObject().setString("taxon", taxon.getScientificName())));
		unit.setString("recordBasis", "MY.recordBasisHumanObservation");
		
		return unit;
	}
	
	/**
	 * Maps laatu codes to observation types. SINGLES lists the codes that stand for one bird and
	 * one pair.
	 */
	private static final Map<String, String>  UNIT_DOC_TYPES = new HashMap<>();
	private static final Set<String> SINGLES;
	static {
		UNIT_DOC_TYPES.put("1",  "MY.lineTransectObsTypeSong");
		UNIT_DOC_TYPES.put("2",  "MY.lineTransectObsTypeOtherSound");
		UNIT_DOC_TYPES.put("3",  "MY.lineTransectObsTypeSeen");
		UNIT_DOC_TYPES.put("4",  "MY.lineTransectObsTypeFlyingOverhead");
		UNIT_DOC_TYPES.put("5",  "MY.lineTransectObsTypeFlockFlyingOverhead");
		UNIT_DOC_TYPES.put("3K", "MY.lineTransectObsTypeSeenMale");
		UNIT_DOC_TYPES.put("3N", "MY.lineTransectObsTypeSeenFemale");
		UNIT_DOC_TYPES.put("3P", "MY.lineTransectObsTypeSeenPair");
		UNIT_DOC_TYPES.put("3X", "MY.lineTransectObsTypeSeenBrood");
		UNIT_DOC_TYPES.put("3Z", "MY.lineTransectObsTypeSeenNest");
		SINGLES = Utils.set("1", "2", "3", "4", "3K", "3N");
	}

	/**
	 * Known codes are looked up first. Otherwise a two-character code of 3 or 5 followed by a
	 * digit 1 to 9 means a flock. For example, "34" gives Flock and "52" gives
	 * FlockFlyingOverhead, while "30" or "3A" throws.
	 */
	private static String unitDocType(String laatu) {
		if (UNIT_DOC_TYPES.containsKey(laatu)) return UNIT_DOC_TYPES.get(laatu);
		if (laatu.length() == 2) {
			if (laatu.startsWith("3") && isPositiveInt(laatu.charAt(1))) return "MY.lineTransectObsTypeFlock";
			if (laatu.startsWith("5") && isPositiveInt(laatu.charAt(1))) return "MY.lineTransectObsTypeFlockFlyingOverhead";
		}
		throw new UnsupportedOperationException("Unknown laatu " + laatu);
	}

	/**
	 * Character.digit returns -1 for a non-digit, so only '1' to '9' return true.
	 */
	private static boolean isPositiveInt(char charAt) {
		try {
			int i = Character.digit(charAt, 10);
			if (i > 0) return true;
			return false;
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * Returns null for flock and other codes, which leaves individualCount out of the unit. For
	 * example, "3P" gives 2 individuals and "5" gives none.
	 */
	private static Integer unitDocIndividualCount(String laatu) {
		if (SINGLES.contains(laatu)) return 1;
		if (laatu.equals("3P")) return 2;
		return null;
	}

	/**
	 * For flock codes the second digit is the pair count. For example, "34" gives 4. "3P", "3X"
	 * and "3Z" are caught by the earlier check, so they give 1.
	 */
	private static Integer unitDocPairCount(String laatu) {
		if (SINGLES.contains(laatu)) return 1;
		if (laatu.equals("3P") || laatu.equals("3X") || laatu.equals("3Z")) return 1;
		if (laatu.equals("5")) return 1;
		if (laatu.length() == 2
		&& (laatu.startsWith("3") || laatu.startsWith("5"))) 
			return Character.getNumericValue(laatu.charAt(1));
		throw new IllegalStateException("Pair count " + laatu);
	}

	/**
	 * "A" maps to the outer field type and "P" to the inner one. Any other value, including blank,
	 * throws.
	 */
	private static String routeFieldType(String sarka) {
		if ("A".equals(sarka)) return "MY.lineTransectRouteFieldTypeOuter";
		if ("P".equals(sarka)) return "MY.lineTransectRouteFieldTypeInner";
		throw new IllegalStateException("Invalid sarka " + sarka);
	}

	/**
	 * Pads hour and minute to two digits. For example, (7, 5) gives "07:05" and (13, 45) gives
	 * "13:45".
	 */
	private static String lajistoreTime(int hour, int min) {
		StringBuilder b = new StringBuilder();
		String hourS = String.valueOf(hour);
		String minS = String.valueOf(min);
		if (hourS.length() == 1) b.append("0");
		b.append(hourS);
		b.append(":");
		if (minS.length() == 1) b.append("0");
		b.append(minS);
		return b.toString();
	}

	/**
	 * Lazily filled cache from observer synonym id to correct id. It is loaded over HTTP at most
	 * once per run.
	 */
	private static Map<Integer, Integer> synonyms = null;
	private static Map<Integer, Integer> getSynonyms() throws Exception {
		if (synonyms == null) {
			synonyms = initSynonyms();
		}
		return synonyms;
	}

	/**
	 * Connection settings come from a properties file. The client is closed even when the request
	 * or parsing fails.
	 */
	private static Map<Integer, Integer> initSynonyms() throws Exception {
		HttpClientService client = null;
		try {
			ConnectionDescription desc = new ConfigReader("C:/temp/linjalaskentaToVihko.properties").connectionDescription();
			client = new HttpClientService(desc.url(), desc.username(), desc.password());
			Document synonyms = client.contentAsDocument(new HttpGet(desc.url() + "observer-synonyms"));
			return initSynonyms(synonyms);
		} finally {
			if (client != null) client.close();
		}
	}

	/**
	 * Each child node of the root gives one id to correct-id pair. A duplicate id keeps the last
	 * value, and a non-numeric value throws NumberFormatException.
	 */
	private static Map<Integer, Integer> initSynonyms(Document doc) {
		Map<Integer, Integer> synonyms = new HashMap<>();
		for (Document.Node n : doc.getRootNode().getChildNodes()) {
			int synonym = Integer.valueOf(n.getNode("id").getContents());
			int correctId = Integer.valueOf(n.getNode("correct-id").getContents());
			synonyms.put(synonym, correctId);
		}
		return synonyms;
	}

	/**
	 * Lazily filled cache from observer id to display name. It is loaded from the ringers resource
	 * at most once per run.
	 */
	private static Map<Integer, String> observerNames = null;
	private static Map<Integer, String> getObserverNames() throws Exception {
		if (observerNames == null) {
			observerNames = initObserverNames();
		}
		return observerNames;
	}
	private static Map<Integer, String> initObserverNames() throws Exception {
		HttpClientService client = null;
		try {
			ConnectionDescription desc = new ConfigReader("C:/temp/linjalaskentaToVihko.properties").connectionDescription();
			client = new HttpClientService(desc.url(), desc.username(), desc.password());
			Document ringers = client.contentAsDocument(new HttpGet(desc.url() + "ringers"));
			return initObserverNames(ringers);
		} finally {
			if (client != null) client.close();
		}
	}

	private static Map<Integer, String> initObserverNames(Document ringers) {
		Map<Integer, String> names = new HashMap<>();
		for (Document.Node n : ringers.getRootNode().getChildNodes()) {
			int id = Integer.valueOf(n.getNode("id").getContents());
			String name = n.getNode("name").getContents();
			names.put(id, name);
		}
		System.out.println(names);
		return names;
	}

	/**
	 * A missing name is logged, and the numeric id is used as the name, so document generation
	 * does not fail.
	 */
	private static String getObserverName(int havainnoija) throws Exception {
		String name = getObserverNames().get(havainnoija);
		if (name == null) {
			dataNote("Havainnoijan " + havainnoija + " nimi puuttuu");
			return "" + havainnoija;
		}
		return name;
	}


	/**
	 * Every parsed route must have named place data, not only the routes later exported, or the
	 * run aborts. Each count of a route gets the route's geometry.
	 */
	private static void fillNamedPlaceIds() throws Exception {
		for (Reitti r : reitit.values()) {
			NamedPlaceInfo namedPlaceInfo = getNamedPlaceInfo(r.id);
			if (namedPlaceInfo == null) throw new IllegalStateException("Ei named place tietoja reitille " + r.id);
			r.namedPlaceId = namedPlaceInfo.id;
			for (Laskenta l : r.laskennat) {
				l.geometry = namedPlaceInfo.geometry;
			}
		}
	}

	private static class NamedPlaceInfo {
		private final Qname id;
		private final JSONObject geometry;
		public NamedPlaceInfo(Qname id, JSONObject geometry) {
			this.id = id;
			this.geometry = geometry;
		}
	}
	/**
	 * Keyed by the old numeric route id found in each named place's alternative ids.
	 */
	private static Map<Integer, NamedPlaceInfo> namedPlaceInfos = null;
	private static NamedPlaceInfo getNamedPlaceInfo(int id) throws Exception {
		Map<Integer, NamedPlaceInfo> namedPlaceIds = getNamedPlaceInfos();
		return namedPlaceIds.get(id);
	}

	private static Map<Integer, NamedPlaceInfo> getNamedPlaceInfos() throws Exception {
		if (namedPlaceInfos == null) {
			namedPlaceInfos = loadNamedPlaceInfos();
		}
		return namedPlaceInfos;
	}

	/**
	 * Only the first alternativeIDs entry is read, and it must parse as an int. A place with an
	 * empty list makes next() throw. Places with the same first id overwrite each other.
	 */
	private static Map<Integer, NamedPlaceInfo> loadNamedPlaceInfos() throws Exception {
		Map<Integer, NamedPlaceInfo> infos = new HashMap<>();
		JSONObject response = getNamedPlaceData();
		for (JSONObject np : response.getArray("results").iterateAsObject()) {
			int vanhaId = Integer.valueOf(np.getArray("alternativeIDs").iterator().next());
			Qname id = new Qname(np.getString("id"));
			JSONObject geometry = np.getObject("geometry");
			infos.put(vanhaId, new NamedPlaceInfo(id, geometry));
		}
		return infos;
	}

	/**
	 * Fetches up to 1000 named places of the collection in one request, using the token read at
	 * startup.
	 */
	private static JSONObject getNamedPlaceData() throws ClientProtocolException, IOException {
		HttpClientService client = null;
		try {
			client = new HttpClientService();
			return client.contentAsJson(new HttpGet("https://apitest.laji.fi/v0/named-places?pageSize=1000&collectionID=HR.61&includePublic=false&access_token=" + TOKEN));
		} finally {
			client.close();
		}
	}
	
	/**
	 * Rewrites old species codes before the taxon search. A later put for a key already added,
	 * such as PS, PT, CE or CS, replaces the earlier value. getTaxon applies one step only, so a
	 * target that is itself a key, like RHASIB, is not mapped again.
	 */
	private static final Map<String, String> TAXON_CODE_CHANGES = new HashMap<>();
	static {
		TAXON_CODE_CHANGES.put("AA", "ALAARV");
		TAXON_CODE_CHANGES.put("AT", "ANTTRI");
		TAXON_CODE_CHANGES.put("AP", "ANTPRA");
		TAXON_CODE_CHANGES.put("TT", "TROTRO");
		TAXON_CODE_CHANGES.put("ER", "ERIRUB");
		TAXON_CODE_CHANGES.put("TM", "TURMER");
		TAXON_CODE_CHANGES.put("TI", "TURILI");
		TAXON_CODE_CHANGES.put("SB", "SYLBOR");
		TAXON_CODE_CHANGES.put("PS", "RHASIB");
		TAXON_CODE_CHANGES.put("PC", "PHYCOL");
		TAXON_CODE_CHANGES.put("PT", "PHYTRO");
		TAXON_CODE_CHANGES.put("RR", "REGREG");
		TAXON_CODE_CHANGES.put("MS", "MUSSTR");
		TAXON_CODE_CHANGES.put("FH", "FICHYP");
		TAXON_CODE_CHANGES.put("PD", "PASDOM");
		TAXON_CODE_CHANGES.put("FC", "FRICOE");
		TAXON_CODE_CHANGES.put("FM", "FRIMON");
		TAXON_CODE_CHANGES.put("CS", "SPISPI");
		TAXON_CODE_CHANGES.put("CE", "ERYERY");
		TAXON_CODE_CHANGES.put("EC", "EMBCIT");
		TAXON_CODE_CHANGES.put("SCHPUS", "EMBPUS");
		TAXON_CODE_CHANGES.put("RHASIB", "PHYSIB");
		TAXON_CODE_CHANGES.put("LOPCRI", "PARCRI");
		TAXON_CODE_CHANGES.put("LYRTET", "TETRIX");
		TAXON_CODE_CHANGES.put("PS", "PHYSIB");
		TAXON_CODE_CHANGES.put("PT", "PHYLUS");
		TAXON_CODE_CHANGES.put("ACAFLA", "CARMEA");
		TAXON_CODE_CHANGES.put("LINCAN", "CARCAN");
		TAXON_CODE_CHANGES.put("MARSTR", "ANASTR");
		TAXON_CODE_CHANGES.put("SCHRUS", "EMBRUS");
		TAXON_CODE_CHANGES.put("CHLCHL", "CARCHL");
		TAXON_CODE_CHANGES.put("CALFAL", "LIMFAL");
		TAXON_CODE_CHANGES.put("EUDMOR", "CHAMOR");
		TAXON_CODE_CHANGES.put("ACAHOR", "CARHOR");
		TAXON_CODE_CHANGES.put("SEIBOR", "PHYBOR");
		TAXON_CODE_CHANGES.put("CE", "CARERY");
		TAXON_CODE_CHANGES.put("PERATE", "PARATE");
		TAXON_CODE_CHANGES.put("IDUCAL", "HIPCAL");
		TAXON_CODE_CHANGES.put("SPACLY", "ANACLY");
		TAXON_CODE_CHANGES.put("MARPEN", "ANAPEN");
		TAXON_CODE_CHANGES.put("CYACAE", "PARCAE");
		TAXON_CODE_CHANGES.put("CURCOM", "SYLCOM");
		TAXON_CODE_CHANGES.put("ERYERY", "CARERY");
		TAXON_CODE_CHANGES.put("SEITRO", "PHYDES");
		TAXON_CODE_CHANGES.put("SPISPI", "CARSPI");
		TAXON_CODE_CHANGES.put("LOXSP.", "LOX SP");
		TAXON_CODE_CHANGES.put("CURNIS", "SYLNIS");
		TAXON_CODE_CHANGES.put("CS", "CARSPI");
		TAXON_CODE_CHANGES.put("CHRRID", "LARRID");
		TAXON_CODE_CHANGES.put("LINFLA", "CARRIS");
		TAXON_CODE_CHANGES.put("PHYTRO", "PHYLUS");
		TAXON_CODE_CHANGES.put("SCHSCH", "EMBSCH");
		TAXON_CODE_CHANGES.put("TETBON", "BONBON");
		TAXON_CODE_CHANGES.put("SPAQUE", "ANAQUE");
		TAXON_CODE_CHANGES.put("CALPUG", "PHIPUG");
		TAXON_CODE_CHANGES.put("POEMON", "PARMON");
		TAXON_CODE_CHANGES.put("POECIN", "PARCIN");
	}
	
	private static final Map<String, Taxon> taxonSearches = new HashMap<>();
	/**
	 * The code is rewritten through TAXON_CODE_CHANGES first. "LOX SP" returns a fixed genus-level
	 * taxon without any request. Other codes hit the search service once and are then served from
	 * taxonSearches.
	 */
	private static Taxon getTaxon(String laji) throws Exception {
		if (TAXON_CODE_CHANGES.containsKey(laji)) {
			laji = TAXON_CODE_CHANGES.get(laji);
		}
		if (laji.equals("LOX SP")) {
			return new Taxon(new Qname("MX.36355"), null).setScientificName("Loxia sp.");
		}
		if (taxonSearches.containsKey(laji)) return taxonSearches.get(laji);
		HttpClientService client = null;
		try {
			client = new HttpClientService();
			URIBuilder uri = new URIBuilder("https://apitest.laji.fi/v0/taxa/search")
					.addParameter("query", laji)
					.addParameter("informalTaxonGroup", "MVL.1")
					.addParameter("matchType", "exact")
					.addParameter("onlySpecies", true)
					.addParameter("onlyFinnish", true)
					.addParameter("access_token", TOKEN);
			JSONArray response = client.contentAsJsonArray(new HttpGet(uri.getURI()));
			Taxon taxon = toTaxon(response);
			// Unresolved codes are cached as null too, so a failing code is searched only once.
			// generateUnit rejects it again each time it appears.
			taxonSearches.put(laji, taxon);
			System.out.println("Resolved " + laji + " -> " + (taxon == null ? null : taxon.getQname()));
			return taxon; 
		} finally {
			client.close();
		}
	}
	/**
	 * Only an exact single hit counts. Zero or several matches return null.
	 */
	private static Taxon toTaxon(JSONArray response) {
		if (response.size() != 1) return null;
		JSONObject data = response.iterateAsObject().get(0);
		Qname id = new Qname(data.getString("id"));
		String scientificName = data.getString("scientificName");
		return new Taxon(id, null).setScientificName(scientificName);
	}

	/**
	 * One route, keyed by its old numeric id in reitit. Its counts are sorted by year.
	 */
	private static class Reitti {
		private final int id;
		private Qname namedPlaceId;
		private final Set<Laskenta> laskennat = new TreeSet<>();
		public Reitti(int id) {
			this.id = id;
		}
		/**
		 * Linear scan by year. Returns null when the route has no count for that year.
		 */
		public Laskenta getLaskenta(int vuosi) {
			for (Laskenta l : laskennat) {
				if (l.vuosi == vuosi) return l;
			}
			return null;
		}
	}
	
	/**
	 * TreeMap keeps routes sorted by id, so validation, generation and stats visit them in id
	 * order.
	 */
	private static final Map<Integer, Reitti> reitit = new TreeMap<>();
	/**
	 * The timestamp is taken once at class load, so each run appends its notes to a file of its
	 * own.
	 */
	private static final File DATANOTE_FILE = new File("c:/temp/linjalaskenta/!datanotes_"+DateUtils.getFilenameDatetime()+" .txt");
	
	/**
	 * One observed species entry on a segment. Its notes collect the free-text remarks and any
	 * observation-level biotope.
	 */
	private static class Havainto implements NotesContainer {
		private final String laji;
		private final String laatu;
		private final String sarka;
		private String lisätietoja;

		public Havainto(String laji, String laatu, String sarka) {
			this.laji = laji;
			this.laatu = laatu;
			this.sarka = sarka;
		}

		@Override
		public String toString() {
			return "Havainto [laji=" + laji + ", laatu=" + laatu + ", sarka=" + sarka + ", lisätietoja=" + lisätietoja + "]";
		}

		@Override
		public String getNotes() {
			return lisätietoja;
		}

		@Override
		public void setNotes(String notes) {
			this.lisätietoja = notes;
		}
		
		
	}
	
	/**
	 * Needs at least one segment per count and an end meter on every segment, or the unboxing or
	 * first() call throws. The first segment must start at 0, and each segment must end after it
	 * starts and begin where the previous one ended. For example, segments 0 to 200 and 250 to 400
	 * throw.
	 */
	private static void validatePätkäMeters() throws Exception {
		for (Reitti r : reitit.values()) {
			for (Laskenta l : r.laskennat) {
				try {
					if (l.pätkät.first().metriAlku != 0) throw new IllegalStateException("Pätkän alku " + l.pätkät.first().metriAlku);
					// A line length that differs from the last segment's end is not treated as an
					// error. The end meter replaces it and a data note is written.
					if (l.linjaPituus.intValue() != l.pätkät.last().metriLoppu.intValue()) {
						dataNote("Vaihdettu laskennan " + l.vanhaId + " reitin pituus joka oli " + l.linjaPituus + " viimeisen pätkän metreiksi " + l.pätkät.last().metriLoppu);
						l.linjaPituus = l.pätkät.last().metriLoppu;
					}
					Patka prev = null;
					for (Patka p : l.pätkät) {
						if (p.metriAlku >= p.metriLoppu) throw new IllegalStateException("Metrialku " + p.metriAlku + " ja loppu " + p.metriLoppu);
						if (prev != null) {
							if (prev.metriLoppu != p.metriAlku) throw new IllegalStateException("Nyt metrialku " + p.metriAlku +" ja edellinen loppu " + prev.metriLoppu);
						}
						prev = p;
					}
				} catch (Exception e) {
					System.out.println(l);
					e.printStackTrace();
					throw e;
				}
			}
		}
	}

	/**
	 * Each message is printed and appended to the notes file, so a write failure aborts the
	 * calling step.
	 */
	private static void dataNote(String message) throws IOException {
		System.out.println(message+"\n");
		FileUtils.writeToFile(DATANOTE_FILE, message + "\n", true);
	}

	/**
	 * Prints one line per route with each count's date, segment count and observation count, then
	 * the total number of observations.
	 */
	private static void stats() {
		int unitCount = 0;
		for (Reitti r : reitit.values()) {
			System.out.print(r.id + "\t");
			for (Laskenta l : r.laskennat) {
				System.out.print(l.laskentaPvm + " (" + l.pätkät.size() + " " + l.havainnot() + ")" + "\t\t");
				unitCount += l.havainnot();
			}
			System.out.println();
		}
		System.out.println("Unit count " + unitCount);
	}

	/**
	 * Counts must be parsed first, because segment parsing looks up the route and yearly count
	 * created from the counts file and throws if either is missing.
	 */
	private static void parseFiles() throws Exception {
		parseLaskennat();
		parsePätkätHavainnot();
	}

	/**
	 * Lines starting with "#" are logged and skipped. A line that fails to parse is printed and
	 * aborts the whole parse.
	 */
	private static void parseLaskennat() throws FileNotFoundException, IOException, Exception {
		for (String line : FileUtils.readLines(new File(FOLDER, "Linja1.txt"))) {
			if (line.startsWith("#")) {
				dataNote("Ohitettu rivi " + line);
				continue;
			}
			try {
				parseLaskenta(line);
			} catch (Exception e) {
				System.out.println(line);
				throw e;
			}
		}
	}

	/**
	 * Cards from the same count follow one another. The current count is looked up again only when
	 * the old count id read from card.v(1, 5) changes. Cards whose id is outside 6000 to 30000 are
	 * skipped, but an id in range with a route number outside 5 to 610 throws.
	 */
	private static void parsePätkätHavainnot() throws Exception {
		List<Mapping.Pair<Card>> cards = cardAndNextCard();
		int prevId = -1;
		Laskenta currentLaskenta = null;
		for (Mapping.Pair<Card> cardAndNext : cards) {
			try {
				Card card = cardAndNext.getValue1();
				Card next = cardAndNext.getValue2();
				int i = i(card.v(1, 5));
				if (i < 6000 || i > 30000) continue;
				int id = i(card.v(3, 3));
				if (id < 5 || id > 610) throw new IllegalStateException("Ei vakiolinja " + id);
				if (i != prevId) {
					Reitti reitti = reitit.get(id);
					if (reitti == null) {
						throw new IllegalStateException("Ei reittiä " + id);
					}
					int vuosi = year(card.v(1, 2));
					Laskenta laskenta = reitti.getLaskenta(vuosi);
					if (laskenta == null) {
						throw new IllegalStateException("Ei laskentaa vuodelle"  + vuosi + " reitillä " + id);
					}
					prevId = i;
					currentLaskenta = laskenta;
				}
				// The following card is passed along so that a meter row directly before an END
				// row does not open a new segment.
				parsePätkätHavainnot(currentLaskenta, card, next);
			} catch (Exception e) {
				System.out.println(cardAndNext.getValue1());
				throw e;
			}
		}
	}

	private static void debug(Laskenta laskenta) {
		if (laskenta != null) {
			System.out.println(laskenta);
			for (Patka p : laskenta.pätkät) {
				System.out.println(p);
			}
		}
	}

	/**
	 * Pairs each card with the card after it, so the parser can look one card ahead. The last card
	 * is paired with null, and endRow treats null as an END row.
	 */
	private static List<Mapping.Pair<Card>> cardAndNextCard() throws FileNotFoundException, IOException {
		List<Mapping.Pair<Card>> lines = new ArrayList<>();
		Card prevCard = null;
		for (String line : FileUtils.readLines(new File(FOLDER, "Linj_3C_ansi.txt"), "Cp1252")) {
			try {
				Card card = new Card(line);
				if (prevCard != null) lines.add(new Mapping.Pair<Card>(prevCard, card));
				prevCard = card;
			} catch (Exception e) {
				System.out.println(line);
				throw e;
			}
		}
		lines.add(new Mapping.Pair<Card>(prevCard, null));
		return lines;
	}

	/**
	 * Handles one card. An END row closes the last segment at its meter value, or at the line
	 * length when it has none. Any other row may open a new segment and then adds its observation,
	 * if any, to the last segment.
	 */
	private static void parsePätkätHavainnot(Laskenta laskenta, Card card, Card next) throws Exception {
		String metriString = card.v(14, 4).trim();
		// "0000" is dropped only after the first segment exists. On the first card it parses to 0,
		// which is the start validatePätkäMeters requires.
		if (containsTrashZeros(laskenta, metriString)) metriString = null;
		Integer metrit = i(metriString);
		if (endRow(card)) {
			if (!laskenta.pätkät.isEmpty()) {
				if (metrit != null) {
					laskenta.pätkät.last().metriLoppu = metrit;
				} else {
					laskenta.pätkät.last().metriLoppu = laskenta.linjaPituus;
				}
			}
			return;
		}
		String biotooppi = card.v(9, 5).trim().toUpperCase();
		String lisätiedot = card.v(32, 40);
		Integer alkuTunti = null;
		Integer alkuMinuutti = null;
		// A remark starting with "KLO" carries the segment start time. For example, "KLO 7.45
		// SATAA" gives hour 7, and removeKlo leaves " SATAA" as the remark.
		if (lisätiedot.startsWith("KLO")) {
			alkuTunti = hour(lisätiedot);
			alkuMinuutti = minute(lisätiedot);
			lisätiedot = removeKlo(lisätiedot);
		}
		
		// A new segment needs a meter value plus one of: a biotope, a time, or no segment yet. The
		// next card must also not be an END row. Meter values on other rows are ignored.
		if (metrit != null 
		&& (given(biotooppi) || given(alkuTunti) ||	laskenta.pätkät.isEmpty()) 
		&& !endRow(next)
		) {
			// The new start meter also becomes the end of the previous segment, which keeps
			// segments contiguous.
			if (!laskenta.pätkät.isEmpty()) {
				laskenta.pätkät.last().metriLoppu = metrit;
			}
			Patka pätkä = new Patka(metrit);
			if (laskenta.pätkät.contains(pätkä)) {
				throw new IllegalStateException("Laskennalla on jo metrit " + metrit);
			}
			// A blank biotope is inherited from the previous segment. The first segment keeps
			// null.
			if (given(biotooppi)) {
				pätkä.biotooppi = biotooppi;
			} else if (!laskenta.pätkät.isEmpty()) {
				pätkä.biotooppi = laskenta.pätkät.last().biotooppi;
			}
			pätkä.alkuTunti = alkuTunti;
			pätkä.alkuMinuutti = alkuMinuutti;
			laskenta.pätkät.add(pätkä);
		}
		
		// Throws NoSuchElementException if the count has no segment yet, so a count's first card
		// must open one.
		Patka pätkä = laskenta.pätkät.last();
		String laji = card.v(18, 6).trim();
		if (given(laji)) {
			String laatu = card.v(24, 2).trim();
			String sarka = card.v(26).trim();
			String havaintoBiotooppi = card.v(27,5).trim().toUpperCase();
			// An observation with type 4 on the inner field is moved to the outer field, and the
			// change is logged.
			if ("4".equals(laatu) && "P".equals(sarka)) {
				sarka = "A";
				dataNote("Muutettu laskennan + " + laskenta.vanhaId+ " havainnon " + pätkä.metriAlku + " " + laji + " koodin 4 takia sarka P->A");
			}
			Havainto h = new Havainto(laji, laatu, sarka);
			h.lisätietoja = lisätiedot;
			addToNotesIfGiven(havaintoBiotooppi, "Biotooppi", h);
			
			pätkä.havainnot.add(h);
		}

	}

	private static boolean endRow(Card card) {
		if (card == null) return true;
		return card.v(9, 3).equals(END);
	}

	/**
	 * True only for "0000" on a card after the first segment. Blank or null meters return false.
	 */
	private static boolean containsTrashZeros(Laskenta laskenta, String metriString) {
		if (!given(metriString)) return false;
		if (laskenta.pätkät.isEmpty()) return false;
		if (TRASH_ZEROS.equals(metriString)) return true;
		return false;
	}

	/**
	 * Drops everything up to the first dot and the digits right after it, which removes the
	 * minutes that follow "KLO". Text without a dot is returned unchanged, and only digits after
	 * the dot give "".
	 */
	private static String removeKlo(String lisätiedot) {
		if (!lisätiedot.contains(".")) return lisätiedot;
		lisätiedot = lisätiedot.substring(lisätiedot.indexOf('.')+1, lisätiedot.length());
		while(true) {
			if (Character.isDigit(lisätiedot.charAt(0))) {
				lisätiedot = lisätiedot.substring(1);
				if (lisätiedot.isEmpty()) return "";
			} else {
				return lisätiedot;
			}
		}
	}

	/**
	 * Spaces and "KLO" are removed before splitting on the dot. For example, "KLO 7.45" becomes
	 * "7.45" and gives hour 7. Without a dot it returns null.
	 */
	private static Integer hour(String s) {
		s = s.replace(" ", "").replace("KLO", "");
		if (!s.contains(".")) return null;
		String[] parts = s.split(Pattern.quote("."));
		return i(parts[0]);
	}

	/**
	 * The minute comes from card.v(1, 2) of the text after the dot, so trailing remark text after
	 * the minutes is ignored.
	 */
	private static Integer minute(String s) {
		s = s.replace(" ", "").replace("KLO", "");
		if (!s.contains(".")) return null;
		String[] parts = s.split(Pattern.quote("."));
		return i(new Card(parts[1]).v(1, 2));
	}

	/**
	 * Builds a route entry when needed and adds one yearly count with its header fields. Cards
	 * outside the 6000 to 30000 id range are skipped.
	 */
	private static void parseLaskenta(String line) {
		Card card = new Card(line);
		int i = i(card.v(1, 5));
		if (i < 6000 || i > 30000) return;
		int id = i(card.v(3, 3));
		if (id < 5 || id > 610) throw new IllegalStateException("Ei vakiolinja " + id);
		if (!reitit.containsKey(id)) {
			reitit.put(id, new Reitti(id));
		}
		Reitti reitti = reitit.get(id);
		int vuosi = year(card.v(1, 2));
		DateValue laskentaPvm = date(card.v(50, 7));
		// The year from the id and the year of the count date must match. Otherwise parsing stops.
		if (vuosi != laskentaPvm.getYearAsInt()) {
			throw new IllegalStateException("Reitille " + reitti.id +" vuosi ja laskentapvm eivät täsmää: " + vuosi + " <-> " + laskentaPvm);
		}
		int havainnoija = i(card.v(76, 4));
		Laskenta laskenta = new Laskenta(vuosi, laskentaPvm, havainnoija, card.v(1, 5));
		// Counts compare by year only, so a second card for the same route and year is rejected
		// here instead of being lost silently by the TreeSet.
		if (reitti.laskennat.contains(laskenta)) {
			throw new IllegalStateException("Reitillä " + reitti.id + " on jo laskenta vuodelle " + vuosi);
		}
		laskenta.linjaPituus = i(card.v(41, 6));
		laskenta.pääsarkaLeveys = i(card.v(47, 3));
		laskenta.psLaskettu = b(card.v(57));
		// A "2" in this column copies the main field flag.
		laskenta.tsLaskettu = "2".equals(card.v(58)) ? laskenta.psLaskettu : b(card.v(58));
		laskenta.biottooppiKäytössä = b(card.v(59));
		laskenta.gps = b(card.v(60));
		laskenta.ilmakuva = b(card.v(61));
		
		laskenta.alkuTunti = i(card.v(62, 2));
		laskenta.alkuMinuutti = i(card.v(64, 2));
		laskenta.loppuTunti = i(card.v(66, 2));
		laskenta.loppuMinuutti = i(card.v(68, 2));
		laskenta.lähtöpisteMetreissä = i(card.v(70, 4));
		// Stored inverted, so "0" or blank gives true.
		laskenta.myötäpäivään = !b(card.v(74));
		laskenta.poikkeamia = i(card.v(75));
		laskenta.lisätietoja = card.v(129, 48).trim();
		
		// These values are not mapped to document fields. They are kept as readable notes. Boolean
		// false still produces an entry ("Ei") because given(Object) only checks for blank text.
		addToNotesIfGiven(laskenta.vanhaId, "Vanha laskentanro", laskenta);
		addToNotesIfGiven(laskenta.biottooppiKäytössä, "Biotoopit ilmoitettu", laskenta);
		addToNotesIfGiven(laskenta.ilmakuva, "Ilmakuva käytössä", laskenta);
		addToNotesIfGiven(laskenta.lähtöpisteMetreissä, "Lähtöpiste metreissä", laskenta);
		addToNotesIfGiven(laskenta.myötäpäivään, "Laskettu myötäpäivään", laskenta);
		addToNotesIfGiven(laskenta.poikkeamia, "Poikkeamia reitistä", laskenta);
		
		reitti.laskennat.add(laskenta);
	}

	/**
	 * Appends "name: value" to existing notes, separated by "; ". For example, notes "sade" plus a
	 * true ilmakuva gives "sade; Ilmakuva käytössä: Kyllä".
	 */
	private static void addToNotesIfGiven(Object value, String fieldname, NotesContainer notesContainer) {
		if (!given(value)) return;
		String notes = notesContainer.getNotes();
		if (given(notes)) {
			notes = notes + "; ";
		} else {
			notes = "";
		}
		notes = notes + fieldname + ": " + toValue(value);
		notesContainer.setNotes(notes);
	}

	/**
	 * Booleans are written as Kyllä or Ei. Any other value uses its toString.
	 */
	private static String toValue(Object value) {
		if (value instanceof Boolean) {
			if (Boolean.TRUE.equals(value)) return "Kyllä";
			return "Ei";
		}
		return value.toString();
	}

	/**
	 * Chosen when the static type is Object. A value counts as given if it is non-null and its
	 * text is not blank.
	 */
	private static boolean given(Object o) {
		if (o == null) return false;
		if (o.toString().trim().length() <= 0) return false;
		return true;
	}

	/**
	 * Blank gives false, "1" gives true and "0" gives false. Any other text gives null.
	 */
	private static Boolean b(String s) {
		if (!given(s)) return false;
		if (s.equals("1")) return true;
		if (s.equals("0")) return false;
		return null;
	}

	private static DateValue date(String v) {
		Card c = new Card(v);
		return new DateValue(c.v(1, 2), c.v(3, 1), c.v(4, 4));
	}

	/**
	 * Two-digit years above 18 fall in the 1900s and the rest in the 2000s. For example, "95"
	 * gives 1995, "07" gives 2007 and "18" gives 2018.
	 */
	private static int year(String year) {
		int i = i(year);
		if (i > 18) return 1900 + i;
		return 2000 + i;
	}

	/**
	 * Blank or null gives null. Leading zeros are stripped, keeping at least one digit, so "0000"
	 * gives 0 and "0250" gives 250. Non-numeric text throws NumberFormatException.
	 */
	private static Integer i(String s) {
		if (!given(s)) return null;
		s = s.trim();
		while (s.startsWith("0") && s.length() > 1) {
			s = s.substring(1, s.length());
		}
		return Integer.valueOf(s);
	}

	private static boolean given(String s) {
		if (s == null) return false;
		return !s.trim().isEmpty();
	}

	/**
	 * The Integer overload only tests for null, so 0 counts as given.
	 */
	private static boolean given(Integer alkuTunti) {
		if (alkuTunti != null) return true;
		return false;
	}
	
	/**
	 * Lets addToNotesIfGiven append to the notes of both counts and observations.
	 */
	private interface NotesContainer {

		String getNotes();

		void setNotes(String notes);
		
	}

}
