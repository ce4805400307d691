// Stand-in for the maker's distance-time matrix cache of a project.
package fr.belmerix.gind.commons.gis;

import fr.belmerix.gind.distancetimeMatrix.data.GJaxbDistanceTimeMatrix;

public class DistanceTimeMatrix {

	private GJaxbDistanceTimeMatrix cachedMatrix = null;

	public DistanceTimeMatrix(GJaxbDistanceTimeMatrix cachedMatrix) {
		this.cachedMatrix = cachedMatrix;
	}

	public GJaxbDistanceTimeMatrix getCachedMatrix() {
		return cachedMatrix;
	}
}
