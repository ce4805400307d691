// Stand-in for the maker's indicator parser: reads the indicators a project node declares in its
// "indicators" property, a JSON object of definitions by name or an array of objects with a name.
package fr.belmerix.gind.indicators.parser;

import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.indicators.IndicatorManager;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndicatorsAnalyzer {

	public IndicatorManager parse(GJaxbNode project) throws Exception {
		IndicatorManager manager = new IndicatorManager();
		String value = GenericModelHelper.findProperty("indicators", project.getProperty()).getValue();
		if (value == null || value.isBlank()) {
			return manager;
		}
		if (value.trim().startsWith("[")) {
			JSONArray array = new JSONArray(value);
			for (int i = 0; i < array.length(); i++) {
				JSONObject def = array.getJSONObject(i);
				manager.getIndicators().put(def.getString("name"), new Indicator(def.getString("name"), def));
			}
		} else {
			JSONObject defs = new JSONObject(value);
			for (String name : defs.keySet()) {
				manager.getIndicators().put(name, new Indicator(name, defs.getJSONObject(name)));
			}
		}
		return manager;
	}
}
