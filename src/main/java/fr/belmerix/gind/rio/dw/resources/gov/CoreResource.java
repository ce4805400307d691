package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.gov.core_gov.CoreGov;

/**
 * Access to the governance core service.
 */
public class CoreResource {

	private CoreGov coreClient = null;

	public CoreGov getCoreClient() {
		return coreClient;
	}
}
