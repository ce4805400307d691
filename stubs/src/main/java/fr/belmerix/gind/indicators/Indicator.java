// Stand-in for the maker's project indicator: a name and its definition.
package fr.belmerix.gind.indicators;

import org.json.JSONObject;

public class Indicator {

	private String name = null;
	private JSONObject definition = null;

	public Indicator(String name, JSONObject definition) {
		this.name = name;
		this.definition = definition;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject(definition.toString());
		json.put("name", name);
		return json;
	}
}
