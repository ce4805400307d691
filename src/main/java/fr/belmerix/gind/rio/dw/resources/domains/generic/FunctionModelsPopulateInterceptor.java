/*
 * Builds a separate model that links each node with role "function" to the objectives listed in
 * its "objectives satisfied" property. isConcernedBy(model) selects models holding at least one
 * such node, and modifyAfterPopulate then produces a model named "functions_newConcepts". That
 * model holds id-only objective nodes, the function nodes themselves (the same objects as in the
 * input, not copies), and one Satisfies edge per listed objective, carrying its coverage. The edge
 * template comes from the effective metamodel of the ModelsResource, so setModelsResource must run
 * before modifyAfterPopulate.
 */
package fr.belmerix.gind.rio.dw.resources.domains.generic;

import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractModelResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPathEdgeType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbEdge;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.GenericModelManager;
import fr.belmerix.gind.rio.dw.resources.gov.ModelsResource;
import fr.belmerix.gind.rio.dw.resources.gov.bo.ExtractionParameters;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.json.JSONArray;

public class FunctionModelsPopulateInterceptor implements ModelsResource.ModelsPopulateInterceptor {

	private final static int OFFSET_X = 200;

	/**
	 * Injected through setModelsResource; addNewConcepts dereferences it to read the metamodel, so
	 * it must be non-null by then.
	 */
	private ModelsResource modelsResource = null;

	@Override
	public boolean isConcernedBy(GJaxbNode node) {
		boolean res = false;

		/* TODO : interpreter le role pour identifier les fonctions */
		if (node.getRole() != null && node.getRole().stream().filter(r -> r.trim().equals("function")).count() >= 1) {
			res = true;
		}

		return res;
	}

	@Override
	public boolean isConcernedBy(GJaxbGenericModel model) {
		boolean res = false;
		// Stops at the first matching node, so a model with no nodes is never concerned.
		for (GJaxbNode node : model.getNode()) {
			if (isConcernedBy(node)) {
				res = true;
				break;
			}
		}
		return res;
	}

	@Override
	public GJaxbGenericModel modifyBeforePopulate(DWUser user, GJaxbGenericModel model, GJaxbEffectiveMetaModel metaModel) throws Exception {
		return null;
	}

	@Override
	public GJaxbGenericModel modifyAfterPopulate(DWUser user, GJaxbGenericModel model, GJaxbEffectiveMetaModel metaModel) throws Exception {
		// The returned model is a new one built from the populated model, not the populated model
		// itself.
		GJaxbGenericModel newModel = addNewConcepts(model);
		return newModel;
	}

	private GJaxbGenericModel addNewConcepts(GJaxbGenericModel model) throws Exception {
		GJaxbGenericModel newModel = new GJaxbGenericModel();
		newModel.setName("functions_newConcepts");

		// creation d'un manager pour acceder rapidement au donnees
		GenericModelManager manager = new GenericModelManager(model);

		// recuperation des noeuds de type fonction et, pour chacun d'eux, on lit
		// la propriete "objectives satisfied" qu'on va traiter
		List<GJaxbNode> functions = new ArrayList<GJaxbNode>();
		// Nodes come from the manager's role index over the input model, so they are the input's
		// own node objects.
		functions.addAll(manager.getNodesByRoles("function"));
		for (GJaxbNode function_node : functions) {
			GJaxbProperty prop = GenericModelHelper.findProperty("objectives satisfied", function_node.getProperty());
			if (prop != null) {
				String value = prop.getValue();
				// A missing or blank value is skipped, so a function listing no objectives is not
				// added to the new model at all.
				if (value != null && value.trim().length() > 0) {
					// The value must be a JSON array whose entries are arrays; org.json throws a
					// JSONException otherwise, which ends the whole call.
					JSONArray json = new JSONArray(value);
					for (int i = 0; i < json.length(); i++) {
						JSONArray env = json.getJSONArray(i);
						List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(env);
						String objId = GenericModelHelper.findProperty("id", props).getValue();
						String coverage = GenericModelHelper.findProperty("coverage", props).getValue();

						// creation de l'objectif a partir de son id et ajout dans le nouveau modele
						GJaxbNode obj = new GJaxbNode();
						// The objective gets only its id, and one node is added per entry, so an
						// objective listed by two functions appears twice.
						obj.setId(objId);
						newModel.getNode().add(obj);

						// ajout de la fonction (objet complet, avec ses infos positionnelles), once
						// whatever the number of objectives it satisfies
						if (!newModel.getNode().contains(function_node)) {
							newModel.getNode().add(function_node);
						}

						// ajout de l'edge
						GJaxbEdge metaSatisfied = (GJaxbEdge) modelsResource.getEffMM().getEdgesByType(new QName("http://fr.belmerix.gind/core-model", "Satisfies")).get(0);
						fr.belmerix.gind.modeler.genericmodel.GJaxbEdge autoSatisfiedEdge = GenericModelHelper.createEdgeFromMetaModel(metaSatisfied);
						// For objective "o1" listed by function "f1" the id is "auto_edge_o1_f1",
						// unique per objective and function pair unless one function lists the
						// same objective twice.
						autoSatisfiedEdge.setId("auto_edge_" + objId + "_" + function_node.getId());
						autoSatisfiedEdge.setPathType(GJaxbPathEdgeType.LINE);
						autoSatisfiedEdge.setSource(function_node);
						autoSatisfiedEdge.setTarget(obj);
						autoSatisfiedEdge.getProperty().add(GenericModelHelper.createProperty("coverage", coverage));
						// Anchor points are set only from positions that exist; otherwise the edge
						// keeps no source or target position.
						if (function_node.getPosition() != null) {
							autoSatisfiedEdge.setSourcePosition(new fr.belmerix.gind.modeler.genericmodel.GJaxbEdge.SourcePosition());
							autoSatisfiedEdge.getSourcePosition().setPosition(new GJaxbPosition());
							autoSatisfiedEdge.getSourcePosition().getPosition().setX(function_node.getPosition().getX());
							autoSatisfiedEdge.getSourcePosition().getPosition().setY(function_node.getPosition().getY());
						}
						if (obj.getPosition() != null) {
							autoSatisfiedEdge.setTargetPosition(new fr.belmerix.gind.modeler.genericmodel.GJaxbEdge.TargetPosition());
							autoSatisfiedEdge.getTargetPosition().setPosition(new GJaxbPosition());
							autoSatisfiedEdge.getTargetPosition().getPosition().setX(obj.getPosition().getX());
							autoSatisfiedEdge.getTargetPosition().getPosition().setY(obj.getPosition().getY());
						}
						newModel.getEdge().add(autoSatisfiedEdge);
					}
				}
			}
		}

		return newModel;
	}

	@Override
	public void actionAfterDelete(DWUser user, GJaxbNode node) throws Exception {
		// nothing
	}

	@Override
	public GJaxbGenericModel modifyAfterExtracting(DWUser user, GJaxbGenericModel genericModel, GJaxbEffectiveMetaModel metaModel) {
		// Extraction results pass through unchanged.
		return genericModel;
	}

	@Override
	public List<String> extractionMethodNamesKnown() {
		return null;
	}

	@Override
	public GJaxbExtractModelResponse extract(String methodName, ExtractionParameters extractionParams, GJaxbEffectiveMetaModel metaModel) throws Exception {
		return null;
	}

	@Override
	public void setModelsResource(ModelsResource modelsResource) {
		// Must be called before any populate hook, as addNewConcepts relies on this reference.
		this.modelsResource = modelsResource;
	}

	@Override
	public ModelsResource getModelsResource() {
		return modelsResource;
	}

}
