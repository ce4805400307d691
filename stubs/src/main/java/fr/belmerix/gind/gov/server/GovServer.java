// Stand-in for the maker's governance server (system, models, meta-models and core services): one
// in-process instance per address, on an embedded Neo4j whose data folder is the conf property
// "neo4j-data-folder".
// A node is stored with the labels of its type ({ns}local), "instance" (a node of a model, the label
// that supervise clones by), its status, its collaboration and its
// knowledge space (friendly names, plus the raw names when they differ) and any additional labels;
// its properties are modelNodeId (<id>_c__<collaboration>_k__<knowledge space>), type and
// property_<name>. An edge is a relationship typed {ns}local with modelNodeId and property_<name>.
// Publishing into no collaboration keeps the ids as they are and labels each node with the
// collaboration and knowledge space that its id names, if any (users and collaborations).
package fr.belmerix.gind.gov.server;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.gov.core.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbExtractSyncEffectiveDomain;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbExtractSyncEffectiveDomainResponse;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbPublishSyncEffectiveDomain;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbPublishSyncEffectiveDomainResponse;
import fr.belmerix.gind.gov.meta_models_gov.MetaModelsGov;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatus;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatusResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.gov.models_gov.GJaxbSynchronizeRequest;
import fr.belmerix.gind.gov.models_gov.GJaxbSynchronizeResponse;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.gov.system_gov.GJaxbAddKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbAddKnowledgeSpaceResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbFindKnowledgeSpacesByUserAndCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbFindKnowledgeSpacesByUserAndCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpaceByNameInCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpaceByNameInCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpaceResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateKnowledgeSpaceResponse;
import fr.belmerix.gind.gov.system_gov.SystemGov;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Entity;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

public class GovServer implements SystemGov, ModelsGov, MetaModelsGov, CoreGov {

	private static final String PROPERTY = "property_";
	private static final Label EFFECTIVE_DOMAIN = Label.label("EffectiveDomain");
	private static final Map<String, GovServer> SERVERS = new HashMap<>();

	private GraphDatabaseService db = null;

	private GovServer(String dataFolder) {
		DatabaseManagementService dbms = new DatabaseManagementServiceBuilder(Path.of(dataFolder).toAbsolutePath().normalize()).build();
		Runtime.getRuntime().addShutdownHook(new Thread(dbms::shutdown));
		db = dbms.database(GraphDatabaseSettings.DEFAULT_DATABASE_NAME);
	}

	/** The server of the conf's "governance" address, started on first use. */
	public static synchronized GovServer createClient(Configuration conf) {
		return SERVERS.computeIfAbsent((String) conf.getProperties().get("governance"), a -> new GovServer((String) conf.getProperties().get("neo4j-data-folder")));
	}

