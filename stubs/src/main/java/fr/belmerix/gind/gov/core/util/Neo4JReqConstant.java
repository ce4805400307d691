// Stand-in for the maker's Cypher label helper.
package fr.belmerix.gind.gov.core.util;

public class Neo4JReqConstant {

	public static final String SYSTEM_NAMESPACE = "http://fr.belmerix.gind/system";

	/** The label of a system concept, e.g. `{http://fr.belmerix.gind/system}Project`. */
	public static String system(String concept) {
		return "`{" + SYSTEM_NAMESPACE + "}" + concept + "`";
	}
}
