// Stand-in for the maker's governance id helper.
package fr.belmerix.gind.gov.core.util;

public class CoreGovDriverConnectorUtil {

	/** The id without its collaboration and knowledge space suffix ("_c__..._k__..."). */
	public static String cleanId(String id) {
		if (id != null && id.indexOf("_c__") > 0) {
			return id.substring(0, id.indexOf("_c__"));
		}
		return id;
	}
}
