// Stand-in for the maker's governance meta-models service interface (effective domains of the
// knowledge spaces).
package fr.belmerix.gind.gov.meta_models_gov;

public interface MetaModelsGov {

	GJaxbPublishSyncEffectiveDomainResponse publishSyncEffectiveDomain(GJaxbPublishSyncEffectiveDomain parameters) throws Exception;

	GJaxbExtractSyncEffectiveDomainResponse extractSyncEffectiveDomain(GJaxbExtractSyncEffectiveDomain parameters) throws Exception;
}
