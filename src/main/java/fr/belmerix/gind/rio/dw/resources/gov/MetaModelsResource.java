package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbExtractSyncEffectiveDomain;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbExtractSyncEffectiveDomainResponse;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbPublishSyncEffectiveDomain;

/**
 * Effective domains of the knowledge spaces, kept by the governance meta-models service.
 */
public class MetaModelsResource {

	public void publishSyncEffectiveDomain(DWUser user, GJaxbPublishSyncEffectiveDomain request) throws Exception {
		throw new UnsupportedOperationException("governance: issue 'Start'");
	}

	public GJaxbExtractSyncEffectiveDomainResponse extractSyncEffectiveDomain(DWUser user, GJaxbExtractSyncEffectiveDomain request) throws Exception {
		throw new UnsupportedOperationException("governance: issue 'Start'");
	}
}
