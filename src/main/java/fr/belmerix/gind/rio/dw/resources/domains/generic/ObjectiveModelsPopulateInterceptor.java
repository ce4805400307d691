package fr.belmerix.gind.rio.dw.resources.domains.generic;

import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace;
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

/**
 * Populate interceptor for nodes typed Fact, Emerging Risk or Intrinsic Risk in the core-model
 * namespace. Before populate it adds an objective and a Concerns edge for each such node, plus
 * Impacts edges to the listed components. On delete it removes the matching objective.
 */
public class ObjectiveModelsPopulateInterceptor implements ModelsResource.ModelsPopulateInterceptor {

	private final static int OFFSET_X = 200;

	private ModelsResource modelsResource = null;

	@Override
	public boolean isConcernedBy(GJaxbNode node) {
		boolean res = false;

		// Types are compared as full QNames, namespace and local part. A null type means not
		// concerned.
		if (node.getType() != null && (node.getType().equals(new QName("http://fr.belmerix.gind/core-model", "Fact")) || node.getType().equals(new QName("http://fr.belmerix.gind/core-model", "Emerging Risk"))
				|| node.getType().equals(new QName("http://fr.belmerix.gind/core-model", "Intrinsic Risk")))) {
			res = true;
		}

		return res;
	}

	@Override
	public boolean isConcernedBy(GJaxbGenericModel model) {
		boolean res = false;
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
		// Additions are written directly into the given model. The returned model carries only its
		// name.
		GJaxbGenericModel newModel = addNewConcepts(model);
		return newModel;
	}

	@Override
	public GJaxbGenericModel modifyAfterPopulate(DWUser user, GJaxbGenericModel model, GJaxbEffectiveMetaModel metaModel) throws Exception {
		return null;
	}

