/*
 * Publishes and extracts the effective domains of knowledge spaces through a governance
 * meta-models client built once from the configuration. Each method hands its request to the
 * client unchanged and returns the client's answer as it is.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbExtractSyncEffectiveDomain;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbExtractSyncEffectiveDomainResponse;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbPublishSyncEffectiveDomain;
import fr.belmerix.gind.gov.meta_models_gov.MetaModelsGov;
import fr.belmerix.gind.gov.server.GovServer;
import fr.belmerix.gind.launcher.Configuration;

/**
 * Effective domains of the knowledge spaces, kept by the governance meta-models service.
 */
public class MetaModelsResource {

	private MetaModelsGov metaModelsClient = null;

	public MetaModelsResource(Configuration conf) throws Exception {
		this.metaModelsClient = GovServer.createClient(conf);
	}

	/**
	 * The user is not read; which space is affected rests on the request alone, and client
	 * exceptions propagate to the caller.
	 */
	public void publishSyncEffectiveDomain(DWUser user, GJaxbPublishSyncEffectiveDomain request) throws Exception {
		metaModelsClient.publishSyncEffectiveDomain(request);
	}

	public GJaxbExtractSyncEffectiveDomainResponse extractSyncEffectiveDomain(DWUser user, GJaxbExtractSyncEffectiveDomain request) throws Exception {
		return metaModelsClient.extractSyncEffectiveDomain(request);
	}
}
