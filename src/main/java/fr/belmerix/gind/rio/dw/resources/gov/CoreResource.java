/*
 * Builds one governance core client from the configuration at construction and hands out that same
 * instance on every get; if client creation fails, the constructor fails.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.server.GovServer;
import fr.belmerix.gind.launcher.Configuration;

/**
 * Access to the governance core service.
 */
public class CoreResource {

	private CoreGov coreClient = null;

	public CoreResource(Configuration conf) throws Exception {
		this.coreClient = GovServer.createClient(conf);
	}

	public CoreGov getCoreClient() {
		return coreClient;
	}
}
