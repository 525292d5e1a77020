package fi.norlevan.commons.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Utils {

	public static Set<String> set(String... values) {
		// Duplicates collapse and order is lost; no arguments give an empty set.
		return new HashSet<>(Arrays.asList(values));
	}

}
