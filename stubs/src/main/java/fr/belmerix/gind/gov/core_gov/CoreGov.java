// Stand-in for the maker's governance core service interface.
package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

import java.util.Map;

public interface CoreGov {

	GJaxbGenericModel query(String cypher, Map<String, Object> params, String modelName) throws Exception;
}