	public static String modelNodeId(String id, String collaborationName, String knowledgeSpaceName) {
		if (collaborationName == null || id.contains("_c__")) {
			return id;
		}
		return id + "_c__" + RegExpHelper.toRegexFriendlyName(collaborationName) + "_k__" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName);
	}

	/** The collaboration and knowledge space names of a qualified id. */
	private static String[] spaceOf(String id) {
		return new String[] { id.substring(id.indexOf("_c__") + 4, id.indexOf("_k__")), id.substring(id.indexOf("_k__") + 4) };
	}

	private static GJaxbGenericModel model(GJaxbNode... nodes) {
		GJaxbGenericModel model = new GJaxbGenericModel();
		model.getNode().addAll(List.of(nodes));
		return model;
	}

	private static List<String> labels(String... names) {
		List<String> res = new ArrayList<>();
		for (String name : names) {
			if (name != null) {
				res.add(RegExpHelper.toRegexFriendlyName(name));
				if (!res.contains(name)) {
					res.add(name);
				}
			}
		}
		return res;
	}

	private static Map<String, Object> params(Object... keyValues) {
		Map<String, Object> res = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			res.put((String) keyValues[i], keyValues[i + 1]);
		}
		return res;
	}

	// ---------------------------------------------------------------- models

	/** Runs each Cypher query with the parameters; the nodes and relationships returned make the model. */
	private synchronized GJaxbGenericModel run(String modelName, Map<String, Object> params, String... cyphers) {
		GJaxbGenericModel model = new GJaxbGenericModel();
		model.setName(modelName);
		Map<Long, GJaxbNode> nodes = new HashMap<>();
		Set<Long> relationships = new HashSet<>();
		try (Transaction tx = db.beginTx()) {
			for (String cypher : cyphers) {
				Result result = tx.execute(cypher, params);
				while (result.hasNext()) {
					for (Object value : result.next().values()) {
						if (value instanceof org.neo4j.graphdb.Node) {
							toNode((org.neo4j.graphdb.Node) value, model, nodes);
						} else if (value instanceof Relationship) {
							Relationship r = (Relationship) value;
							if (relationships.add(r.getId())) {
								GJaxbEdge edge = new GJaxbEdge();
								edge.setId((String) r.getProperty("modelNodeId", null));
								edge.setType(QName.valueOf(r.getType().name()));
								edge.setSource(toNode(r.getStartNode(), model, nodes));
								edge.setTarget(toNode(r.getEndNode(), model, nodes));
								properties(r, edge.getProperty());
								model.getEdge().add(edge);
							}
						}
					}
				}
			}
			tx.commit();
		}
		return model;
	}

	@Override
	public GJaxbGenericModel query(String cypher, Map<String, Object> params, String modelName) {
		return run(modelName, params, cypher);
	}

	private static GJaxbNode toNode(org.neo4j.graphdb.Node n, GJaxbGenericModel model, Map<Long, GJaxbNode> nodes) {
		if (!n.hasProperty("type")) {
			return null;
		}
		return nodes.computeIfAbsent(n.getId(), i -> {
			GJaxbNode node = new GJaxbNode();
			node.setId((String) n.getProperty("modelNodeId"));
			node.setType(QName.valueOf((String) n.getProperty("type")));
			properties(n, node.getProperty());
			model.getNode().add(node);
			return node;
		});
	}

	private static void properties(Entity e, List<GJaxbProperty> properties) {
		e.getAllProperties().forEach((k, v) -> {
			if (k.startsWith(PROPERTY)) {
				properties.add(GenericModelHelper.createProperty(k.substring(PROPERTY.length()), v.toString()));
			}
		});
	}

	private static void setProperties(Entity e, List<GJaxbProperty> properties) {
		for (GJaxbProperty p : properties) {
			if (p.getValue() == null) {
				e.removeProperty(PROPERTY + p.getName());
			} else {
				e.setProperty(PROPERTY + p.getName(), p.getValue());
			}
		}
	}

	/**
	 * Merges the nodes and edges on their modelNodeId among the nodes of that status (ACTIVE when
	 * null) and additional labels.
	 */
	@Override
	public synchronized void publish(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel model, GJaxbStatusType status, List<String> additionalLabels) {
		List<String> keyLabels = new ArrayList<>(List.of((status == null ? GJaxbStatusType.ACTIVE : status).value()));
		if (additionalLabels != null) {
			keyLabels.addAll(additionalLabels);
		}
		try (Transaction tx = db.beginTx()) {
			Map<String, org.neo4j.graphdb.Node> nodes = new HashMap<>();
			for (GJaxbNode n : model.getNode()) {
				String id = modelNodeId(n.getId(), collaborationName, knowledgeSpaceName);
				org.neo4j.graphdb.Node node = find(tx, keyLabels, id);
				if (node == null) {
					node = tx.createNode();
				}
				List<String> nodeLabels = new ArrayList<>(keyLabels);
				nodeLabels.addAll(List.of(n.getType().toString(), "instance"));
				if (collaborationName != null) {
					nodeLabels.addAll(labels(collaborationName, knowledgeSpaceName));
				} else if (id.contains("_c__") && id.contains("_k__")) {
					nodeLabels.addAll(labels(spaceOf(id)));
				}
				for (String l : nodeLabels) {
					node.addLabel(Label.label(l));
				}
				node.setProperty("modelNodeId", id);
				node.setProperty("type", n.getType().toString());
				setProperties(node, n.getProperty());
				nodes.put(n.getId(), node);
			}
			for (GJaxbEdge e : model.getEdge()) {
				if (e.getSource() == null || e.getTarget() == null) {
					continue;
				}
				org.neo4j.graphdb.Node source = nodes.computeIfAbsent(e.getSource().getId(), i -> find(tx, keyLabels, modelNodeId(e.getSource().getId(), collaborationName, knowledgeSpaceName)));
				org.neo4j.graphdb.Node target = nodes.computeIfAbsent(e.getTarget().getId(), i -> find(tx, keyLabels, modelNodeId(e.getTarget().getId(), collaborationName, knowledgeSpaceName)));
				if (source == null || target == null) {
					continue;
				}
				String id = modelNodeId(e.getId(), collaborationName, knowledgeSpaceName);
				RelationshipType type = RelationshipType.withName(e.getType().toString());
				Relationship rel = null;
				for (Relationship r : source.getRelationships(Direction.OUTGOING, type)) {
					if (r.getEndNode().equals(target) && id.equals(r.getProperty("modelNodeId", null))) {
						rel = r;
					}
				}
				if (rel == null) {
					rel = source.createRelationshipTo(target, type);
				}
				rel.setProperty("modelNodeId", id);
				setProperties(rel, e.getProperty());
			}
			tx.commit();
		}
	}

	private static org.neo4j.graphdb.Node find(Transaction tx, List<String> keyLabels, String id) {
		return tx.findNodes(Label.label(keyLabels.get(0)), "modelNodeId", id).stream()
				.filter(n -> keyLabels.stream().allMatch(l -> n.hasLabel(Label.label(l)))).findFirst().orElse(null);
	}

	/** Deletes the nodes (with their relationships) and the relationships of the model. */
	@Override
	public void deleteModel(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel model) {
		List<String> ids = model.getNode().stream().map(n -> modelNodeId(n.getId(), collaborationName, knowledgeSpaceName)).collect(Collectors.toList());
		model.getEdge().forEach(e -> ids.add(modelNodeId(e.getId(), collaborationName, knowledgeSpaceName)));
		run(null, params("ids", ids), "MATCH ()-[r]->() WHERE r.modelNodeId IN $ids DELETE r", "MATCH (n) WHERE n.modelNodeId IN $ids DETACH DELETE n");
	}

	/** The nodes of the concepts and the edges of the relations of that status and labels in the knowledge space. */
	@Override
	public GJaxbGenericModel extract(String collaborationName, String knowledgeSpaceName, GJaxbStatusType status, List<String> additionalLabels, List<QName> concepts, List<QName> relations) {
		List<String> labels = new ArrayList<>(List.of(status.value(), RegExpHelper.toRegexFriendlyName(collaborationName), RegExpHelper.toRegexFriendlyName(knowledgeSpaceName)));
		if (additionalLabels != null) {
			labels.addAll(additionalLabels);
		}
		return run(null, params("labels", labels, "types", concepts.stream().map(QName::toString).collect(Collectors.toList()), "relations", relations.stream().map(QName::toString).collect(Collectors.toList())),
				"MATCH (n) WHERE n.type IN $types AND all(l IN $labels WHERE l IN labels(n)) RETURN n",
				"MATCH (n)-[r]->(m) WHERE type(r) IN $relations AND all(l IN $labels WHERE l IN labels(n) AND l IN labels(m)) RETURN r");
	}

	/** Publishes the JSON model into the selected knowledge space with the extraction status, and/or answers it as stored. */
	@Override
	public GJaxbSynchronizeResponse synchronize(GJaxbSynchronizeRequest request) throws Exception {
		GJaxbGenericModel model = JSONJAXBContext.getInstance().unmarshall(request.getJsonModel(), GJaxbGenericModel.class);
		GJaxbSelectedKnowledgeSpace space = request.getSelectedKnowledgeSpace();
		if (Boolean.TRUE.equals(request.isPublish())) {
			publish(space.getCollaborationName(), space.getKnowledgeName(), model, request.getExtractionStatus(), null);
		}
		GJaxbSynchronizeResponse res = new GJaxbSynchronizeResponse();
		if (Boolean.TRUE.equals(request.isExtract())) {
			List<String> ids = model.getNode().stream().map(n -> modelNodeId(n.getId(), space.getCollaborationName(), space.getKnowledgeName())).collect(Collectors.toList());
			model.getEdge().forEach(e -> ids.add(modelNodeId(e.getId(), space.getCollaborationName(), space.getKnowledgeName())));
			res.setSyncResponse(new GJaxbSynchronizeResponse.SyncResponse());
			res.getSyncResponse().setExtractSyncModelResponse(new GJaxbExtractSyncModelResponse());
			res.getSyncResponse().getExtractSyncModelResponse().setGenericModel(run(model.getName(), params("ids", ids, "status", (request.getExtractionStatus() == null ? GJaxbStatusType.ACTIVE : request.getExtractionStatus()).value()),
					"MATCH (n) WHERE n.modelNodeId IN $ids AND $status IN labels(n) RETURN n",
					"MATCH (n)-[r]->(m) WHERE r.modelNodeId IN $ids AND $status IN labels(n) AND $status IN labels(m) RETURN r"));
		}
		return res;
	}

	/** Copies the nodes of statusIn (and the additional in-labels) of the selected knowledge space, with the edges between them, as nodes of statusOut (and the additional out-labels). */
	@Override
	public GJaxbCloneSyncModelFromStatusResponse cloneSyncModelFromStatus(GJaxbCloneSyncModelFromStatus request) {
		GJaxbSelectedKnowledgeSpace space = request.getSelectedKnowledgeSpace();
		List<String> labels = new ArrayList<>(List.of(request.getStatusIn().value(), RegExpHelper.toRegexFriendlyName(space.getCollaborationName()), RegExpHelper.toRegexFriendlyName(space.getKnowledgeName())));
		labels.addAll(request.getAdditionalInLabel());
		GJaxbGenericModel model = run(null, params("labels", labels),
				"MATCH (n) WHERE all(l IN $labels WHERE l IN labels(n)) RETURN n",
				"MATCH (n)-[r]->(m) WHERE all(l IN $labels WHERE l IN labels(n) AND l IN labels(m)) RETURN r");
		publish(space.getCollaborationName(), space.getKnowledgeName(), model, request.getStatusOut(), request.getAdditionalOutLabel());
		GJaxbCloneSyncModelFromStatusResponse res = new GJaxbCloneSyncModelFromStatusResponse();
		res.setGenericModel(model);
		return res;
	}

	// ---------------------------------------------------------------- system

	private GJaxbNode first(GJaxbGenericModel model) {
		return model.getNode().isEmpty() ? null : model.getNode().get(0);
	}

	/** The user node (id user_node_<login>, no Twitter API keys in its account), created with its collaboration and Connected_To edge when missing. */
	@Override
	public synchronized GJaxbNode findOrCreateUser(String login, String role, String collaborationName) {
		String id = "user_node_" + RegExpHelper.toRegexFriendlyName(login);
		GJaxbNode user = first(query("MATCH (n:" + Neo4JReqConstant.system("User") + ") WHERE n.modelNodeId = $id RETURN n", params("id", id), null));
		if (user == null) {
			user = new GJaxbNode();
			user.setId(id);
			user.setType(new QName(Neo4JReqConstant.SYSTEM_NAMESPACE, "User"));
			user.getProperty().add(GenericModelHelper.createProperty("name", login));
			user.getProperty().add(GenericModelHelper.createProperty("role", role));
			user.getProperty().add(GenericModelHelper.createProperty("currentCollaborationName", collaborationName));
			GJaxbNode collaboration = findCollaboration(collaborationName);
			if (collaboration == null) {
				collaboration = new GJaxbNode();
				collaboration.setId("collaboration_" + RegExpHelper.toRegexFriendlyName(collaborationName));
				collaboration.setType(new QName(Neo4JReqConstant.SYSTEM_NAMESPACE, "Collaboration"));
				collaboration.getProperty().add(GenericModelHelper.createProperty("name", collaborationName));
				addCollaboration(collaboration);
			}
			GJaxbEdge connectedTo = new GJaxbEdge();
			connectedTo.setId(id + "_connected_to_" + collaboration.getId());
			connectedTo.setType(new QName(Neo4JReqConstant.SYSTEM_NAMESPACE, "Connected_To"));
			connectedTo.setSource(user);
			connectedTo.setTarget(collaboration);
			GJaxbGenericModel model = model(user);
			model.getEdge().add(connectedTo);
			publish(null, null, model, null, null);
		}
		return user;
	}

	private GJaxbNode findCollaboration(String name) {
		return first(query("MATCH (n:" + Neo4JReqConstant.system("Collaboration") + ") WHERE n.property_name = $name RETURN n", params("name", name), null));
	}

	/** Stores the collaboration node, labelled with its name. */
	@Override
	public void addCollaboration(GJaxbNode collaboration) {
		publish(null, null, model(collaboration), null, labels(GenericModelHelper.getName(collaboration)));
	}

	@Override
	public void updateUser(GJaxbNode user) {
		publish(null, null, model(user), null, null);
	}

	@Override
	public void attachKnowledgeSpaceToCollaboration(String collaborationName, String knowledgeSpaceId) {
		run(null, params("c", collaborationName, "k", knowledgeSpaceId), "MATCH (c:" + Neo4JReqConstant.system("Collaboration") + "), (k:ACTIVE:" + Neo4JReqConstant.system("Project") + ") WHERE c.property_name = $c AND k.modelNodeId = $k MERGE (c)-[r:" + Neo4JReqConstant.system("Has_Knowledge_Space") + "]->(k) SET r.modelNodeId = c.modelNodeId + '_has_' + $k");
	}

	/** Deletes the nodes of the knowledge space that the qualified id names, its project node and effective domain included. */
	@Override
	public void deleteKnowledgeSpace(String knowledgeSpaceId) {
		String[] space = spaceOf(knowledgeSpaceId);
		run(null, params("space", modelNodeId("", space[0], space[1])), "MATCH (n) WHERE n.modelNodeId ENDS WITH $space DETACH DELETE n");
	}

	/**
	 * Stores the project node as a knowledge space of the selected collaboration, named after the
	 * project; an id that another project of the collaboration has (an imported export) gets a suffix.
	 */
	@Override
	public GJaxbAddKnowledgeSpaceResponse addKnowledgeSpace(GJaxbAddKnowledgeSpace parameters) {
		GJaxbAddKnowledgeSpaceResponse res = new GJaxbAddKnowledgeSpaceResponse();
		String collaborationName = parameters.getSelectedKnowledgeSpace().getCollaborationName();
		GJaxbNode project = parameters.getNode();
		if (first(query("MATCH (n:ACTIVE:" + Neo4JReqConstant.system("Project") + ") WHERE n.modelNodeId STARTS WITH $prefix AND n.modelNodeId <> $id RETURN n",
				params("prefix", modelNodeId(project.getId(), collaborationName, ""), "id", modelNodeId(project.getId(), collaborationName, GenericModelHelper.getName(project))), null)) != null) {
			project.setId(project.getId() + "_" + UUID.randomUUID().toString().replace('-', '_'));
		}
		res.setId(putKnowledgeSpace(project, collaborationName));
		return res;
	}

	@Override
	public GJaxbUpdateKnowledgeSpaceResponse updateKnowledgeSpace(GJaxbUpdateKnowledgeSpace parameters) {
		GJaxbUpdateKnowledgeSpaceResponse res = new GJaxbUpdateKnowledgeSpaceResponse();
		res.setId(putKnowledgeSpace(parameters.getNode(), parameters.getSelectedKnowledgeSpace().getCollaborationName()));
		return res;
	}

	private String putKnowledgeSpace(GJaxbNode project, String collaborationName) {
		project.setType(new QName(Neo4JReqConstant.SYSTEM_NAMESPACE, "Project"));
		publish(collaborationName, GenericModelHelper.getName(project), model(project), null, null);
		return modelNodeId(project.getId(), collaborationName, GenericModelHelper.getName(project));
	}

	/** The project of that clean id in the selected collaboration (a knowledge space is its own project). */
	@Override
	public GJaxbGetKnowledgeSpaceResponse getKnowledgeSpace(GJaxbGetKnowledgeSpace parameters) {
		GJaxbGetKnowledgeSpaceResponse res = new GJaxbGetKnowledgeSpaceResponse();
		String prefix = parameters.getId() + "_c__" + RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getCollaborationName()) + "_k__";
		res.setNode(first(query("MATCH (n:ACTIVE:" + Neo4JReqConstant.system("Project") + ") WHERE n.modelNodeId STARTS WITH $prefix RETURN n", params("prefix", prefix), null)));
		return res;
	}

	@Override
	public GJaxbGetKnowledgeSpaceByNameInCollaborationResponse getKnowledgeSpaceByNameInCollaboration(GJaxbGetKnowledgeSpaceByNameInCollaboration parameters) {
		GJaxbGetKnowledgeSpaceByNameInCollaborationResponse res = new GJaxbGetKnowledgeSpaceByNameInCollaborationResponse();
		res.setNode(first(query("MATCH (n:ACTIVE:" + Neo4JReqConstant.system("Project") + ") WHERE $c IN labels(n) AND n.property_name = $name RETURN n",
				params("c", RegExpHelper.toRegexFriendlyName(parameters.getCollaborationName()), "name", parameters.getKnowledgeSpaceName()), null)));
		return res;
	}

	/** The knowledge spaces attached to the collaboration, when the user is connected to it. */
	@Override
	public GJaxbFindKnowledgeSpacesByUserAndCollaborationResponse findKnowledgeSpacesByUserAndCollaboration(GJaxbFindKnowledgeSpacesByUserAndCollaboration parameters) {
		GJaxbFindKnowledgeSpacesByUserAndCollaborationResponse res = new GJaxbFindKnowledgeSpacesByUserAndCollaborationResponse();
		res.getNode().addAll(query("MATCH (u)-[:" + Neo4JReqConstant.system("Connected_To") + "]->(c:" + Neo4JReqConstant.system("Collaboration") + ")-[:" + Neo4JReqConstant.system("Has_Knowledge_Space") + "]->(k) WHERE u.modelNodeId = $u AND c.property_name = $c RETURN k ORDER BY id(k)",
				params("u", parameters.getUserId(), "c", parameters.getCollaborationName()), null).getNode());
		return res;
	}

	// ---------------------------------------------------------------- meta-models

	/** Keeps the effective domain of the selected knowledge space as XML in a node without type. */
	@Override
	public synchronized GJaxbPublishSyncEffectiveDomainResponse publishSyncEffectiveDomain(GJaxbPublishSyncEffectiveDomain parameters) throws Exception {
		String id = domainId(parameters.getSelectedKnowledgeSpace());
		String xml = XMLCompactPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(parameters.getEffectiveDomain()));
		try (Transaction tx = db.beginTx()) {
			org.neo4j.graphdb.Node node = tx.findNode(EFFECTIVE_DOMAIN, "modelNodeId", id);
			if (node == null) {
				node = tx.createNode(EFFECTIVE_DOMAIN);
				node.setProperty("modelNodeId", id);
			}
			node.setProperty("xml", xml);
			tx.commit();
		}
		return new GJaxbPublishSyncEffectiveDomainResponse();
	}

	/** The effective domain of the selected knowledge space, read from the store (so always reloaded). */
	@Override
	public synchronized GJaxbExtractSyncEffectiveDomainResponse extractSyncEffectiveDomain(GJaxbExtractSyncEffectiveDomain parameters) throws Exception {
		GJaxbExtractSyncEffectiveDomainResponse res = new GJaxbExtractSyncEffectiveDomainResponse();
		try (Transaction tx = db.beginTx()) {
			org.neo4j.graphdb.Node node = tx.findNode(EFFECTIVE_DOMAIN, "modelNodeId", domainId(parameters.getSelectedKnowledgeSpace()));
			if (node != null) {
				res.setEffectiveDomain(XMLJAXBContext.getInstance().unmarshallDocument(DOMUtil.getInstance().parse(new ByteArrayInputStream(((String) node.getProperty("xml")).getBytes(StandardCharsets.UTF_8))), GJaxbEffectiveDomain.class));
			}
		}
		return res;
	}

	private static String domainId(GJaxbSelectedKnowledgeSpace space) {
		return modelNodeId("effective_domain", space.getCollaborationName(), space.getKnowledgeName());
	}
}
