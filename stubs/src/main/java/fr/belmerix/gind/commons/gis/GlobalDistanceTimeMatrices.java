// Stand-in for the maker's distance-time matrix caches, one per collaboration and knowledge space.
package fr.belmerix.gind.commons.gis;

import fr.belmerix.gind.distancetimeMatrix.data.GJaxbDistanceTimeMatrix;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

public class GlobalDistanceTimeMatrices {

	public static void create(GJaxbNode user) throws Exception {
		throw new UnsupportedOperationException("distance-time matrices: issue 'Projects'");
	}

	public static void set(GJaxbNode user, GJaxbDistanceTimeMatrix matrix) throws Exception {
		throw new UnsupportedOperationException("distance-time matrices: issue 'Use cases, project export and import'");
	}

	public static DistanceTimeMatrix get(String collaborationName, String knowledgeSpaceName) {
		throw new UnsupportedOperationException("distance-time matrices: issue 'Use cases, project export and import'");
	}
}
