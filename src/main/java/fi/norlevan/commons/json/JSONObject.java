package fi.norlevan.commons.json;

// A JSON object on org.json: setters chain, and a missing object or array is made on first get
public class JSONObject {

	final org.json.JSONObject json;

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	public JSONObject(String json) {
		this(new org.json.JSONObject(json));
	}

	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	public String getString(String key) {
		// A missing key or a JSON null gives null; any other value comes back as its text.
		return json.optString(key, null);
	}

	public JSONObject getObject(String key) {
		// Replaces a value of any other type under the key with an empty object.
		if (!(json.opt(key) instanceof org.json.JSONObject)) {
			json.put(key, new org.json.JSONObject());
		}
		// The wrapper shares the stored object, so writes through it land in this object.
		return new JSONObject(json.getJSONObject(key));
	}

	public JSONArray getArray(String key) {
		if (!(json.opt(key) instanceof org.json.JSONArray)) {
			json.put(key, new org.json.JSONArray());
		}
		return new JSONArray(json.getJSONArray(key));
	}

	public JSONObject setString(String key, String value) {
		json.put(key, value);
		return this;
	}

	public JSONObject setBoolean(String key, boolean value) {
		json.put(key, value);
		return this;
	}

	public JSONObject setInteger(String key, Integer value) {
		json.put(key, value);
		return this;
	}

	public JSONObject setObject(String key, JSONObject value) {
		// A null value removes the key, as org.json's put does with null; setString and setInteger
		// behave the same.
		json.put(key, value == null ? null : value.json);
		return this;
	}

	public JSONObject setArray(String key, JSONArray value) {
		json.put(key, value == null ? null : value.json);
		return this;
	}

	@Override
	public String toString() {
		return json.toString();
	}

}