	private GJaxbGenericModel addNewConcepts(GJaxbGenericModel model) throws Exception {
		GJaxbGenericModel newModel = new GJaxbGenericModel();
		newModel.setName("objective_newConcepts");

		// creation d'un manager pour acceder rapidement au donnees
		GenericModelManager manager = new GenericModelManager(model);

		// Pour tous les effets/risques : tentative
		// d'ajout d'un objectif et creation de l'edge
		List<GJaxbNode> effect_eminrisk_nodes = new ArrayList<GJaxbNode>();
		effect_eminrisk_nodes.addAll(manager.getNodesByType(new QName("http://fr.belmerix.gind/core-model", "Fact")));
		effect_eminrisk_nodes.addAll(manager.getNodesByType(new QName("http://fr.belmerix.gind/core-model", "Emerging Risk")));
		effect_eminrisk_nodes.addAll(manager.getNodesByType(new QName("http://fr.belmerix.gind/core-model", "Intrinsic Risk")));
		for (GJaxbNode effect_eminrisk_node : effect_eminrisk_nodes) {

			// on ajoute l'objectif si aucun objectif n'a deja ete ajoute auparavant avec le
			// meme type d'id
			if (manager.getNodeById("auto_" + effect_eminrisk_node.getId().toString()) == null) {

				// recuperation d'un noeud objectif depuis le metamodel pour utiliser sa
				// structure
				GJaxbNode autoObjective = GenericModelHelper.createNodeFromMetaModel((fr.belmerix.gind.modeler.metamodel.GJaxbNode) modelsResource.getEffMM()
						.getNodesByType(new QName("http://fr.belmerix.gind/core-model", "Objective")).get(0));

				// The id is "auto_" plus the node id, for example "r7" gives "auto_r7". The
				// existence check above and actionAfterDelete both rely on this pattern.
				autoObjective.setId("auto_" + effect_eminrisk_node.getId().toString());
				// Metamodel default properties are dropped so the objective carries only the name
				// set next.
				autoObjective.getProperty().clear();

				// si le noeud "supporte" est un effet on negocie le nom en rajoutant "treat"
				// sinon si c'est un risque on negocie le nom en rajoutant "prevent"
				if (effect_eminrisk_node.getType().equals(new QName("http://fr.belmerix.gind/core-model", "Fact"))) {
					// For example, a Fact named "Flood" gives "treat Flood", and a risk named
					// "Fire" gives "prevent Fire".
					GenericModelHelper.findProperty("name", autoObjective.getProperty(), true).setValue("treat " + GenericModelHelper.findProperty("name", effect_eminrisk_node.getProperty()).getValue());
				} else if (effect_eminrisk_node.getType().equals(new QName("http://fr.belmerix.gind/core-model", "Emerging Risk"))
						|| effect_eminrisk_node.getType().equals(new QName("http://fr.belmerix.gind/core-model", "Intrinsic Risk"))) {
					GenericModelHelper.findProperty("name", autoObjective.getProperty(), true).setValue("prevent " + GenericModelHelper.findProperty("name", effect_eminrisk_node.getProperty()).getValue());
				}

				// construction du noeud objectif avec son ID et son nom avant de l'ajouter au
				// modele avec sa position
				autoObjective.setPosition(new GJaxbPosition());
				// The objective is placed OFFSET_X to the left, clamped at 0: x 500 gives 300, x
				// 150 gives 0. Without a source position it keeps an empty position.
				if (effect_eminrisk_node.isSetPosition()) {
					autoObjective.getPosition().setX(effect_eminrisk_node.getPosition().getX() - OFFSET_X);
					if (autoObjective.getPosition().getX() < 0) {
						autoObjective.getPosition().setX(0);
					}
					autoObjective.getPosition().setY(effect_eminrisk_node.getPosition().getY());
				}
				model.getNode().add(autoObjective);

				// si on arrive la c'est qu'un objectif automatique a bien ete ajoute, je peux
				// donc relier l'objectif au noeud concerne

				// recuperation d'un noeud d'edge depuis le metamodel pour utiliser sa structure
				GJaxbEdge metaConcerns = (GJaxbEdge) modelsResource.getEffMM().getEdgesByType(new QName("http://fr.belmerix.gind/core-model", "Concerns")).get(0);

				// creation d'un edge de type "Concern" entre l'id du noeud et l'id de
				// l'objectif
				fr.belmerix.gind.modeler.genericmodel.GJaxbEdge autoEdge = GenericModelHelper.createEdgeFromMetaModel(metaConcerns);
				autoEdge.setId("auto_edge_" + effect_eminrisk_node.getId().toString() + "_" + autoObjective.getId().toString());
				autoEdge.setPathType(GJaxbPathEdgeType.LINE);
				autoEdge.setSource(autoObjective);

				// The target is a new node carrying only the effect or risk id, not the node
				// itself.
				GJaxbNode fakeTargetNode = new GJaxbNode();
				fakeTargetNode.setId(effect_eminrisk_node.getId());
				autoEdge.setTarget(fakeTargetNode);

				// ajout de la position graphique
				autoEdge.setSourcePosition(new fr.belmerix.gind.modeler.genericmodel.GJaxbEdge.SourcePosition());
				autoEdge.getSourcePosition().setPosition(new GJaxbPosition());

				// Position x = position x + width() de l'objectif et position y = position y +
				// height()/2 de l'objectif
				autoEdge.getSourcePosition().getPosition().setX(autoObjective.getPosition().getX() + autoObjective.getDimension().getWidth());
				// Anchors at the objective's right edge, vertical middle. For example, x 300 with
				// width 120 gives 420, and y 80 with height 60 gives 110.
				autoEdge.getSourcePosition().getPosition().setY(autoObjective.getPosition().getY() + autoObjective.getDimension().getHeight() / 2);

				autoEdge.setTargetPosition(new fr.belmerix.gind.modeler.genericmodel.GJaxbEdge.TargetPosition());
				autoEdge.getTargetPosition().setPosition(new GJaxbPosition());
				// Anchors at the node's left edge, vertical middle. Without a node position the
				// target position stays empty.
				if (effect_eminrisk_node.isSetPosition()) {
					// Position x = position x du noeud et position y = position y + height()/2 du
					// noeud
					autoEdge.getTargetPosition().getPosition().setX(effect_eminrisk_node.getPosition().getX());
					autoEdge.getTargetPosition().getPosition().setY(effect_eminrisk_node.getPosition().getY() + effect_eminrisk_node.getDimension().getHeight() / 2);
				}
				model.getEdge().add(autoEdge);
			}
		}

		// Pour tous les effets/risques : creation des
		// composants environnementaux
		// et d'edges entre les effets/risques et ces composants
		List<GJaxbNode> effectAndRisk_nodes = new ArrayList<GJaxbNode>();
		// This second pass covers every collected node, including those whose objective already
		// existed.
		effectAndRisk_nodes.addAll(effect_eminrisk_nodes);

		for (GJaxbNode effectAndRisk_node : effectAndRisk_nodes) {

			// recuperation de la liste des composants environnementaux impactes
			GJaxbProperty prop = GenericModelHelper.findProperty("Impacted components", effectAndRisk_node.getProperty());
			if (prop != null) {
				String value = prop.getValue();
				if (value != null && value.trim().length() > 0) {
					JSONArray json = new JSONArray(value);
					// Each entry is an inner JSON array converted to properties that must provide
					// "id" and "name".
					for (int i = 0; i < json.length(); i++) {
						JSONArray env = json.getJSONArray(i);
						List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(env);
						String envCompId = GenericModelHelper.findProperty("id", props).getValue();

						// creation du composant a partir de son id et ajout dans le model, unless the
						// model already holds it
						GJaxbNode envComp = model.getNode().stream().filter(n -> envCompId.equals(n.getId())).findFirst().orElse(null);
						if (envComp == null) {
							envComp = new GJaxbNode();
							envComp.setId(envCompId);
							envComp.getProperty().add(GenericModelHelper.createProperty("name", GenericModelHelper.findProperty("name", props).getValue()));
							model.getNode().add(envComp);
						}

						// ajout de l'edge
						GJaxbEdge metaImpacts = (GJaxbEdge) modelsResource.getEffMM().getEdgesByType(new QName("http://fr.belmerix.gind/core-model", "Impacts")).get(0);
						fr.belmerix.gind.modeler.genericmodel.GJaxbEdge autoImpactsEdge = GenericModelHelper.createEdgeFromMetaModel(metaImpacts);
						// For example, component "c3" and node "r7" give "auto_edge_c3_r7".
						autoImpactsEdge.setId("auto_edge_" + envCompId + "_" + effectAndRisk_node.getId());
						autoImpactsEdge.setPathType(GJaxbPathEdgeType.LINE);
						// Impacts runs from the effect or risk to the component. Endpoints copy
						// top-left coordinates when present.
						autoImpactsEdge.setSource(effectAndRisk_node);
						autoImpactsEdge.setTarget(envComp);
						if (effectAndRisk_node.getPosition() != null) {
							autoImpactsEdge.setSourcePosition(new fr.belmerix.gind.modeler.genericmodel.GJaxbEdge.SourcePosition());
							autoImpactsEdge.getSourcePosition().setPosition(new GJaxbPosition());
							autoImpactsEdge.getSourcePosition().getPosition().setX(effectAndRisk_node.getPosition().getX());
							autoImpactsEdge.getSourcePosition().getPosition().setY(effectAndRisk_node.getPosition().getY());
						}
						if (envComp.getPosition() != null) {
							autoImpactsEdge.setTargetPosition(new fr.belmerix.gind.modeler.genericmodel.GJaxbEdge.TargetPosition());
							autoImpactsEdge.getTargetPosition().setPosition(new GJaxbPosition());
							autoImpactsEdge.getTargetPosition().getPosition().setX(envComp.getPosition().getX());
							autoImpactsEdge.getTargetPosition().getPosition().setY(envComp.getPosition().getY());
						}
						model.getEdge().add(autoImpactsEdge);
					}
				}
			}
		}
		return newModel;
	}

	@Override
	public void actionAfterDelete(DWUser user, GJaxbNode node) throws Exception {
		GJaxbRemoveNode request = new GJaxbRemoveNode();
		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		// Removal targets the user's current collaboration and knowledge space.
		request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
		request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());

		// Only the three concerned types trigger a removal; deleting any other node sends nothing.
		if (node.getType().equals(new QName("http://fr.belmerix.gind/core-model", "Fact")) || node.getType().equals(new QName("http://fr.belmerix.gind/core-model", "Emerging Risk"))
				|| node.getType().equals(new QName("http://fr.belmerix.gind/core-model", "Intrinsic Risk"))) {
			// suppression de l'objectif auto associe au noeud
			request.setId("auto_" + node.getId().toString());
			modelsResource.getCoreClient().removeNode(request);
		}
	}

	@Override
	public GJaxbGenericModel modifyAfterExtracting(DWUser user, GJaxbGenericModel genericModel, GJaxbEffectiveMetaModel metaModel) {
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
		// Must be set before populate or delete, which read metamodel templates and the core
		// client through it.
		this.modelsResource = modelsResource;
	}

	@Override
	public ModelsResource getModelsResource() {
		return modelsResource;
	}

}
