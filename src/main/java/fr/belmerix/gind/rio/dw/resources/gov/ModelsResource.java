package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.core.util.CoreGovDriverConnectorUtil;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatus;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatusResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.gov.models_gov.GJaxbSynchronizeRequest;
import fr.belmerix.gind.gov.models_gov.GJaxbSynchronizeResponse;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.gov.server.GovServer;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConcept;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.usecase.GJaxbModelURLType;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/**
 * Models of the knowledge spaces, kept by the governance models service.
 */
public class ModelsResource {

	private ModelsGov modelsClient = null;

	public ModelsResource(Configuration conf) throws Exception {
		this.modelsClient = GovServer.createClient(conf);
	}

	public ModelsGov getModelsClient() {
		return modelsClient;
	}

	private static GJaxbSelectedKnowledgeSpace selected(DWUser user, GJaxbSelectedKnowledgeSpace selected) {
		if (selected == null) {
			selected = new GJaxbSelectedKnowledgeSpace();
			selected.setCollaborationName(user.getCurrentCollaborationName());
			selected.setKnowledgeName(user.getCurrentKnowledgeSpaceName());
		}
		return selected;
	}

	public GJaxbGenericModel query(DWUser user, String query, String modelName) throws Exception {
		return modelsClient.query(query, Map.of(), modelName);
	}

	/** With no collaboration, the ids of the model's nodes are kept as they are (see GovServer). */
	public void publish(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel model, GJaxbStatusType status, List<String> additionalLabels) throws Exception {
		modelsClient.publish(collaborationName, knowledgeSpaceName, model, status, additionalLabels);
	}

	/** Publishes and/or extracts the request's JSON model, in the user's knowledge space unless the request selects one. */
	public GJaxbSynchronizeResponse synchronize(DWUser user, GJaxbSynchronizeRequest request) throws Exception {
		request.setSelectedKnowledgeSpace(selected(user, request.getSelectedKnowledgeSpace()));
		return modelsClient.synchronize(request);
	}

	public void deleteModels(DWUser user, List<GJaxbSynchronizeRequest> requests) throws Exception {
		for (GJaxbSynchronizeRequest request : requests) {
			GJaxbSelectedKnowledgeSpace space = selected(user, request.getSelectedKnowledgeSpace());
			modelsClient.deleteModel(space.getCollaborationName(), space.getKnowledgeName(), JSONJAXBContext.getInstance().unmarshall(request.getJsonModel(), GJaxbGenericModel.class));
		}
	}

	/** Publishes each model read from its URL into the user's knowledge space, with its status (ids qualified for another space, as an export writes them, are requalified). */
	public void addModelsFromURL(DWUser user, List<GJaxbModelURLType> models) throws Exception {
		for (GJaxbModelURLType m : models) {
			GJaxbGenericModel model = XMLJAXBContext.getInstance().unmarshallDocument(URI.create(m.getUrl()).toURL(), GJaxbGenericModel.class);
			model.getNode().forEach(n -> n.setId(CoreGovDriverConnectorUtil.cleanId(n.getId())));
			model.getEdge().forEach(e -> e.setId(CoreGovDriverConnectorUtil.cleanId(e.getId())));
			modelsClient.publish(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), model, m.getStatus(), null);
		}
	}

	/** The model of the package of that name in the effective domain of the knowledge space (the user's when null). */
	public GJaxbSynchronizeResponse extraction(DWUser user, QName packageName, List<String> additionalLabels, GJaxbStatusType status, String collaborationName, String knowledgeSpaceName) throws Exception {
		String c = collaborationName == null ? user.getCurrentCollaborationName() : collaborationName;
		String k = knowledgeSpaceName == null ? user.getCurrentKnowledgeSpaceName() : knowledgeSpaceName;
		GJaxbEffectiveMetaModel metaModel = EffectiveMetaModelPluginManager.getInstance().getCacheEffectiveDomainByCollaborationAndKnowledge(c, k).getEffectivePackage().stream()
				.filter(p -> p.getName().equals(packageName.getLocalPart())).findFirst().orElseThrow(() -> new Exception("No package " + packageName.getLocalPart() + " in " + k))
				.getEffectiveMetaModelOfPackage().getEffectiveMetaModel();
		GJaxbSynchronizeResponse res = new GJaxbSynchronizeResponse();
		res.setSyncResponse(new GJaxbSynchronizeResponse.SyncResponse());
		res.getSyncResponse().setExtractSyncModelResponse(new GJaxbExtractSyncModelResponse());
		res.getSyncResponse().getExtractSyncModelResponse().setGenericModel(modelsClient.extract(c, k, status, additionalLabels,
				metaModel.getEffectiveConcept().stream().map(GJaxbEffectiveConcept::getType).collect(Collectors.toList()), metaModel.getRelation().stream().map(GJaxbRelation::getType).collect(Collectors.toList())));
		return res;
	}

	/** The nodes of those concepts and the edges of those relations in the user's knowledge space. */
	public GJaxbExtractSyncModelResponse extraction(DWUser user, List<QName> concepts, List<QName> relations, GJaxbStatusType status, List<String> additionalLabels) throws Exception {
		GJaxbExtractSyncModelResponse res = new GJaxbExtractSyncModelResponse();
		res.setGenericModel(modelsClient.extract(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), status, additionalLabels, concepts, relations));
		return res;
	}

	/** Copies the user's knowledge space nodes of the request's status in to its status out (see GovServer). */
	public GJaxbCloneSyncModelFromStatusResponse cloneModelFromStatus(DWUser user, GJaxbCloneSyncModelFromStatus request) throws Exception {
		request.setSelectedKnowledgeSpace(selected(user, request.getSelectedKnowledgeSpace()));
		return modelsClient.cloneSyncModelFromStatus(request);
	}
}
