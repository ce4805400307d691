// Stand-in for the maker's indicator parser: reads the indicators a project node declares in its
// "indicators" property, a JSON object of definitions by name.
package fr.belmerix.gind.indicators.parser;

import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.indicators.IndicatorManager;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import org.json.JSONObject;

public class IndicatorsAnalyzer {

	public IndicatorManager parse(GJaxbNode project) throws Exception {
		IndicatorManager manager = new IndicatorManager();
		String value = GenericModelHelper.findProperty("indicators", project.getProperty()).getValue();
		if (value == null || value.isBlank()) {
			return manager;
		}
		JSONObject defs = new JSONObject(value);
		for (String name : defs.keySet()) {
			manager.getIndicators().put(name, new Indicator(name, defs.getJSONObject(name)));
		}
		return manager;
	}
}
