// Stand-in for the maker's indicator range strategy plug-ins: the strategies by name.
package fr.belmerix.gind.indicators.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class IndicatorsRangeStrategyPluginManager {

	private Map<String, String> rangeStrategies = new LinkedHashMap<>();

	public IndicatorsRangeStrategyPluginManager() {
		rangeStrategies.put("uniform", "values drawn uniformly between the bounds of each range");
	}

	public Map<String, String> getRangeStrategies() {
		return rangeStrategies;
	}
}
