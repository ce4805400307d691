// Stand-in for the maker's governance models service interface.
package fr.belmerix.gind.gov.models_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public interface ModelsGov {

	GJaxbSynchronizeResponse synchronize(GJaxbSynchronizeRequest parameters) throws Exception;

	GJaxbGenericModel query(String cypher, Map<String, Object> params, String modelName) throws Exception;

	void publish(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel model, GJaxbStatusType status, List<String> additionalLabels) throws Exception;

	void deleteModel(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel model) throws Exception;

	GJaxbGenericModel extract(String collaborationName, String knowledgeSpaceName, GJaxbStatusType status, List<String> additionalLabels, List<QName> concepts, List<QName> relations) throws Exception;

	GJaxbCloneSyncModelFromStatusResponse cloneSyncModelFromStatus(GJaxbCloneSyncModelFromStatus parameters) throws Exception;
}
