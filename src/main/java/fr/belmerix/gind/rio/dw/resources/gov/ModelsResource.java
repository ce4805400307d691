package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatus;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatusResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbSynchronizeRequest;
import fr.belmerix.gind.gov.models_gov.GJaxbSynchronizeResponse;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.usecase.GJaxbModelURLType;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Models of the knowledge spaces, kept by the governance models service.
 */
public class ModelsResource {

	private ModelsGov modelsClient = null;

	public ModelsGov getModelsClient() {
		return modelsClient;
	}

	public GJaxbGenericModel query(DWUser user, String query, String modelName) throws Exception {
		throw new UnsupportedOperationException("governance: issue 'Projects'");
	}

	public void publish(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel model, GJaxbStatusType status, List<String> additionalLabels) throws Exception {
		throw new UnsupportedOperationException("governance: issue 'Start'");
	}

	public GJaxbSynchronizeResponse synchronize(DWUser user, GJaxbSynchronizeRequest request) throws Exception {
		throw new UnsupportedOperationException("governance: issue 'Process deduction'");
	}

	public void deleteModels(DWUser user, List<GJaxbSynchronizeRequest> requests) throws Exception {
		throw new UnsupportedOperationException("governance: issue 'Projects'");
	}

	public void addModelsFromURL(DWUser user, List<GJaxbModelURLType> models) throws Exception {
		throw new UnsupportedOperationException("governance: issue 'Start'");
	}

	public GJaxbSynchronizeResponse extraction(DWUser user, QName packageName, List<String> additionalLabels, GJaxbStatusType status, String collaborationName, String knowledgeSpaceName) throws Exception {
		throw new UnsupportedOperationException("governance: issue 'Use cases, project export and import'");
	}

	public GJaxbExtractSyncModelResponse extraction(DWUser user, List<QName> concepts, List<QName> relations, GJaxbStatusType status, List<String> additionalLabels) throws Exception {
		throw new UnsupportedOperationException("governance: issue 'Processes'");
	}

	public GJaxbCloneSyncModelFromStatusResponse cloneModelFromStatus(DWUser user, GJaxbCloneSyncModelFromStatus request) throws Exception {
		throw new UnsupportedOperationException("governance: issue 'Processes'");
	}
}
