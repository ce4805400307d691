// Stand-in for the maker's governance models service interface.
package fr.belmerix.gind.gov.models_gov;

public interface ModelsGov {

	GJaxbSynchronizeResponse synchronize(GJaxbSynchronizeRequest parameters) throws Exception;
}
