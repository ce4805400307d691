/*
 * Serves the REST endpoints that manage projects, each stored as a knowledge space inside a
 * collaboration: creating, updating, reading, deleting and resetting them, loading them from
 * packaged use cases or uploaded zip archives, exporting them as a zip or an Excel workbook,
 * importing Excel data, and checking for range values. Loading runs through loadProject, which
 * calls addProject, which registers the knowledge space and then builds, publishes and caches the
 * project's effective domain in EffectiveMetaModelPluginManager under the collaboration and
 * knowledge-space names. The export, Excel and range endpoints read that cache. The static
 * REALWORLD_KN is shared by all instances.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbSampledProcess;
import fr.belmerix.gind.commons.gis.DistanceTimeMatrix;
import fr.belmerix.gind.commons.gis.GlobalDistanceTimeMatrices;
import fr.belmerix.gind.commons.utils.excel.ExcelModelReader;
import fr.belmerix.gind.commons.utils.excel.ExcelModelWriter;
import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.io.GZipUtil;
import fr.belmerix.gind.commons.utils.io.ZipUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.XMLNSCleaner;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.distancetimeMatrix.data.GJaxbDistanceTimeMatrix;
import fr.belmerix.gind.event.producer.agent.EventProducerAgentManagerClient;
import fr.belmerix.gind.game_master.GameMasterManagerClient;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.core.util.CoreGovDriverConnectorUtil;
import fr.belmerix.gind.gov.core.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbExtractSyncEffectiveDomain;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbExtractSyncEffectiveDomainResponse;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbPublishSyncEffectiveDomain;
import fr.belmerix.gind.gov.models_gov.GJaxbSynchronizeRequest;
import fr.belmerix.gind.gov.models_gov.GJaxbSynchronizeResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbAddKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbAddKnowledgeSpaceResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbFindKnowledgeSpacesByUserAndCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpaceByNameInCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateKnowledgeSpace;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.indicators.IndicatorManager;
import fr.belmerix.gind.indicators.parser.IndicatorsAnalyzer;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbEventAction;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfig;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbDomainDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectivePackage;
import fr.belmerix.gind.modeler.metamodel.GJaxbFormtypeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.svg.SVGGenerator;
import fr.belmerix.gind.r.ioga.RIOGAService;
import fr.belmerix.gind.r.ioga.usecase.world.RealWorld;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.rio.dw.resources.bo.ExportProjectRequest;
import fr.belmerix.gind.rio.dw.resources.bo.ProcessListResponse;
import fr.belmerix.gind.rio.dw.resources.gov.MetaModelsResource;
import fr.belmerix.gind.rio.dw.resources.gov.ModelsResource;
import fr.belmerix.gind.rio.dw.resources.gov.SystemResource;
import fr.belmerix.gind.usecase.GJaxbCompleteUsecaseDefinition;
import fr.belmerix.gind.usecase.GJaxbLocationType;
import fr.belmerix.gind.usecase.GJaxbModelURLType;
import fr.belmerix.gind.usecase.GJaxbResourceType;
import fr.belmerix.gind.usecase.GJaxbResourceURLType;
import fr.belmerix.gind.usecase.GJaxbShortUsecaseDefinitionType;
import fr.belmerix.gind.usecases.RIOAbstractProject;
import fr.belmerix.gind.usecases.RIOUsecasesManager;
import fr.belmerix.gind.we.deployer.GJaxbDeployResult;
import fr.gind.emac.event.event_producer_agent.EventProducerAgentManager;
import fr.gind.emac.event.event_producer_agent.data.GJaxbBackupTimeSeriesDB;
import fr.gind.emac.event.event_producer_agent.data.GJaxbBackupTimeSeriesDBResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbRestoreTimeSeriesDB;
import fr.gind.emac.game_master.GameMasterApi;
import fr.gind.emac.game_master.data.GJaxbCreateGameScenario;
import fr.gind.emac.game_master.data.GJaxbDatasetInfo;
import fr.gind.emac.game_master.data.GJaxbDeleteGameScenarios;
import fr.gind.emac.game_master.data.GJaxbExportGameScenarios;
import fr.gind.emac.game_master.data.GJaxbExportGameScenariosResponse;
import fr.gind.emac.game_master.data.GJaxbGameScenario;

import io.dropwizard.auth.Auth;

import jakarta.activation.DataHandler;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.eclipse.persistence.internal.oxm.ByteArrayDataSource;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Every method path below is relative to /{app}/r-ioga/projects; the class-level JSON media types
 * apply unless a method overrides them, as the export endpoints do with octet streams and the
 * imports with multipart form data.
 */
