// Stand-in for the maker's distance-time matrix caches, one per collaboration and knowledge space.
package fr.belmerix.gind.commons.gis;

import fr.belmerix.gind.distancetimeMatrix.data.GJaxbDistanceTimeMatrix;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cache of a user is the one of the user node's current collaboration and knowledge space. */
public class GlobalDistanceTimeMatrices {

	private static final Map<List<String>, DistanceTimeMatrix> CACHES = new ConcurrentHashMap<>();

	private static List<String> key(GJaxbNode user) {
		return key(GenericModelHelper.findProperty("currentCollaborationName", user.getProperty()).getValue(), GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getProperty()).getValue());
	}

	private static List<String> key(String collaborationName, String knowledgeSpaceName) {
		return Arrays.asList(collaborationName, knowledgeSpaceName);
	}

	/** An empty cache for the user's current collaboration and knowledge space. */
	public static void create(GJaxbNode user) throws Exception {
		List<String> key = key(user);
		GJaxbDistanceTimeMatrix matrix = new GJaxbDistanceTimeMatrix();
		matrix.setCollaborationName(key.get(0));
		matrix.setKnowledgeSpaceName(key.get(1));
		CACHES.put(key, new DistanceTimeMatrix(matrix));
	}

	public static void set(GJaxbNode user, GJaxbDistanceTimeMatrix matrix) throws Exception {
		CACHES.put(key(user), new DistanceTimeMatrix(matrix));
	}

	/** The cache of that collaboration and knowledge space, or null. */
	public static DistanceTimeMatrix get(String collaborationName, String knowledgeSpaceName) {
		return CACHES.get(key(collaborationName, knowledgeSpaceName));
	}
}
