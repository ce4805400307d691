// Stand-in for the maker's indicator set of a project.
package fr.belmerix.gind.indicators;

import java.util.LinkedHashMap;
import java.util.Map;

public class IndicatorManager {

	private Map<String, Indicator> indicators = new LinkedHashMap<>();

	public Map<String, Indicator> getIndicators() {
		return indicators;
	}
}
