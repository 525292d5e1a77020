package fi.norlevan.commons.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// A JSON array on org.json; iterating it gives its values as text
public class JSONArray implements Iterable<String> {

	final org.json.JSONArray json;

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	public JSONArray(String json) {
		this(new org.json.JSONArray(json));
	}

	JSONArray(org.json.JSONArray json) {
		this.json = json;
	}

	public JSONArray appendString(String value) {
		json.put(value);
		return this;
	}

	public JSONArray appendObject(JSONObject value) {
		// The wrapped object is shared, not copied, so later changes to value show in this array.
		json.put(value.json);
		return this;
	}

	public List<JSONObject> iterateAsObject() {
		List<JSONObject> objects = new ArrayList<>();
		for (int i = 0; i < json.length(); i++) {
			// An element that isn't an object throws JSONException.
			objects.add(new JSONObject(json.getJSONObject(i)));
		}
		return objects;
	}

	public int size() {
		return json.length();
	}

	@Override
	public Iterator<String> iterator() {
		// Values are copied into a list, so removing through the iterator leaves the array
		// unchanged.
		List<String> values = new ArrayList<>();
		for (Object value : json) {
			values.add(value.toString());
		}
		return values.iterator();
	}

}