@Path("/{app}/r-ioga/projects")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ProjectResource {
	private static Logger LOG = LoggerFactory.getLogger(ProjectResource.class);

	/**
	 * conf supplies the game-master and event-producer server addresses and the version used to
	 * pick the use-case catalogue.
	 */
	private Configuration conf = null;
	private String applicationName = null;
	private MetaModelsResource metaModel = null;
	private ModelsResource models = null;
	/**
	 * Collaborating resources passed in by the caller; system is already used inside the
	 * constructor when the real-world project is registered, so it must be ready before this class
	 * is built.
	 */
	private SystemResource system = null;
	private ProcessResource process = null;
	private InterpretationRulesResource interpretationRules = null;
	/**
	 * Only its target namespace is read, in exportExcelData, to build the type value of the
	 * Project node being matched.
	 */
	private GJaxbEffectiveMetaModel projectEffectiveModeler = null;
	/**
	 * Game-master client created in the constructor from the game-master-server property; it
	 * creates scenarios on load, deletes them with a project and exports them.
	 */
	private GameMasterApi gmClient = null;
	/**
	 * Client built from the event-producer-agent-manager-server property; it restores time-series
	 * backups during loading and produces them on export for admins.
	 */
	private EventProducerAgentManager eventProducerAgentManagerClient = null;
	/**
	 * Archive entry name under which exportProject writes the cached distance-time matrix.
	 */
	private static final String CACHE_MATRIX_PATH = "distance_time_cache_matrix/matrix.xml";
	/**
	 * Top folder of exported rules: rules with an ML config go to
	 * interpretation_rules/ml_rules/<name>/mlconfig_<name>.xml and all others to
	 * interpretation_rules/cep_rules/<name>.xml, with the rule name made regex-friendly.
	 */
	private static final String INTERPRETATION_RULES_FOLDER = "interpretation_rules";

	/**
	 * Shared by every instance and filled by the first constructor that finds it null; after that,
	 * later constructors skip the whole real-world loading block. The id it ends with is the one
	 * returned by the knowledge-space service at the registration below.
	 */
	public static GJaxbNode REALWORLD_KN = null;

	/**
	 * Order matters: all fields are assigned before the icon and real-world steps, because
	 * loadProject and addProject reach system, metaModel, models, interpretationRules and both
	 * clients through them.
	 */
	public ProjectResource(Configuration conf, String applicationName, SystemResource system, MetaModelsResource metaModel, ModelsResource models, ProcessResource processResource, InterpretationRulesResource interpretationRules, GJaxbEffectiveMetaModel projectEffectiveModeler) throws Exception {
		this.conf = conf;
		this.system = system;
		this.metaModel = metaModel;
		this.models = models;
		this.process = processResource;
		this.interpretationRules = interpretationRules;
		this.projectEffectiveModeler = projectEffectiveModeler;
		this.applicationName = applicationName;

		this.gmClient = GameMasterManagerClient.createClient(
				(String) conf.getProperties().get("game-master-server"));
		this.eventProducerAgentManagerClient = EventProducerAgentManagerClient.createClient(
				(String) conf.getProperties().get("event-producer-agent-manager-server"));

		SVGGenerator svgGen = new SVGGenerator();
		// Icons are generated for every relation of the UML effective domain, per package here and
		// for the global metamodel below, under the fixed scope name uml with no knowledge-space
		// name, unlike the per-project icons made in getOrCreateEffectiveDomainIfNotExist.
		for (GJaxbEffectivePackage effPack : EffectiveMetaModelPluginManager.getInstance().getUmlEffectiveDomain().getEffectivePackage()) {
			for (GJaxbRelation relation : effPack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRelation()) {
				RIOGAService.generateIcon(svgGen, relation, "uml", null);
			}
		}

		for (GJaxbRelation relation : EffectiveMetaModelPluginManager.getInstance().getUmlEffectiveDomain().getGlobalEffectiveMetaModel().getEffectiveMetaModel().getRelation()) {
			RIOGAService.generateIcon(svgGen, relation, "uml", null);
		}

		// The user passed to loadProject is built from a bare node holding only the world
		// collaboration and RealWorld as its current names, so every step of the load targets that
		// knowledge space rather than any real user's.
		if (REALWORLD_KN == null) {
			GJaxbNode fakeUserNode = new GJaxbNode();
			GenericModelHelper.findProperty("currentCollaborationName", fakeUserNode.getProperty(), true).setValue(GenericModelHelper.getName(SystemResource.WORLD_COLLABORATION));
			GenericModelHelper.findProperty("currentKnowledgeSpaceName", fakeUserNode.getProperty(), true).setValue("RealWorld");
			DWUser fakeUser = new DWUser(fakeUserNode, true);

			REALWORLD_KN = loadProject(new RealWorld(), fakeUser);

			// The knowledge space is registered here with the world collaboration and the loaded
			// node's name, and the service's id replaces the node id before it is attached to the
			// collaboration, so REALWORLD_KN ends up carrying the stored id.
			GJaxbAddKnowledgeSpace req = new GJaxbAddKnowledgeSpace();
			req.setNode(REALWORLD_KN);
			req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			req.getSelectedKnowledgeSpace().setCollaborationName(GenericModelHelper.getName(SystemResource.WORLD_COLLABORATION));
			req.getSelectedKnowledgeSpace().setKnowledgeName(GenericModelHelper.getName(REALWORLD_KN));

			GJaxbAddKnowledgeSpaceResponse resp = this.system.getSystemClient().addKnowledgeSpace(req);
			REALWORLD_KN.setId(resp.getId());
			this.system.attachKnowledgeSpaceToCollaboration(fakeUser, REALWORLD_KN.getId(), GenericModelHelper.getName(REALWORLD_KN));
		}
	}

	/**
	 * Lists the knowledge spaces the system service returns for the caller's user id and current
	 * collaboration. If the call fails, the error goes to GindWebApplicationException.manageError;
	 * should that return instead of throwing, the method returns null.
	 */
	@GET
	@Path("/findProjectsByUserAndCollaboration")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public List<GJaxbNode> findProjectsByUserAndCollaboration(@Auth DWUser user) throws Exception {
		// assert only runs when the JVM is started with -ea; without it a null user fails later
		// with a NullPointerException instead.
		assert (user != null);
		List<GJaxbNode> knowledges = null;
		try {
			GJaxbFindKnowledgeSpacesByUserAndCollaboration req = new GJaxbFindKnowledgeSpacesByUserAndCollaboration();
			req.setUserId(user.getUser().getId());
			req.setCollaborationName(user.getCurrentCollaborationName());
			knowledges = system.getSystemClient().findKnowledgeSpacesByUserAndCollaboration(req).getNode();
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return knowledges;
	}

	/**
	 * Creates a project from a client-supplied or loaded node and returns that same node, now
	 * carrying an indicators property and its final id. Steps run in a fixed order: name check,
	 * indicators, user update, id cleanup, knowledge-space registration, then effective-domain
	 * creation, which needs the registered names. Any exception goes to manageError.
	 */
	@POST
	@Path("/projects")
	@Consumes({MediaType.APPLICATION_JSON})
	public GJaxbNode addProject(@Auth DWUser user, GJaxbNode projectNode) throws Exception {
		assert (user != null);
		try {
			String name = GenericModelHelper.getName(projectNode);

			if (!user.isFake()) {
				// Rejects a duplicate by querying for a Project node in the current collaboration
				// whose property_name equals the new name; the name is escaped because it sits
				// inside a single-quoted literal, so a name like O'Hara is searched as O\'Hara.
				GJaxbGenericModel model = models
						.query(user, "match (n:" + Neo4JReqConstant.system("Project") + ":`" + user.getCurrentCollaborationName() + "`) where n.property_name = '" + escapeCypherString(name) + "' return n;", null);
				if (model != null && model.getNode().size() > 0) {
					throw new Exception("A project with the same name '" + name + "' already exist !!!");
				}
			}
			// insert indicators information
			IndicatorsAnalyzer parser = new IndicatorsAnalyzer();
			// Each indicator found in the node is serialized under its own name, so the property
			// holds one JSON object keyed by indicator name, replacing any earlier value;
			// updateProject repeats the same computation.
			IndicatorManager indMan = parser.parse(projectNode);
			JSONObject indicatorsJson = new JSONObject();
			for (Map.Entry<String, Indicator> entry : indMan.getIndicators().entrySet()) {
				indicatorsJson.put(entry.getKey(), entry.getValue().toJSON());
			}
			GenericModelHelper.findProperty("indicators", projectNode.getProperty(), true).setValue(indicatorsJson.toString());

			// The user's current knowledge space becomes the new project name and is saved before
			// registration, since the request below and the effective-domain step read the user's
			// current knowledge-space name.
			if (!user.isFake()) {
				GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getUser().getProperty(), true).setValue(name);
				system.updateUser(user, user.getUser());
			}

			// Nodes without an id get project_ followed by a random UUID; every id, given or
			// generated, then passes through toRegexFriendlyName and cleanId before use.
			if (projectNode.getId() == null) {
				projectNode.setId("project_" + UUID.randomUUID());
			}

			String friendlyProjectId = RegExpHelper.toRegexFriendlyName(projectNode.getId());
			friendlyProjectId = CoreGovDriverConnectorUtil.cleanId(friendlyProjectId);
			projectNode.setId(friendlyProjectId);

			if (!user.isFake()) {
				GJaxbAddKnowledgeSpace req = new GJaxbAddKnowledgeSpace();
				req.setNode(projectNode);
				req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				req.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
				req.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());

				// The service-assigned id overwrites the cleaned one, so the returned node carries
				// the stored id; the knowledge space is then attached to the current collaboration
				// and a distance-time matrix set is created for the user.
				GJaxbAddKnowledgeSpaceResponse resp = system.getSystemClient().addKnowledgeSpace(req);
				projectNode.setId(resp.getId());
				system.attachKnowledgeSpaceToCollaboration(user, projectNode.getId(), name);

				GlobalDistanceTimeMatrices.create(user.getUser());
			}

			// EffectiveDomain creation
			getOrCreateEffectiveDomainIfNotExist(user, projectNode, (RIOAbstractProject)projectNode.getUserData("project"), user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName());
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return projectNode;
	}

	// escapes a value placed inside a single-quoted Cypher string literal
	private static String escapeCypherString(String value) {
		// Backslashes are doubled before quotes are escaped; the reverse order would double the
		// backslash just added before each quote. Trace: a\'b becomes a\\'b, then a\\\'b. A null
		// value stays null.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Recomputes the indicators property exactly as addProject does and sends the whole node to
	 * the knowledge-space update for the user's current collaboration and knowledge space. No
	 * duplicate-name check is made here, and the node is returned as modified.
	 */
	@PUT
	@Path("/projects")
	@Consumes({MediaType.APPLICATION_JSON})
	public GJaxbNode updateProject(@Auth DWUser user, GJaxbNode node) throws Exception {
		assert (user != null);
		try {
			// insert indicators information
			IndicatorsAnalyzer parser = new IndicatorsAnalyzer();
			IndicatorManager indMan = parser.parse(node);
			JSONObject indicatorsJson = new JSONObject();
			for (Map.Entry<String, Indicator> entry : indMan.getIndicators().entrySet()) {
				indicatorsJson.put(entry.getKey(), entry.getValue().toJSON());
			}
			GenericModelHelper.findProperty("indicators", node.getProperty(), true).setValue(indicatorsJson.toString());

			GJaxbUpdateKnowledgeSpace req = new GJaxbUpdateKnowledgeSpace();
			req.setNode(node);
			req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			req.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
			req.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());

			system.getSystemClient().updateKnowledgeSpace(req);

		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return node;
	}

	/**
	 * Builds, publishes and caches the project's effective domain, then returns the copy extracted
	 * back from the metamodel service, not the object built here. With no use-case project the
	 * domain comes from the matching definition and is made read-only; with one, from its explicit
	 * domain and package resources, or else from a definition. The cache key uses the passed
	 * knowledge-space name verbatim, while service requests use the regex-friendly name property
	 * of the node.
	 */
	private GJaxbEffectiveDomain getOrCreateEffectiveDomainIfNotExist(DWUser user, GJaxbNode projectNode, RIOAbstractProject project, String collaborationName, String knowledgeSpaceName) throws Exception {
		List<String> selectedDomains = getDomains(projectNode);
		// only one domain is supported
		String currentDomain = selectedDomains.get(0);

		GJaxbEffectiveDomain effDomain;
		if (project == null) {
			GJaxbDomainDefinition knownDomain = null;
			for (GJaxbDomainDefinition dd : EffectiveMetaModelPluginManager.getInstance().getDomainsDefinition()) {
				// Definition names are lowercased but the checked key is not, so a definition
				// named Logistics matches the key logistics but never Logistics; with no match
				// knownDomain stays null and is passed on as is.
				if (dd.getName().toLowerCase().equals(currentDomain)) {
					knownDomain = dd;
					break;
				}
			}

			effDomain = EffectiveMetaModelPluginManager.getInstance().createEffectiveDomainFromDefinition(knownDomain);

			// Every concept and relation, in each package and in the global metamodel, is flagged
			// read-only; this happens only on this branch, not for domains built for a use-case
			// project.
			effDomain.getEffectivePackage().stream().forEach(ep -> {
				ep.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getEffectiveConcept().stream().forEach(ec -> ec.setReadonly(true));
				ep.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRelation().stream().forEach(r -> r.setReadonly(true));
			});
			effDomain.getGlobalEffectiveMetaModel().getEffectiveMetaModel().getEffectiveConcept().stream().forEach(ec -> ec.setReadonly(true));
			effDomain.getGlobalEffectiveMetaModel().getEffectiveMetaModel().getRelation().stream().forEach(r -> r.setReadonly(true));

			// prepare all relation icons
			SVGGenerator svgGen = new SVGGenerator();
			// Icons are scoped by the regex-friendly collaboration name and the regex-friendly
			// value of the node's name property, the same pair the publish request below uses.
			for (GJaxbEffectivePackage effPack : effDomain.getEffectivePackage()) {
				for (GJaxbRelation relation : effPack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRelation()) {
					RIOGAService.generateIcon(svgGen, relation, RegExpHelper.toRegexFriendlyName(collaborationName), RegExpHelper.toRegexFriendlyName(GenericModelHelper.findProperty("name", projectNode.getProperty()).getValue()));
				}
			}
			for (GJaxbRelation relation : effDomain.getGlobalEffectiveMetaModel().getEffectiveMetaModel().getRelation()) {
				RIOGAService.generateIcon(svgGen, relation, RegExpHelper.toRegexFriendlyName(collaborationName), RegExpHelper.toRegexFriendlyName(GenericModelHelper.findProperty("name", projectNode.getProperty()).getValue()));
			}

			// We save the project Domain to the model services
			GJaxbPublishSyncEffectiveDomain publishReq = new GJaxbPublishSyncEffectiveDomain();
			publishReq.setEffectiveDomain(effDomain);
			publishReq.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.models_gov.GJaxbSelectedKnowledgeSpace());
			publishReq.getSelectedKnowledgeSpace().setCollaborationName(RegExpHelper.toRegexFriendlyName(collaborationName));
			publishReq.getSelectedKnowledgeSpace().setKnowledgeName(RegExpHelper.toRegexFriendlyName(GenericModelHelper.findProperty("name", projectNode.getProperty()).getValue()));
			// Publishing comes before caching, and the final extract request reads from the
			// service, so the cached object and the returned object are built separately.
			metaModel.publishSyncEffectiveDomain(user, publishReq);
			EffectiveMetaModelPluginManager.getInstance().setCacheEffectiveDomainByCollaborationAndKnowledge(collaborationName, knowledgeSpaceName, effDomain);
		} else {
			// Branch order: an explicit EFFECTIVE_DOMAIN resource first, then an already cached
			// domain for these names, then a fresh domain from a cloned definition. The project
			// map must hold the EFFECTIVE_DOMAIN key, since its list is read without a null check.
			if (project.getMap().get(GJaxbResourceType.EFFECTIVE_DOMAIN).size() > 0) {
				// the domain is explicitly defined
				GJaxbResourceURLType rscDomain = project.getMap().get(GJaxbResourceType.EFFECTIVE_DOMAIN).get(0);
				// Only the first EFFECTIVE_DOMAIN resource is used; every EFFECTIVE_PACKAGE
				// resource is unmarshalled from its URL and combined with it by
				// createEffectiveDomainFromResources.
				effDomain = XMLJAXBContext.getInstance().unmarshallDocument(URI.create(rscDomain.getUrl()).toURL(), GJaxbEffectiveDomain.class);
				List<GJaxbEffectivePackage> effPackages = new ArrayList<>();
				List<GJaxbResourceURLType> rscPackages = project.getMap().get(GJaxbResourceType.EFFECTIVE_PACKAGE);
				for (GJaxbResourceURLType rscP : rscPackages) {
					effPackages.add(XMLJAXBContext.getInstance().unmarshallDocument(URI.create(rscP.getUrl()).toURL(), GJaxbEffectivePackage.class));
				}
				effDomain = EffectiveMetaModelPluginManager.getInstance().createEffectiveDomainFromResources(effDomain, effPackages);
			} else if (EffectiveMetaModelPluginManager.getInstance().getCacheEffectiveDomainByCollaborationAndKnowledge(collaborationName, knowledgeSpaceName) != null) {
				// on exist deja...
				GJaxbDomainDefinition knownDomain = null;
				// When a domain is already cached, it is rebuilt from the matching definition
				// without cloning it, while the last branch clones the definition found by
				// findDomainDefinition first; neither result is made read-only.
				for (GJaxbDomainDefinition dd : EffectiveMetaModelPluginManager.getInstance().getDomainsDefinition()) {
					if (dd.getName().toLowerCase().equals(currentDomain)) {
						knownDomain = dd;
						break;
					}
				}
				effDomain = EffectiveMetaModelPluginManager.getInstance().createEffectiveDomainFromDefinition(knownDomain);
			} else {
				GJaxbDomainDefinition domainDef = EffectiveMetaModelPluginManager.getInstance().findDomainDefinition(currentDomain);
				GJaxbDomainDefinition domainDefCloned = (GJaxbDomainDefinition) GenericModelHelper.clone(domainDef, domainDef.getClass());
				effDomain = EffectiveMetaModelPluginManager.getInstance().createEffectiveDomainFromDefinition(domainDefCloned);
			}

			// prepare all relation icons
			SVGGenerator svgGen = new SVGGenerator();
			for (GJaxbEffectivePackage effPack : effDomain.getEffectivePackage()) {
				for (GJaxbRelation relation : effPack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRelation()) {
					RIOGAService.generateIcon(svgGen, relation, RegExpHelper.toRegexFriendlyName(collaborationName), RegExpHelper.toRegexFriendlyName(GenericModelHelper.findProperty("name", projectNode.getProperty()).getValue()));
				}
			}
			for (GJaxbRelation relation : effDomain.getGlobalEffectiveMetaModel().getEffectiveMetaModel().getRelation()) {
				RIOGAService.generateIcon(svgGen, relation, RegExpHelper.toRegexFriendlyName(collaborationName), RegExpHelper.toRegexFriendlyName(GenericModelHelper.findProperty("name", projectNode.getProperty()).getValue()));
			}

			// We save the project Domain to the model services
			GJaxbPublishSyncEffectiveDomain publishReq = new GJaxbPublishSyncEffectiveDomain();
			publishReq.setEffectiveDomain(effDomain);
			publishReq.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.models_gov.GJaxbSelectedKnowledgeSpace());
			publishReq.getSelectedKnowledgeSpace().setCollaborationName(RegExpHelper.toRegexFriendlyName(collaborationName));
			publishReq.getSelectedKnowledgeSpace().setKnowledgeName(RegExpHelper.toRegexFriendlyName(GenericModelHelper.findProperty("name", projectNode.getProperty()).getValue()));
			metaModel.publishSyncEffectiveDomain(user, publishReq);
			EffectiveMetaModelPluginManager.getInstance().setCacheEffectiveDomainByCollaborationAndKnowledge(collaborationName, knowledgeSpaceName, effDomain);
		}

		// We extract the whole effective model
		GJaxbExtractSyncEffectiveDomain extractReq = new GJaxbExtractSyncEffectiveDomain();
		// Unlike getAndRefreshEffectiveDomainIfNotExist, this request names the domain and does
		// not set reload; the response's domain is what callers such as findEffectivePackage
		// search.
		extractReq.setDomain(currentDomain);
		extractReq.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.models_gov.GJaxbSelectedKnowledgeSpace());
		extractReq.getSelectedKnowledgeSpace().setCollaborationName(RegExpHelper.toRegexFriendlyName(collaborationName));
		extractReq.getSelectedKnowledgeSpace().setKnowledgeName(RegExpHelper.toRegexFriendlyName(GenericModelHelper.findProperty("name", projectNode.getProperty()).getValue()));
		GJaxbExtractSyncEffectiveDomainResponse extractResp = metaModel.extractSyncEffectiveDomain(user, extractReq);
		return extractResp.getEffectiveDomain();
	}

	/**
	 * Returns the cached domain for the collaboration and knowledge-space names and calls the
	 * service only when nothing is cached or forceToRefresh is true; then it extracts with reload
	 * set and no domain name, caches the result and returns it. It never creates or publishes a
	 * domain, so the project's domain must already exist on the service.
	 */
	private GJaxbEffectiveDomain getAndRefreshEffectiveDomainIfNotExist(DWUser user, GJaxbNode projectNode, RIOAbstractProject project, String collaborationName, String knowledgeSpaceName, boolean forceToRefresh) throws Exception {
		GJaxbEffectiveDomain effDomain = EffectiveMetaModelPluginManager.getInstance().getCacheEffectiveDomainByCollaborationAndKnowledge(collaborationName, knowledgeSpaceName);
		if(effDomain == null || forceToRefresh) {
			// We extract the whole effective model
			GJaxbExtractSyncEffectiveDomain extractReq = new GJaxbExtractSyncEffectiveDomain();
			extractReq.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.models_gov.GJaxbSelectedKnowledgeSpace());
			extractReq.getSelectedKnowledgeSpace().setCollaborationName(RegExpHelper.toRegexFriendlyName(collaborationName));
			extractReq.getSelectedKnowledgeSpace().setKnowledgeName(RegExpHelper.toRegexFriendlyName(GenericModelHelper.findProperty("name", projectNode.getProperty()).getValue()));
			extractReq.setReload(true);
			GJaxbExtractSyncEffectiveDomainResponse extractResp = metaModel.extractSyncEffectiveDomain(user, extractReq);
			EffectiveMetaModelPluginManager.getInstance().setCacheEffectiveDomainByCollaborationAndKnowledge(collaborationName, knowledgeSpaceName, extractResp.getEffectiveDomain());
			effDomain = extractResp.getEffectiveDomain();
		}

		return effDomain;
	}

	/**
	 * Reads the domains property as a JSON object keyed by domain name and keeps the keys whose
	 * entry has checked set to true. Example:
	 * {"logistics":{"checked":true},"health":{"checked":false}} gives [logistics]. getBoolean
	 * throws JSONException when an entry lacks checked, and the assert on exactly one result runs
	 * only under -ea.
	 */
	private List<String> getDomains(GJaxbNode projectNode) {
		List<String> selectedDomains = new ArrayList<>();
		JSONObject domains = new JSONObject(GenericModelHelper.findProperty("domains", projectNode.getProperty()).getValue());
		for (String domain : domains.keySet()) {
			if (domains.getJSONObject(domain).getBoolean("checked")) {
				if (!selectedDomains.contains(domain)) {
					selectedDomains.add(domain);
				}
			}
		}
		assert (selectedDomains.size() == 1);
		return selectedDomains;
	}

	/**
	 * Fetches the knowledge space identified by the qid query parameter, cleaned by cleanId, and
	 * makes it the user's current knowledge space, saving the user with a null caller.
	 */
	@GET
	@Path("/projects/{id}")
	public GJaxbNode getProject(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qid") String qid) throws Exception {
		assert (user != null);

		GJaxbNode project = null;

		try {
			String collaborationName = user.getCurrentCollaborationName();
			String knowledgeSpaceName = user.getCurrentKnowledgeSpaceName();
			// When the user has no current knowledge space, its name is taken from the part of qid
			// after _k__; for p1_c__team_k__demo that is demo. Without _k__, indexOf gives -1 and
			// the substring starts at index 3.
			if (knowledgeSpaceName == null) {
				knowledgeSpaceName = qid.substring(qid.indexOf("_k__") + "_k__".length());
			}

			GJaxbGetKnowledgeSpace req = new GJaxbGetKnowledgeSpace();
			req.setId(CoreGovDriverConnectorUtil.cleanId(qid));
			req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			req.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			req.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

			project = system.getSystemClient().getKnowledgeSpace(req).getNode();

			GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getUser().getProperty(), true).setValue(GenericModelHelper.getName(project));
			system.updateUser(null, user.getUser());
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}

		return project;
	}

	/**
	 * Looks up a project by name in the named collaboration, which may differ from the user's
	 * current one, and only when found makes it the user's current knowledge space.
	 */
	@GET
	@Path("/getProjectByNameInCollaboration")
	public GJaxbNode getProjectByNameInCollaboration(@Auth DWUser user, @QueryParam("projectName") String projectName, @QueryParam("collaborationName") String collaborationName) throws Exception {
		assert (user != null);

		GJaxbNode project = null;

		try {
			GJaxbGetKnowledgeSpaceByNameInCollaboration req = new GJaxbGetKnowledgeSpaceByNameInCollaboration();
			req.setKnowledgeSpaceName(projectName);
			req.setCollaborationName(collaborationName);

			project = system.getSystemClient().getKnowledgeSpaceByNameInCollaboration(req).getNode();
			if (project != null) {
				GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getUser().getProperty(), true).setValue(GenericModelHelper.getName(project));
				system.updateUser(user, user.getUser());
			}
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}

		return project;
	}

	/**
	 * Resolves the project node and returns its effective domain through
	 * getAndRefreshEffectiveDomainIfNotExist, so a cached domain is returned without contacting
	 * the service unless forceToRefresh is true; a missing parameter counts as false.
	 */
	@GET
	@Path("/findEffectiveDomainByProjectId")
	public GJaxbEffectiveDomain findEffectiveDomainByProjectId(@Auth DWUser user, @QueryParam("projectId") String projectId, @QueryParam("forceToRefresh") Boolean forceToRefresh) throws Exception {
		assert (user != null);
		GJaxbEffectiveDomain effDomain = null;
		try {
			String projIdFriendly = projectId;
			// A bare id is qualified as <id>_c__<collaboration>_k__<knowledge space> with
			// regex-friendly names; an id already containing _c__ is used as given, and the result
			// is passed as both id and qid.
			if (!projIdFriendly.contains("_c__")) {
				projIdFriendly = projectId + "_c__" + RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName()) + "_k__" + RegExpHelper.toRegexFriendlyName(user.getCurrentKnowledgeSpaceName());
			}
			GJaxbNode projectNode = system.getKnowledgeSpace(user, projIdFriendly, projIdFriendly);

			// We extract the whole effective model
			if(forceToRefresh == null) {
				forceToRefresh = false;
			}
			effDomain = getAndRefreshEffectiveDomainIfNotExist(user, projectNode, null, user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), forceToRefresh);
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return effDomain;
	}

	/**
	 * Same lookup as findEffectivePackage, but a missing package becomes an exception handed to
	 * manageError.
	 */
	@GET
	@Path("/findEffectivePackageByNameByProjectId")
	public GJaxbEffectivePackage findEffectivePackageByNameByProjectId(@Auth DWUser user, @QueryParam("projectId") String projectId, @QueryParam("category") String category) throws Exception {
		assert (user != null);
		GJaxbEffectivePackage mcv = null;
		try {
			mcv = findEffectivePackage(user, projectId, category);

			if (mcv == null) {
				throw new Exception("Impossible to find effectiveMetaModel");
			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return mcv;
	}

	/**
	 * Synchronized on this instance, so concurrent calls run one at a time. Each call goes through
	 * getOrCreateEffectiveDomainIfNotExist with no project, which rebuilds the domain from its
	 * definition, regenerates icons, republishes and recaches it before extracting; the package is
	 * then chosen by name.
	 */
	public synchronized GJaxbEffectivePackage findEffectivePackage(DWUser user, String projectId, String category) throws Exception {
		String projId = projectId;
		if (!projId.contains("_c__")) {
			// Here the project id is qualified with the raw collaboration and knowledge-space
			// names, not the regex-friendly ones, and that form is what the knowledge-space lookup
			// receives.
			projId = projectId + "_c__" + user.getCurrentCollaborationName() + "_k__" + user.getCurrentKnowledgeSpaceName();
		}
		String projIdFriendly = projectId;
		if (!projIdFriendly.contains("_c__")) {
			projIdFriendly = projectId + "_c__" + RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName()) + "_k__" + RegExpHelper.toRegexFriendlyName(user.getCurrentKnowledgeSpaceName());
		}
		GJaxbNode projectNode = system.getKnowledgeSpace(user, projId, projId);

		// We extract the whole effective model
		GJaxbEffectiveDomain effDomain = getOrCreateEffectiveDomainIfNotExist(user, projectNode, null, user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName());
		// Matching lowercases both sides and then applies toRegexFriendlyName, so a category
		// Process finds a package named process; the first match wins and no match yields null.
		GJaxbEffectivePackage mcv = effDomain.getEffectivePackage().stream().filter(m -> RegExpHelper.toRegexFriendlyName(m.getName().toLowerCase()).equals(RegExpHelper.toRegexFriendlyName(category.toLowerCase()))).findFirst().orElse(null);
		return mcv;
	}

	/**
	 * Returns the complete definition of a remote use case as JSON text: the whole object is
	 * marshalled, then only the value under completeUsecaseDefinition is kept.
	 */
	@POST
	@Path("/downloadRemoteUsecase")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public String downloadRemoteUsecaseString(@Auth DWUser user, GJaxbShortUsecaseDefinitionType ucDef) throws Exception {
		GJaxbCompleteUsecaseDefinition projectDef = downloadRemoteUsecase(user, ucDef);

		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(projectDef)).getJSONObject("completeUsecaseDefinition").toString();
	}

	/**
	 * The download goes through the use-case manager for the version held in the configuration,
	 * and the downloaded project builds the complete definition.
	 */
	public GJaxbCompleteUsecaseDefinition downloadRemoteUsecase(@Auth DWUser user, GJaxbShortUsecaseDefinitionType ucDef) throws Exception {
		RIOAbstractProject project = RIOUsecasesManager.getInstance(this.conf.getVersion()).download(ucDef);
		return project.createCompleteUsecaseDefinition();
	}

	/**
	 * Loads a catalogue use case chosen by friendly name: resources are marked selected as the
	 * client sent them, the project is loaded and its id and name are returned as JSON. There is
	 * no manageError call here, so failures reach the caller as thrown.
	 */
	@POST
	@Path("/loadProjectFromUsecase")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public String loadProjectFromUsecase(@Auth DWUser user, GJaxbCompleteUsecaseDefinition usecase) throws Exception {
		JSONObject response = new JSONObject();

		assert (user != null);
		LOG.debug("usecase: " + usecase);

		RIOAbstractProject project = RIOUsecasesManager.getInstance(this.conf.getVersion()).findAvailableUsecaseByFriendlyName(usecase.getFriendlyName());

		selectUsedResources(project, usecase);

		GJaxbNode projectNode = loadProject(project, user);
		response.put("projectId", projectNode.getId());
		response.put("projectName", GenericModelHelper.getName(projectNode));

		return response.toString();
	}

	/**
	 * Loads a use-case project in stages: the project node via addProject, resource files,
	 * selected models, selected CEP and ML rules, distance-time matrices, game scenarios and
	 * selected time-series backups, all for the user's current collaboration and knowledge space.
	 */
	private GJaxbNode loadProject(RIOAbstractProject project, DWUser user) throws Exception {
		GJaxbNode projectModel = null;

		try {
			// A use case without a project node skips addProject and the user update, so its
			// content lands in whatever knowledge space the user currently has.
			if (project.getProject() != null) {
				LOG.debug("load project: " + project.getUsecaseDef().getName());

				if (!user.isFake()) {
					GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getUser().getProperty(), true).setValue(project.getUsecaseDef().getName());
					system.updateUser(user, user.getUser());
				}

				// Only the first node of the generic model at the project URL is taken; the
				// project user data lets addProject hand the use case's domain and package
				// resources to the effective-domain step.
				projectModel = XMLJAXBContext.getInstance().unmarshallDocument(URI.create(project.getProject().getUrl()).toURL(), GJaxbGenericModel.class).getNode().get(0);
				projectModel.setUserData("project", project);

				addProject(user, projectModel);
			} else {
				LOG.debug("load project as freezed knowledge: " + project.getUsecaseDef().getName());
			}

			// Files are copied after the project exists but before models and rules are created,
			// and this runs for projects with or without a project node.
			copyResourcesInRioResourcesFolder(project, user);

			// Création des models
			List<GJaxbModelURLType> modelsByUrlSelected = new ArrayList<GJaxbModelURLType>();
			// Only selected MODEL resources are sent, each copied into a new GJaxbModelURLType;
			// the one named project is skipped because addProject has already created it.
			project.getMap().get(GJaxbResourceType.MODEL).forEach(r -> {
				if (r.isSelected() && !r.getName().equals("project")) {
					GJaxbModelURLType m = (GJaxbModelURLType) r;
					GJaxbModelURLType model = new GJaxbModelURLType();
					model.setName(m.getName());
					model.setUrl(m.getUrl().toString());
					model.setStatus(m.getStatus());
					model.setCategory(m.getCategory());
					modelsByUrlSelected.add(model);
				}
			});

			models.addModelsFromURL(user, modelsByUrlSelected);

			// Création des configs
			List<GJaxbInterpretationConfig> configs = new ArrayList<>();

			// CEP and ML rules are handled alike: only selected ones are unmarshalled, and all are
			// added together in one addRules call.
			for (GJaxbResourceURLType r : project.getMap().get(GJaxbResourceType.CEP_RULE)) {
				if (r.isSelected()) {
					GJaxbInterpretationConfig rule = XMLJAXBContext.getInstance().unmarshallDocument(URI.create(r.getUrl()).toURL(), GJaxbInterpretationConfig.class);
					configs.add(rule);
				}
			}

			for (GJaxbResourceURLType r : project.getMap().get(GJaxbResourceType.ML_RULE)) {
				if (r.isSelected()) {
					GJaxbInterpretationConfig rule = XMLJAXBContext.getInstance().unmarshallDocument(URI.create(r.getUrl()).toURL(), GJaxbInterpretationConfig.class);
					configs.add(rule);
				}
			}

			interpretationRules.addRules(user, configs);

			// Cached Matrix creation
			for (GJaxbResourceURLType r : project.getMap().get(GJaxbResourceType.DISTANCE_TIME_MATRIX)) {
				// Every DISTANCE_TIME_MATRIX resource is loaded whether selected or not, each
				// stored with GlobalDistanceTimeMatrices.set for the user.
				GJaxbDistanceTimeMatrix cachedMatrixModel = XMLJAXBContext.getInstance().unmarshallDocument(URI.create(r.getUrl()).toURL(), GJaxbDistanceTimeMatrix.class);
				GlobalDistanceTimeMatrices.set(user.getUser(), cachedMatrixModel);
			}

			// Create game scenario
			for (GJaxbResourceURLType r : project.getMap().get(GJaxbResourceType.GAME_SCENARIO)) {
				// Every GAME_SCENARIO resource is loaded regardless of selection. Each dataset a
				// scenario names must exist as a DATASET resource of the project, or loading stops
				// with an exception; its content is namespace-cleaned, gzipped and attached inline
				// with its URL cleared, so the game master receives the data itself.
				GJaxbGameScenario gs = XMLJAXBContext.getInstance().unmarshallDocument(URI.create(r.getUrl()).toURL(), GJaxbGameScenario.class);
				for (GJaxbGameScenario.RealDatasource rds : gs.getRealDatasource()) {
					for (GJaxbDatasetInfo di : rds.getDatasetInfo()) {
						GJaxbResourceURLType dr = project.findResourceByName(di.getName(), GJaxbResourceType.DATASET);
						if (dr == null) {
							throw new Exception("Impossible to find: " + di.getName());
						}
						String buffer = XMLNSCleaner.clean(FileUtil.getContents(URI.create(dr.getUrl()).toURL().openStream()));
						byte[] compressedBuffer = GZipUtil.zip(buffer);
						di.setZip(new DataHandler(new ByteArrayDataSource(compressedBuffer, "application/gzip")));
						di.setUrl(null);
					}
				}
				GJaxbCreateGameScenario createReq = new GJaxbCreateGameScenario();
				createReq.setCollaborationName(user.getCurrentCollaborationName());
				createReq.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
				createReq.setGameScenario(gs);
				this.gmClient.createGameScenario(createReq);
			}

			// Restore time series DB
			for (GJaxbResourceURLType r : project.getMap().get(GJaxbResourceType.BACKUP_DATABASE)) {
				// Only selected BACKUP_DATABASE resources whose name contains influxdb_data are
				// restored, each streamed from its URL into the current collaboration and
				// knowledge space.
				if (r.isSelected() && r.getName().contains("influxdb_data")) {
					GJaxbRestoreTimeSeriesDB restoreReq = new GJaxbRestoreTimeSeriesDB();
					restoreReq.setCollaborationName(user.getCurrentCollaborationName());
					restoreReq.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
					DataHandler dh = new DataHandler(URI.create(r.getUrl()).toURL());
					restoreReq.setZip(dh);
					this.eventProducerAgentManagerClient.restoreTimeSeriesDB(restoreReq);
				}
			}

			return projectModel;
		} catch (Throwable e) {
			e.printStackTrace();
			if (projectModel != null) {
				deleteProject(user, projectModel.getId(), projectModel.getId());
			}
			throw e;
		}
	}

	/**
	 * Copies a use case's files by walking everything under its root directory, inside the
	 * application jar or on disk. Files are sorted by path: those under a resources folder go to
	 * the per-project resources folder, user files go to ./target/listener, and collaboration
	 * models are registered with the user connected to each collaboration.
	 */
	private void copyResourcesInRioResourcesFolder(RIOAbstractProject project, DWUser user) throws MalformedURLException, URISyntaxException, IOException, Exception {
		java.nio.file.Path myPath;
		String rootDir = project.getRootDirectory();
		URL root = null;
		// Embedded use cases are found through the context class loader, all others as plain
		// directories on disk.
		if (project.getUsecaseDef().getLocation().equals(GJaxbLocationType.EMBEDDED)) {
			root = Thread.currentThread().getContextClassLoader().getResource(rootDir);
		} else {
			root = new File(rootDir).toURI().toURL();
		}
		// Target folder names use the world collaboration only when no user is passed, and the
		// knowledge-space folder is named after the use case's friendly name, not the project
		// node's name.
		String friendlyCollaborationName = RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(SystemResource.WORLD_COLLABORATION));
		if (user != null) { // usecases without user can exist
			friendlyCollaborationName = RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName());
		}
		String friendlyKnowledgeSpaceName = RegExpHelper.toRegexFriendlyName(project.getUsecaseDef().getFriendlyName());
		// Copie des ressources
		if (root != null && root.toURI().getScheme().equals("jar")) {
			FileSystem fileSystem = FileSystems.getFileSystem(root.toURI());
			myPath = fileSystem.getPath(rootDir);
		} else {
			myPath = Paths.get(root.toURI());
		}

		Stream<java.nio.file.Path> walk = Files.walk(myPath);
		Iterator<java.nio.file.Path> it = walk.iterator();

		while (it.hasNext()) {
			java.nio.file.Path p = it.next();

			URL url = p.toUri().toURL();
			// shortPath is what follows /META-INF/resources/ in the URL's file part; if that
			// marker is absent, indexOf gives -1 and the cut starts at index 19.
			String shortPath = url.getFile().substring(url.getFile().indexOf("/META-INF/resources/") + "/META-INF/resources/".length(), url.getFile().length());
			// Only paths with a dot after their last slash are handled, which is taken to mean
			// files; directories and files without an extension are passed over.
			if (shortPath.indexOf(".", shortPath.lastIndexOf("/")) > 0) {
				if (shortPath.contains("/resources/")) {

					// Example with friendly name demo: shortPath
					// gind/usecases/demo/resources/img/a.png gives pathAndFileName
					// /resources/img/a.png, path /resources/img/ and fileName a.png, written under
					// RESOURCES_FOLDER/<collaboration>/demo/resources/img/. A leading
					// -uc-resources/gind/usecases/demo/ in path is removed first.
					String pathAndFileName = shortPath.substring(shortPath.indexOf(project.getUsecaseDef().getFriendlyName()) + project.getUsecaseDef().getFriendlyName().length(), shortPath.length());
					String path = pathAndFileName.substring(0, pathAndFileName.lastIndexOf("/") + 1);
					String beginIndex = "-uc-resources/gind/usecases/" + project.getUsecaseDef().getFriendlyName() + "/";
					if (path.indexOf(beginIndex) >= 0) {
						path = path.substring(path.indexOf(beginIndex) + beginIndex.length());
					}
					String fileName = pathAndFileName.substring(pathAndFileName.lastIndexOf("/") + 1, pathAndFileName.length());
					File rscDir = new File(Configuration.RESOURCES_FOLDER + "/" + friendlyCollaborationName + "/" + friendlyKnowledgeSpaceName + "/" + path);
					rscDir.mkdirs();
					File rsc = new File(rscDir, fileName);
					rsc.createNewFile();
					FileUtils.copyURLToFile(url, rsc);
				} else if (url.toString().contains("/users/user_node_") && url.toString().contains(".")) {
					String queryPath = url.toString().substring(url.toString().indexOf("/users/") + "/users/".length());

					File destination = new File("./target/listener", queryPath);
					FileUtils.copyURLToFile(url, destination);
				} else if (url.toString().contains("/collaborations/") && url.toString().contains(".")) {
					// Each Collaboration node of the model is added through the system service,
					// then the user node and one Connected_To edge from the user to each
					// collaboration are added and the whole model is published. All those edges
					// share the id collab_<user id>.
					GJaxbGenericModel collaborationModel = XMLJAXBContext.getInstance().unmarshallDocument(url, GJaxbGenericModel.class);
					GenericModelManager collabManager = new GenericModelManager(collaborationModel);
					List<GJaxbNode> collaborationNodes = collabManager.getNodesByType(new QName("http://fr.belmerix.gind/system", "Collaboration"));
					if (!collaborationNodes.isEmpty()) {
						for (GJaxbNode collaborationNode : collaborationNodes) {
							system.addCollaboration(null, collaborationNode);
						}
						collaborationModel.getNode().add(user.getUser());
						GenericModelManager collabMan = new GenericModelManager(collaborationModel);
						List<GJaxbNode> collabs = collabMan.getNodesByType(new QName("http://fr.belmerix.gind/system", "Collaboration"));
						collabs.forEach(c -> {
							GJaxbEdge connectTo = new GJaxbEdge();
							connectTo.setId("collab_" + user.getUser().getId());
							connectTo.setType(new QName("http://fr.belmerix.gind/system", "Connected_To"));
							connectTo.setSource(user.getUser());
							connectTo.setTarget(c);
							collaborationModel.getEdge().add(connectTo);
						});
						models.publish(null, null, collaborationModel, null, null);
					}
				}
			}

		}
		walk.close();
	}

	/**
	 * Clears every resource's selected flag, then sets it again only for resources the client
	 * marked selected, matched by name and type; resources missing from the request stay
	 * unselected.
	 */
	private void selectUsedResources(RIOAbstractProject internalProject, GJaxbCompleteUsecaseDefinition usecase) {
		internalProject.getMap().values().forEach(rscs -> {
			rscs.forEach(rsc -> {
				rsc.setSelected(false);
			});
		});
		for (GJaxbCompleteUsecaseDefinition.ResourcesByType rscsByType : usecase.getResourcesByType()) {
			for (GJaxbResourceURLType rscBrowser : rscsByType.getResources()) {
				GJaxbResourceURLType rsc = internalProject.findResourceByName(rscBrowser.getName(), rscsByType.getType());
				if (rscBrowser.isSelected()) {
					rsc.setSelected(true);
				}
			}
		}
	}

	/**
	 * Deletes a project and everything tied to it, returning {"projectName": ...}, or {} when the
	 * knowledge space is not found. Cleanup runs with a user built for the deleted project, so its
	 * rules, scenarios and processes are removed even when the caller is working in another
	 * project.
	 */
	@DELETE
	@Path("/projects/{id}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public String deleteProject(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qid") String qid) throws Exception {
		JSONObject resp = new JSONObject();
		try {
			assert (user != null);

			GJaxbNode project = system.getKnowledgeSpace(user, id, qid);
			if (project != null) {
				String projectName = GenericModelHelper.getName(project);

				// The user as in the deleted project, whatever his current knowledge space
				GJaxbNode projectUserNode = new GJaxbNode();
				GenericModelHelper.findProperty("currentCollaborationName", projectUserNode.getProperty(), true).setValue(user.getCurrentCollaborationName());
				GenericModelHelper.findProperty("currentKnowledgeSpaceName", projectUserNode.getProperty(), true).setValue(projectName);
				DWUser projectUser = new DWUser(projectUserNode, true);

				// Delete Rules
				interpretationRules.deleteRules(projectUser, interpretationRules.getRules(projectUser));

				// Delete GameScenarios
				GJaxbDeleteGameScenarios delReq = new GJaxbDeleteGameScenarios();
				delReq.setCollaborationName(projectUser.getCurrentCollaborationName());
				delReq.setKnowledgeSpaceName(projectUser.getCurrentKnowledgeSpaceName());
				this.gmClient.deleteGameScenarios(delReq);

				// Undeploy Processes
				List<ProcessListResponse> list = process.processDeployedList(projectUser);
				// Every process the project reports as deployed is undeployed by the local part of
				// its service QName.
				for (ProcessListResponse respP : list) {
					for (GJaxbDeployResult deploy : respP.getDeployedProcesses().getResult()) {
						GJaxbSampledProcess sampledProcess = new GJaxbSampledProcess();
						sampledProcess.setName(deploy.getServiceQName().getLocalPart());
						process.undeploy(projectUser, sampledProcess);
					}
				}

				// Delete Project Nodes
				String currentKnowledge = RegExpHelper.toRegexFriendlyName(projectName);
				String currentCollaboration = RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName());
				models.query(null, "match (n:`" + currentCollaboration + "`:`" + currentKnowledge + "`) " +
						"detach delete n", null);

				system.deleteKnowledgeSpace(user, id, qid);

				// The caller's current knowledge space is cleared only if it was the deleted
				// project.
				if (projectName.equals(user.getCurrentKnowledgeSpaceName())) {
					GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getUser().getProperty(), true).setValue(null);
					system.updateUser(user, user.getUser());
				}

				// Delete resources folder
				FileUtils.deleteQuietly(new File(Configuration.RESOURCES_FOLDER + "/" + RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName()) + "/" + RegExpHelper.toRegexFriendlyName(projectName)));

				resp.put("projectName", projectName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return resp.toString();

	}

	/**
	 * Clears working data: rules and deployed processes of the user's current knowledge space,
	 * then every graph node and relationship whose nodes are not labelled User or Collaboration,
	 * across all collaborations since the query carries no collaboration label. The current
	 * knowledge space is then cleared and the collaboration's resources folder removed. Returns
	 * {"result":true} on success.
	 */
	@DELETE
	@Path("/resetAll")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public String resetAll(@Auth DWUser user) throws Exception {

		JSONObject resp = new JSONObject();
		try {
			assert (user != null);

			// Delete Rules
			interpretationRules.deleteRules(user, interpretationRules.getRules(user));

			// Undeploy Processes
			List<ProcessListResponse> list = process.processDeployedList(user);
			for (ProcessListResponse respP : list) {
				for (GJaxbDeployResult deploy : respP.getDeployedProcesses().getResult()) {
					GJaxbSampledProcess sampledProcess = new GJaxbSampledProcess();
					sampledProcess.setName(deploy.getServiceQName().getLocalPart());
					process.undeploy(user, sampledProcess);
				}
			}

			// Delete Nodes

			GJaxbGenericModel models = this.models.query(null, "match (n), (n1)-[r]-(n2) where not n:" + Neo4JReqConstant.system("User")
					+ " and not n1:" + Neo4JReqConstant.system("User")
					+ " and not n2:" + Neo4JReqConstant.system("User")
					+ " and not n:" + Neo4JReqConstant.system("Collaboration")
					+ " and not n1:" + Neo4JReqConstant.system("Collaboration")
					+ " and not n2:" + Neo4JReqConstant.system("Collaboration")
					+ " return n1, n2, n, r", null);

			GJaxbSynchronizeRequest m = new GJaxbSynchronizeRequest();
			m.setJsonModel(JSONJAXBContext.getInstance().marshallAnyElement(models));
			this.models.deleteModels(user, Arrays.asList(m));

			GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getUser().getProperty(), true).setValue(null);
			system.updateUser(null, user.getUser());

			// Delete resources folder
			FileUtils.deleteQuietly(new File(Configuration.RESOURCES_FOLDER + "/" + RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName())));

			resp.put("result", true);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}

		return resp.toString();
	}

	/**
	 * Builds a zip of the project: each file is collected as a {fileName, fileContent} object in a
	 * JSON array, and the archive is written only when the response body is streamed. Entries
	 * follow this order: metamodel packages and domain, project and model documents, rules, matrix
	 * cache, game scenarios, optional database backup, then resource files. The domain is fetched
	 * first through getAndRefreshEffectiveDomainIfNotExist, which also fills the cache the model
	 * loops read.
	 */
	@POST
	@Path("/exportProject")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_OCTET_STREAM})
	public Response exportProject(@Auth DWUser user, ExportProjectRequest request) throws Exception {
		Response response = null;

		try {
			// Get Project Models
			GJaxbNode projModel = system.getKnowledgeSpace(user, request.getProjectId(), request.getProjectId());
			GJaxbGenericModel projectModel = new GJaxbGenericModel();
			projectModel.setName(request.getProjectName());
			projectModel.getNode().add(projModel);

			// The stored project id is cut before _c__, e.g. p1_c__team_k__demo is written as p1;
			// an id that starts with _c__ or lacks it is kept whole.
			String shortProjectId = request.getProjectId();
			if (request.getProjectId().indexOf("_c__") > 0) {
				shortProjectId = shortProjectId.substring(0, request.getProjectId().indexOf("_c__"));
			}

			projectModel.getNode().get(0).setId(shortProjectId);
			Document docProject = XMLJAXBContext.getInstance().marshallAnyElement(projectModel);

			JSONArray array = new JSONArray();

			GJaxbEffectiveDomain dom = getAndRefreshEffectiveDomainIfNotExist(user, projModel, null, user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), false);
			// A clone is edited so the cached domain stays whole: each package becomes its own
			// file under metamodel/packages, then the clone loses its global metamodel and
			// packages and is written as metamodel/domain.xml.
			GJaxbEffectiveDomain cloned_domain = (GJaxbEffectiveDomain) GenericModelHelper.clone(dom, dom.getClass());
			for (GJaxbEffectivePackage effP : cloned_domain.getEffectivePackage()) {
				JSONObject fileEffPackage = new JSONObject();
				fileEffPackage.put("fileName", "metamodel/packages/" + effP.getName() + ".xml");
				fileEffPackage.put("fileContent", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(effP)).getBytes());
				array.put(fileEffPackage);
			}

			cloned_domain.setGlobalEffectiveMetaModel(null);
			cloned_domain.getEffectivePackage().clear();

			JSONObject fileEffDomain = new JSONObject();
			fileEffDomain.put("fileName", "metamodel/domain.xml");
			fileEffDomain.put("fileContent", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(cloned_domain)).getBytes());
			array.put(fileEffDomain);

			// Keys become file names under models/ after lowercasing; active models use the
			// package name, frozen ones freezed_<package>, and split-out export packages their
			// package name, so a later entry with the same key replaces an earlier one.
			Map<String, Document> otherModelDocuments = new HashMap<>();
			// Manage active models
			for (GJaxbEffectivePackage mcv : EffectiveMetaModelPluginManager.getInstance().getCacheEffectiveDomainByCollaborationAndKnowledge(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).getEffectivePackage()) {
				String category = mcv.getName();
				GJaxbSynchronizeResponse extractResourcesResp = models.extraction(user, new QName(mcv.getTargetNamespace(), mcv.getName()), null, GJaxbStatusType.ACTIVE, null, null);

				GJaxbGenericModel model = extractResourcesResp.getSyncResponse().getExtractSyncModelResponse().getGenericModel();

				if (extractResourcesResp.getSyncResponse().getExtractSyncModelResponse().getGenericModel() != null) {
					// Manage model with an specific package to export
					extractSpecificExportDocuments(model, otherModelDocuments);

					Document docResources = XMLJAXBContext.getInstance().marshallAnyElement(model);
					otherModelDocuments.put(category, docResources);
				}
			}

			// Manage freezed models
			for (GJaxbEffectivePackage mcv : EffectiveMetaModelPluginManager.getInstance().getCacheEffectiveDomainByCollaborationAndKnowledge(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).getEffectivePackage()) {
				String category = mcv.getName();
				GJaxbSynchronizeResponse extractResourcesResp = models.extraction(user, new QName(mcv.getTargetNamespace(), mcv.getName()), null, GJaxbStatusType.FREEZE, null, null);

				GJaxbGenericModel model = extractResourcesResp.getSyncResponse().getExtractSyncModelResponse().getGenericModel();

				if (extractResourcesResp.getSyncResponse().getExtractSyncModelResponse().getGenericModel() != null) {
					// Manage model with an specific package to export
					extractSpecificExportDocuments(model, otherModelDocuments);

					Document docResources = XMLJAXBContext.getInstance().marshallAnyElement(model);
					otherModelDocuments.put("freezed_" + category, docResources);
				}
			}

			JSONObject fileProject = new JSONObject();
			fileProject.put("fileName", "models/project.xml");
			fileProject.put("fileContent", XMLPrettyPrinter.print(docProject).getBytes());
			array.put(fileProject);
			for (Map.Entry<String, Document> entry : otherModelDocuments.entrySet()) {
				JSONObject fileResources = new JSONObject();
				fileResources.put("fileName", "models/" + entry.getKey().toLowerCase() + ".xml");
				fileResources.put("fileContent", XMLPrettyPrinter.print(entry.getValue()).getBytes());
				array.put(fileResources);
			}

			// Export Rules
			List<GJaxbInterpretationConfig> interpretationConfigs = interpretationRules.getRules(user);
			for (GJaxbInterpretationConfig rule : interpretationConfigs) {
				LOG.debug("exporting rule " + rule.getName());
				// remove the high level interpretation notifier destinations
				for (GJaxbEventAction ea : rule.getEventAction()) {
					ea.getPublishDestination().removeIf(dest -> dest.contains("HighLevelInterpretationNotifier"));
				}
				String pathOfRules = INTERPRETATION_RULES_FOLDER + "/";
				// A rule with an ML config gets its own folder named after the rule; every other
				// rule is written into the shared cep_rules folder.
				if (rule.getMlConfig() != null) {
					pathOfRules += "ml_rules/" + RegExpHelper.toRegexFriendlyName(rule.getName()) + "/";
					JSONObject fileResources = new JSONObject();
					fileResources.put("fileName", pathOfRules + "mlconfig_" + RegExpHelper.toRegexFriendlyName(rule.getName()) + ".xml");
					fileResources.put("fileContent", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(rule)).getBytes());
					array.put(fileResources);
				} else {
					pathOfRules += "cep_rules/";
					JSONObject fileResources = new JSONObject();
					fileResources.put("fileName", pathOfRules + RegExpHelper.toRegexFriendlyName(rule.getName()) + ".xml");
					fileResources.put("fileContent", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(rule)).getBytes());
					array.put(fileResources);
				}
			}

			// Export Matrix Cache
			DistanceTimeMatrix matrixCache = GlobalDistanceTimeMatrices.get(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName());
			if (matrixCache != null) {
				GJaxbDistanceTimeMatrix matrixCacheModel = matrixCache.getCachedMatrix();

				JSONObject fileResources = new JSONObject();
				fileResources.put("fileName", CACHE_MATRIX_PATH);
				fileResources.put("fileContent", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(matrixCacheModel)).getBytes());
				array.put(fileResources);
			}

			// Export Game Scenarios
			String pathOfGameScenarios = "game_scenarios/";
			GJaxbExportGameScenarios exportReq = new GJaxbExportGameScenarios();
			exportReq.setCollaborationName(user.getCurrentCollaborationName());
			exportReq.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			GJaxbExportGameScenariosResponse exportResp = this.gmClient.exportGameScenarios(exportReq);
			for (GJaxbGameScenario gs : exportResp.getGameScenario()) {
				for (GJaxbGameScenario.RealDatasource rds : gs.getRealDatasource()) {
					for (GJaxbDatasetInfo di : rds.getDatasetInfo()) {
						// Each dataset is gunzipped into text and written once under
						// game_scenarios/datasets/<name>.xml; the scenario then points at
						// ./datasets/<name>.xml, relative to its own file, instead of carrying the
						// data inline. containsFile keeps datasets shared by several scenarios
						// from being written twice.
						DataHandler dh = di.getZip();
						String buffer;
						try (InputStream datasetZip = dh.getDataSource().getInputStream()) {
							buffer = GZipUtil.unzip(datasetZip.readAllBytes());
						}
						String datasetName = di.getName();
						di.setZip(null);
						di.setUrl("./datasets/" + datasetName + ".xml");
						JSONObject fileResources = new JSONObject();
						String datasetFileName = pathOfGameScenarios + "datasets/" + di.getName() + ".xml";
						if (!containsFile(array, datasetFileName)) {
							fileResources.put("fileName", datasetFileName);
							fileResources.put("fileContent", buffer.getBytes());
							array.put(fileResources);
						}
					}

				}
				// The scenario id is dropped before writing, and a second scenario with the same
				// name is not written.
				gs.setId(null);
				String gsFileName = pathOfGameScenarios + gs.getName() + ".xml";
				if (!containsFile(array, gsFileName)) {
					JSONObject fileResources = new JSONObject();
					fileResources.put("fileName", gsFileName);
					fileResources.put("fileContent", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(gs)).getBytes());
					array.put(fileResources);
				}
			}

			// Export influxDb Data
			if (user.isAdmin() && request.getOptions().getSaveInfluxDb()) {
				GJaxbBackupTimeSeriesDB backupReq = new GJaxbBackupTimeSeriesDB();
				backupReq.setCollaborationName(user.getCurrentCollaborationName());
				backupReq.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());

				GJaxbBackupTimeSeriesDBResponse backupResp = this.eventProducerAgentManagerClient.backupTimeSeriesDB(backupReq);

				InputStream zip = backupResp.getZip().getInputStream();
				String pathOfDatabase = "database/";
				JSONObject fileResources = new JSONObject();
				String influxDbFileName = pathOfDatabase + "backup/influxdb/influxdb_data.zip";
				fileResources.put("fileName", influxDbFileName);
				fileResources.put("fileContent", IOUtils.toByteArray(zip));
				zip.close();
				array.put(fileResources);
			}

			// Export root resources folders
			File rootDirectory = new File(Configuration.RESOURCES_FOLDER);
			rootDirectory = new File(rootDirectory, RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName()));
			rootDirectory = new File(rootDirectory, RegExpHelper.toRegexFriendlyName(request.getProjectName()));

			IOFileFilter filter = new IOFileFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// don't include hidden files and folders such as .git
					if (name.startsWith(".")) {
						return false;
					} else {
						return true;
					}

				}

				@Override
				public boolean accept(File file) {
					if (file.getName().startsWith(".")) {
						return false;
					} else {
						return true;
					}
				}
			};

			if (rootDirectory.exists() && rootDirectory.isDirectory()) {
				Collection<File> files = FileUtils.listFilesAndDirs(rootDirectory, filter, filter);

				if (files != null && files.size() > 0) {
					for (File file : files) {
						JSONObject fileResources = new JSONObject();
						if (file.isFile()) {
							// The entry path is the part between the project folder name and the
							// file name, with separators turned into slashes and the leading one
							// dropped. Example: .../team/demo/img/a.png gives /img/, then img/, so
							// the entry is img/a.png.
							String path = file.getPath().substring(file.getPath().indexOf(RegExpHelper.toRegexFriendlyName(request.getProjectName())) + RegExpHelper.toRegexFriendlyName(request.getProjectName()).length(), file.getPath().indexOf(file.getName()));
							path = path.replace("\\", "/").substring(1);
							fileResources.put("fileName", path + file.getName());
							fileResources.put("fileContent", FileUtils.readFileToByteArray(file));
							array.put(fileResources);
						}
					}
				}

			}

			// The archive is written only when the container streams the response, after this
			// method returns; the array holds every file's bytes in memory until then, and each
			// entry's content is cast back to byte[].
			StreamingOutput stream = new StreamingOutput() {
				public void write(OutputStream output) throws IOException, WebApplicationException {
					ZipOutputStream zos = new ZipOutputStream(output);
					for (int i = 0; i < array.length(); i++) {
						ZipEntry ze = new ZipEntry(array.getJSONObject(i).getString("fileName"));
						zos.putNextEntry(ze);
						zos.write((byte[]) array.getJSONObject(i).get("fileContent"));
						zos.closeEntry();
					}
					zos.flush();
					zos.close();
				}
			};

			// The download name is the regex-friendly, lowercased project name with .zip appended.
			response = Response.ok(stream).header("Content-Disposition", "attachment; filename=" + RegExpHelper.toRegexFriendlyName(request.getProjectName()).toLowerCase() + ".zip").header("Content-Transfer-Encoding", "binary").build();
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}

		return response;
	}

	/**
	 * Moves every node and edge with a non-blank specific export package out of the model into one
	 * new model per package name, and stores each as a document in otherDocuments under that name.
	 * The passed model is changed in place, so the caller marshals it afterwards without the moved
	 * elements. Example: nodes tagged a, a and b yield two documents, a with two nodes and b with
	 * one.
	 */
	private void extractSpecificExportDocuments(GJaxbGenericModel model, Map<String, Document> otherDocuments) throws Exception {
		Map<String, GJaxbGenericModel> newExportedModels = new HashMap<>();
		for (GJaxbNode n : model.getNode()) {
			if (n.isSetSpecificExportPackage() && !n.getSpecificExportPackage().isBlank()) {
				GJaxbGenericModel newModel = newExportedModels.get(n.getSpecificExportPackage());
				if (newModel == null) {
					newModel = new GJaxbGenericModel();
					newExportedModels.put(n.getSpecificExportPackage(), newModel);
				}
				newModel.getNode().add(n);
			}
		}
		for (GJaxbEdge e : model.getEdge()) {
			if (e.isSetSpecificExportPackage() && !e.getSpecificExportPackage().isBlank()) {
				GJaxbGenericModel newModel = newExportedModels.get(e.getSpecificExportPackage());
				if (newModel == null) {
					newModel = new GJaxbGenericModel();
					newExportedModels.put(e.getSpecificExportPackage(), newModel);
				}
				newModel.getEdge().add(e);
			}
		}
		for (GJaxbGenericModel newModel : newExportedModels.values()) {
			model.getNode().removeIf(n -> GenericModelHelper.contains(n, newModel.getNode()));
			model.getEdge().removeIf(e -> GenericModelHelper.contains(e, newModel.getEdge()));
		}
		for (Map.Entry<String, GJaxbGenericModel> entry : newExportedModels.entrySet()) {
			otherDocuments.put(entry.getKey(), XMLJAXBContext.getInstance().marshallAnyElement(entry.getValue()));
		}
	}

	/**
	 * Linear scan of the collected entries by exact fileName, used to skip duplicate dataset and
	 * scenario files.
	 */
	private boolean containsFile(JSONArray array, String fileName) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject rsc = array.getJSONObject(i);
			if (rsc.getString("fileName").equals(fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Imports an exported zip as a new project: the archive is checked, unpacked into a per-user
	 * folder, read as a use case with all resources selected and loaded through loadProject; the
	 * folder is deleted afterwards either way. Returns the new project's id and name as JSON.
	 */
	@POST
	@Path("/importProject")
	@Consumes({MediaType.MULTIPART_FORM_DATA})
	@Produces({MediaType.APPLICATION_JSON})
	public String importProject(@Auth DWUser user, @FormDataParam("file") InputStream is, @FormDataParam("file") FormDataContentDisposition fileDetail, @QueryParam("data") String data) throws Exception {
		JSONObject response = new JSONObject();

		// The project name is the uploaded file name without its last extension; a name without
		// any dot makes substring throw StringIndexOutOfBoundsException.
		String fileProjectName = fileDetail.getFileName().substring(0, fileDetail.getFileName().lastIndexOf("."));

		// remove (1) when download file twice
		fileProjectName = fileProjectName.replaceAll("(\\s\\(\\d\\))+", "");
		// The regex removes any run of suffixes like " (1)", so demo (1) (2) becomes demo before
		// it is made regex-friendly and used as the folder name.
		fileProjectName = RegExpHelper.toRegexFriendlyName(fileProjectName);

		File userProjectDir = new File(Configuration.RESOURCES_FOLDER + "/users/" + user.getUser().getId() + "/" + fileProjectName);
		// The upload is read fully into memory because it is scanned twice: once by
		// checkArchiveEntries and once by unZip.
		byte[] archive = IOUtils.toByteArray(is);
		checkArchiveEntries(archive, userProjectDir);
		ZipUtil.unZip(new ByteArrayInputStream(archive), userProjectDir);

		// An anonymous subclass with empty init hooks reads the unpacked folder as a use case; it
		// is marked DOWNLOADED so copyResourcesInRioResourcesFolder reads it from disk, and every
		// resource is selected so everything in the archive is loaded.
		RIOAbstractProject internalProject = new RIOAbstractProject(userProjectDir.toString()) {

			@Override
			public void beforeInit() throws Exception {
			}

			@Override
			public void afterInit() throws Exception {
			}
		};
		internalProject.getUsecaseDef().setLocation(GJaxbLocationType.DOWNLOADED);
		internalProject.getMap().forEach((k, v) -> {
			v.forEach(r -> {
				r.setSelected(true);
			});
		});

		GJaxbNode projectNode = null;
		try {
			projectNode = loadProject(internalProject, user);
		} finally {
			// Delete user resources folder, whether the project is loaded or not
			FileUtils.deleteQuietly(userProjectDir);
		}
		// Reached only when loadProject succeeds; a failure propagates after the finally block,
		// with no manageError call.
		response.put("projectId", projectNode.getId());
		response.put("projectName", GenericModelHelper.getName(projectNode));

		return response.toString();
	}

	// every entry of the archive must be extracted inside the given folder
	private static void checkArchiveEntries(byte[] archive, File baseDir) throws IOException {
		// Scans every entry before anything is written and throws IOException for the first one
		// whose normalized target lies outside baseDir. With base /r/users/u1/demo, ../x.txt
		// resolves to /r/users/u1/x.txt and is refused, a/../b.txt becomes /r/users/u1/demo/b.txt
		// and passes, and Path.startsWith compares whole name elements, so /r/users/u1/demo2/x is
		// refused.
		java.nio.file.Path base = baseDir.toPath().toAbsolutePath().normalize();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(archive))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				java.nio.file.Path target = base.resolve(entry.getName()).normalize();
				if (!target.startsWith(base)) {
					throw new IOException("Archive entry outside of target folder: " + entry.getName());
				}
			}
		}
	}

	/**
	 * Writes the project's active models as an Excel workbook: one model per package of the cached
	 * effective domain is extracted, and the writer receives every package's metamodel except the
	 * process package. The cache for the user's current names must be filled, and the project
	 * query must find a node, since get(0) on an empty result throws.
	 */
	@GET
	@Path("/exportExcelData/{projectId}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_OCTET_STREAM})
	public Response exportExcelData(@Auth DWUser user, @PathParam("projectId") String projectId, @QueryParam("projectName") String projectName) throws Exception {
		// Project Model
		GJaxbGenericModel projectModel = models.query(user, "Match (n:`" + user.getCurrentCollaborationName() + "`:`" + user.getCurrentKnowledgeSpaceName() + "` { type : '{" + this.projectEffectiveModeler.getTargetNamespace() + "}Project'}) where n.modelNodeId =~ '.*" + escapeCypherString(projectId) + ".*' return n;", null);
		projectModel.setName(GenericModelHelper.getName(projectModel.getNode().get(0)));

		Map<String, GJaxbGenericModel> otherDocuments = new HashMap<>();
		// Manage active models
		for (GJaxbEffectivePackage mcv : EffectiveMetaModelPluginManager.getInstance().getCacheEffectiveDomainByCollaborationAndKnowledge(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).getEffectivePackage()) {
			String category = mcv.getName();
			GJaxbSynchronizeResponse extractResourcesResp = models.extraction(user, new QName(mcv.getTargetNamespace(), mcv.getName()), null, GJaxbStatusType.ACTIVE, null, null);
			otherDocuments.put(category, extractResourcesResp.getSyncResponse().getExtractSyncModelResponse().getGenericModel());
		}

		List<GJaxbEffectiveMetaModel> effmodels = new ArrayList<>();
		for (GJaxbEffectivePackage mcv : EffectiveMetaModelPluginManager.getInstance().getCacheEffectiveDomainByCollaborationAndKnowledge(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).getEffectivePackage()) {
			//Ignore the model references/process
			if (!mcv.getName().toLowerCase().equals(PluginCollaborativeModel.PROCESS_PACKAGE_NAME.toLowerCase())) {
				effmodels.add(mcv.getEffectiveMetaModelOfPackage().getEffectiveMetaModel());
			}
		}
		ExcelModelWriter writer = new ExcelModelWriter(effmodels.toArray(new GJaxbEffectiveMetaModel[effmodels.size()]));

		ByteArrayOutputStream os = writer.writeInByteArray(otherDocuments.values().toArray(new GJaxbGenericModel[otherDocuments.values().size()]));

		return Response.ok(os.toByteArray(), MediaType.APPLICATION_OCTET_STREAM).build();
	}

	/**
	 * Reads an Excel workbook against the cached metamodels, process package excluded, and
	 * publishes each resulting model into the user's current collaboration and knowledge space.
	 * The data parameter must be JSON with a projectId key, and on success the response is an
	 * empty JSON object.
	 */
	@POST
	@Path("/importExcelData")
	@Consumes({MediaType.MULTIPART_FORM_DATA})
	@Produces({MediaType.APPLICATION_JSON})
	public String importExcelData(@Auth DWUser user, @FormDataParam("file") InputStream is, @FormDataParam("file") FormDataContentDisposition fileDetail, @QueryParam("data") String data) throws Exception {
		JSONObject response = new JSONObject();

		JSONObject dataJson = new JSONObject(data);
		String projectId = dataJson.get("projectId").toString();

		List<GJaxbEffectiveMetaModel> effmodels = new ArrayList<>();
		for (GJaxbEffectivePackage mcv : EffectiveMetaModelPluginManager.getInstance().getCacheEffectiveDomainByCollaborationAndKnowledge(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).getEffectivePackage()) {
			if (!mcv.getName().toLowerCase().equals(PluginCollaborativeModel.PROCESS_PACKAGE_NAME.toLowerCase())) {
				effmodels.add(mcv.getEffectiveMetaModelOfPackage().getEffectiveMetaModel());
			}
		}
		ExcelModelReader excelReader = new ExcelModelReader(effmodels.toArray(new GJaxbEffectiveMetaModel[effmodels.size()]));
		Map<String, GJaxbGenericModel> dataModels = excelReader.read(is);
		// publish extracted dataModels
		for (Map.Entry<String, GJaxbGenericModel> dataModel : dataModels.entrySet()) {
			models.publish(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), dataModel.getValue(), null, null);
		}
		return response.toString();
	}

	/**
	 * Reports whether any ACTIVE node of the current collaboration and knowledge space holds range
	 * values in a metric or indicator property, answering {"hasRanges": true} or {"hasRanges":
	 * false}.
	 */
	@GET
	@Path("/containsRangeOnMetricsOrIndicators/{id}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public String containsRangeOnMetricsOrIndicators(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qid") String qid) throws Exception {
		JSONObject res = new JSONObject();

		String collaborationName = user.getCurrentCollaborationName();
		String knowledgeSpaceName = user.getCurrentKnowledgeSpaceName();

		GJaxbNode project = null;

		try {
			project = system.getKnowledgeSpace(user, id, qid);
			// collect indicators information
			IndicatorsAnalyzer indicatorsAnalyzer = new IndicatorsAnalyzer();
			IndicatorManager indManager = indicatorsAnalyzer.parse(project);
			List<String> metricsOrIndicatorsProperties = new ArrayList<>();
			GJaxbEffectiveDomain effDomain = EffectiveMetaModelPluginManager.getInstance().getCacheEffectiveDomainByCollaborationAndKnowledge(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName());
			GJaxbEffectiveMetaModel effMeta = effDomain.getGlobalEffectiveMetaModel().getEffectiveMetaModel();
			// Metric property names come from every concept of the global effective metamodel,
			// without duplicates; indicator names are then appended as they are, so a name found
			// in both appears twice in the condition, which does not change the result.
			effMeta.getEffectiveConcept().forEach(n -> {
				n.getMetaProperty().forEach(p -> {
					if (p.getType() == GJaxbFormtypeType.METRIC) {
						if (!metricsOrIndicatorsProperties.contains(p.getName())) {
							metricsOrIndicatorsProperties.add(p.getName());
						}
					}
				});
			});
			indManager.getIndicators().keySet().forEach(indicatorName -> {
				metricsOrIndicatorsProperties.add(indicatorName);
			});

			// Each name adds one clause, e.g. speed gives (exists(c.`property_speed`) and
			// c.`property_speed` contains 'ranges') or, and the trailing or is cut off when the
			// query is built.
			StringBuffer condition = new StringBuffer();
			metricsOrIndicatorsProperties.forEach(p -> {
				condition.append("(exists(c.`property_" + p + "`) and c.`property_" + p + "` contains 'ranges') or ");
			});

			// with no metric property nor indicator, no node can hold ranges
			GJaxbGenericModel rangesModel = condition.length() == 0 ? new GJaxbGenericModel() : models.query(user, "match (c:ACTIVE:`" + RegExpHelper.toRegexFriendlyName(collaborationName) + "`:`" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "` ) where " + condition.toString().substring(0, condition.toString().length() - " or ".length()) + " return c;", null);
			if (!rangesModel.getNode().isEmpty()) {
				res.put("hasRanges", true);
			} else {
				res.put("hasRanges", false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return res.toString();
	}
}
