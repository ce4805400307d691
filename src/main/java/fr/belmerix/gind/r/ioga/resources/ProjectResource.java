/*
 * Serves the REST endpoints for projects: listing, creating, opening, loading from a use case,
 * deleting, and moving projects in and out as zip archives or Excel workbooks. Project nodes and
 * their data live in a graph reached through the models and core collaborators, and files live on
 * disk under ExternalModifierResource.RESOURCES_FOLDER. The shared state is
 * mergedEffectiveMetaModelsByCategoryByProjectId, a cache that holds one merged effective
 * meta-model per category for each project and is filled by
 * createEffectiveMetaModelByCategoryIfNotExist. The open, create and export endpoints fill that
 * cache before reading it. importExcelData reads it without filling it, so an earlier call must
 * already have cached that project. Most endpoints also write the user's currentKnowledgeSpaceName
 * property and save the user node through core.
 */
package fr.belmerix.gind.r.ioga.resources;

import fr.belmerix.gind.commons.generic.process.layout.SVGGenerator;
import fr.belmerix.gind.commons.gis.DistanceTimeMatrix;
import fr.belmerix.gind.commons.gis.GlobalDistanceTimeMatrices;
import fr.belmerix.gind.commons.utils.crypt.AES;
import fr.belmerix.gind.commons.utils.excel.ExcelModelReader;
import fr.belmerix.gind.commons.utils.excel.ExcelModelWriter;
import fr.belmerix.gind.commons.utils.io.ZipUtil;
import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.commons.utils.list.ListUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.data.ceprules.GJaxbCepRule;
import fr.belmerix.gind.distancetimeMatrix.data.GJaxbDistanceTimeMatrix;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.bundles.modifier.ExternalModifierResource;
import fr.belmerix.gind.generic.application.resources.DWApplicationContextResource;
import fr.belmerix.gind.generic.application.resources.gov.CoreResource;
import fr.belmerix.gind.generic.application.resources.gov.ModelsResource;
import fr.belmerix.gind.generic.application.resources.gov.bo.FindParameters;
import fr.belmerix.gind.generic.application.resources.gov.bo.Model;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.impedances.GJaxbImpedanceDefinition;
import fr.belmerix.gind.impedances.GJaxbMetaImpedance;
import fr.belmerix.gind.impedances.plugin.ImpedancesPluginManager;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbEdge;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.MetaModelHelper;
import fr.belmerix.gind.r.ioga.RIOGAService;
import fr.belmerix.gind.r.ioga.resources.bo.BOUsecase;
import fr.belmerix.gind.rio.dw.resources.FileResource;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Each method path below is appended to this prefix, and JSON is the default for both request and
 * response bodies unless a method overrides it.
 */
@Path("/{app}/r-ioga/projects")
@Api(value = "projects")
@Produces("application/json")
@Consumes("application/json")
public class ProjectResource {
	private static Logger LOG = LoggerFactory.getLogger(ProjectResource.class);

	/**
	 * Applied to every merged meta-model by changeApplicationNameOnEffectiveMetaModel before that
	 * model is cached.
	 */
	private String applicationName = null;

	/**
	 * The constructor injects these collaborators. models runs graph queries, extraction, publish
	 * and model deletion; core reads, creates and updates single nodes; interpretationRules lists,
	 * adds and deletes rules.
	 */
	private ModelsResource models = null;
	private CoreResource core = null;
	private InterpretationRulesResource interpretationRules = null;

	/**
	 * Its target namespace forms the node type string used to match projects, for example
	 * "{ns}Project".
	 */
	private GJaxbEffectiveMetaModel projectEffectiveModeler = null;

	/**
	 * Provides the meta-impedance registry and adds impedance properties to the merged
	 * meta-models.
	 */
	private ImpedancesPluginManager impedancesManager = null;
	/**
	 * The pool from which each project picks its meta-models by domain. The constructor replaces
	 * this empty default map with the map it is given.
	 */
	private Map<QName, GJaxbEffectiveMetaModel> allMetaModels = new HashMap<QName, GJaxbEffectiveMetaModel>();

	/**
	 * The outer key is the regex-friendly project id and the inner key is the category. Entries
	 * are written only inside the synchronized builder, and nothing in this class removes them, so
	 * they stay after a project is deleted.
	 */
	protected Map<String, Map<String, GJaxbEffectiveMetaModel>> mergedEffectiveMetaModelsByCategoryByProjectId = new ConcurrentHashMap<String, Map<String, GJaxbEffectiveMetaModel>>();
	
	/**
	 * Used both as the zip entry name in exportProject and as the relative path that importProject
	 * reads, which keeps the export and import in step.
	 */
	private static final String CACHE_MATRIX_PATH = "distance_time_cache_matrix/matrix.xml";

	static {
		// Registers the generic-model and meta-model object factories, so JSONJAXBContext can
		// marshal the meta-model copies and graph models that this class turns into JSON. A
		// failure is rethrown unchecked, so the class fails to initialise.
		try {
			JSONJAXBContext.getInstance().addOtherObjectFactory(
					fr.belmerix.gind.modeler.genericmodel.ObjectFactory.class,
					fr.belmerix.gind.modeler.metamodel.ObjectFactory.class);
		} catch (SOAException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Stores references only. No query runs here, and conf is not kept.
	 */
	public ProjectResource(Configuration conf, String applicationName, Map<QName, GJaxbEffectiveMetaModel> allMetaModels,
			ImpedancesPluginManager impedancesManager, CoreResource core, ModelsResource models,
			InterpretationRulesResource interpretationRules, GJaxbEffectiveMetaModel projectEffectiveModeler)
			throws Exception {
		this.core = core;
		this.models = models;
		this.interpretationRules = interpretationRules;
		this.projectEffectiveModeler = projectEffectiveModeler;
		this.applicationName = applicationName;
		this.impedancesManager = impedancesManager;
		this.allMetaModels = allMetaModels;
	}

	@GET
	@Path("/findProjectsByUser")
	@Consumes("application/json")
	@Produces("application/json")
	public List<GJaxbNode> findProjectsByUser(@Auth DWUser user) throws Exception {
		// Assertions are checked only when the JVM runs with assertions enabled, so a null user is
		// not rejected otherwise.
		assert (user != null && user.getPassword() != null);

		// Find user's knowledge spaces
		String query = "match (u:user { property_email : '" + cypherString(user.getEmail())
				+ "' })-[:`{http://fr.belmerix.gind/system}ConnectedTo`]->(c:collaboration)-[:`{http://fr.belmerix.gind/system}Has`]->(k:knowledge_space) return k";
		// The result holds the knowledge-space nodes connected to any collaboration of the user
		// found by email. A null result gives an empty list.
		GJaxbGenericModel model = models.query(null, query, null);

		// Find Projects from knowledge spaces creating a node for each projects
		List<GJaxbNode> nodes = new ArrayList<>();

		if (model != null) {
			// Each knowledge space's name is taken as a project name, so a project is found only
			// when a Project node has the same name as the space.
			for (GJaxbNode knownledgeSpaceNode : model.getNode()) {
				String projectName = GenericModelHelper.findProperty("name", knownledgeSpaceNode.getProperty())
						.getValue();
				// Matches by the full type string and by the escaped name, across all labels.
				query = "match (n { type : '{" + projectEffectiveModeler.getTargetNamespace()
						+ "}Project', property_name : '" + cypherString(projectName) + "' }) return n";
				GJaxbGenericModel gResp = models.query(null, query, null);
				// Spaces with no matching project add nothing, and several matches are all added.
				if (gResp != null && !gResp.getNode().isEmpty()) {
					nodes.addAll(gResp.getNode());
				}
			}
		}

		return nodes;
	}

	@POST
	@Path("/projects")
	@Consumes("application/json")
	public GJaxbNode addProject(@Auth DWUser user, GJaxbNode node) throws Exception {
		assert (user != null && user.getPassword() != null);

		try {
			// The name is read before the duplicate check because both the check and
			// currentKnowledgeSpaceName use it.
			String name = GenericModelHelper.getName(node);

			// Check if the project already exist
			GJaxbGenericModel model = models.query(user,
					"match (n:project:`" + cypherLabel(user.getCurrentCollaborationName()) + "`) " + "where n.property_name = '"
							+ cypherString(name) + "' " + "return n;",
					null);

			// The duplicate check is limited to nodes labelled with the current collaboration, so
			// the same name in another collaboration does not block creation.
			if (model == null || model.getNode().size() <= 0) {
				// Update currentKnownledgeSpaceName
				GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getUser().getProperty(), true)
						.setValue(name);

				// Create project and effective meta models
				node = core.addNode(user, node);
				// Runs after core.addNode so the cache key comes from the stored node's id. The
				// collaboration is then linked to a knowledge space named after the project, and a
				// distance-time matrix is created for the user.
				createEffectiveMetaModelByCategoryIfNotExist(node);
				connectCollaborationToKnowledgeSpace(user, name);
				GlobalDistanceTimeMatrices.create(user.getUser());

				return node;
			} else {
				// Thrown inside the try, so the duplicate-name case also reaches the client as a
				// 500 through the catch below.
				throw new Exception("A project with the same name '" + name + "' already exist !!!");
			}

		} catch (Exception e) {
			// Every failure, including the duplicate-name case, is wrapped with status 500 and the
			// current method for the error response.
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR,
					ReflectionHelper.getCurrentMethod(this));
		}
	}

	/**
	 * Doubles backslashes before escaping single quotes. In the other order, the backslash added
	 * before a quote would itself be doubled and the quote would end the literal. Example: a\'b
	 * becomes a\\'b and then a\\\'b. A null value stays null, and string concatenation then writes
	 * "null".
	 */
	private static String cypherString(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Doubles backticks so a name keeps its meaning inside a backtick-quoted label. Example: a`b
	 * becomes a``b. A null value stays null.
	 */
	private static String cypherLabel(String value) {
		return value == null ? null : value.replace("`", "``");
	}

	/**
	 * Synchronized so that two requests for the same project cannot both see a miss and build it
	 * twice. The key is the regex-friendly form of the node id, so later lookups that use an id as
	 * received find the entry only when that id already equals its friendly form.
	 */
	private synchronized void createEffectiveMetaModelByCategoryIfNotExist(GJaxbNode project) throws Exception {
		String friendlyProjectId = RegExpHelper.toRegexFriendlyName(project.getId());

		// Is cached ?
		if (mergedEffectiveMetaModelsByCategoryByProjectId.get(friendlyProjectId) == null) {
			// Extract effectiveMM for project
			Map<String, Map<String, List<GJaxbEffectiveMetaModel>>> effectiveMetaModelsByCategoryByProjectId = new HashMap<String, Map<String, List<GJaxbEffectiveMetaModel>>>();
			// A scratch map for this one project, used to group the matching meta-models by
			// category before they are merged.
			effectiveMetaModelsByCategoryByProjectId.put(friendlyProjectId,
					new HashMap<String, List<GJaxbEffectiveMetaModel>>());

			// The "domains" property holds a JSON object of entries like {"checked": true}.
			// Checked domains are selected, and any unchecked domain other than "generic" adds
			// "generic". Example: {"a":{"checked":true},"b":{"checked":false}} gives
			// ["a","generic"], and an unchecked "generic" alone adds nothing.
			JSONObject domains = new JSONObject(
					GenericModelHelper.findProperty("domains", project.getProperty()).getValue());
			List<String> selectedDomains = new ArrayList<String>();
			for (String domain : domains.keySet()) {
				if (domains.getJSONObject(domain).getBoolean("checked")) {
					selectedDomains.add(domain);
				} else {
					if (!domain.equals("generic")) {
						selectedDomains.add("generic");
					}
				}
			}

			// A meta-model joins the project when at least one of its domains is in the selected
			// list, and it is filed under its own category.
			for (GJaxbEffectiveMetaModel metaModel : allMetaModels.values()) {
				List<String> intersectedDomains = ListUtil.intersection(metaModel.getDomain(), selectedDomains);
				if (intersectedDomains.size() > 0) {

					// The list for a category is created the first time a meta-model of that
					// category matches.
					if (effectiveMetaModelsByCategoryByProjectId.get(friendlyProjectId)
							.get(metaModel.getCategory()) == null) {
						effectiveMetaModelsByCategoryByProjectId.get(friendlyProjectId).put(metaModel.getCategory(),
								new ArrayList<GJaxbEffectiveMetaModel>());
					}

					effectiveMetaModelsByCategoryByProjectId.get(friendlyProjectId).get(metaModel.getCategory())
							.add(metaModel);
				}
			}

			// Merge effectiveMM for project
			mergedEffectiveMetaModelsByCategoryByProjectId.put(friendlyProjectId,
					new HashMap<String, GJaxbEffectiveMetaModel>());
			// A category appears only if at least one meta-model matched it, so a project with no
			// matching domain gets an empty inner map.
			for (Entry<String, List<GJaxbEffectiveMetaModel>> entry : effectiveMetaModelsByCategoryByProjectId
					.get(friendlyProjectId).entrySet()) {
				String category = entry.getKey();

				// Put generic metamodels last
				List<GJaxbEffectiveMetaModel> modelsOfCategory = entry.getValue();
				// Moves meta-models whose namespace contains the generic marker to the end of the
				// list. Collections.sort is stable, so the other models keep their order. Example:
				// [G, D1, D2] becomes [D1, D2, G] before the merge.
				Collections.sort(modelsOfCategory, new Comparator<GJaxbEffectiveMetaModel>() {
					@Override
					public int compare(GJaxbEffectiveMetaModel o1, GJaxbEffectiveMetaModel o2) {
						// The namespace is lowercased before the test and the marker is written in
						// lowercase, so the match ignores case.
						if (o1.getName().getNamespaceURI().toLowerCase().contains("http://fr.belmerix.gind/generic")) {
							return o2.getName().getNamespaceURI().toLowerCase().contains("http://fr.belmerix.gind/generic") ? 0 : 1;
						}else if (o2.getName().getNamespaceURI().toLowerCase().contains("http://fr.belmerix.gind/generic")) {
							return -1;
						} else {
							return 0;
						}
					}
				});

				// Folds the sorted list into one meta-model for the category. That single object
				// is what is cached and later served, exported or used for extraction.
				GJaxbEffectiveMetaModel effMModel = MetaModelHelper.mergeEffectiveMetaModel(modelsOfCategory);

				for (GJaxbEdge edge : effMModel.getEdge()) {
					// Icons are generated with the literal application-name placeholder, and the
					// next call applies the real applicationName to the merged model.
					RIOGAService.generateIcon(new SVGGenerator(), "##application_name##", edge);
				}
				DWApplicationContextResource.changeApplicationNameOnEffectiveMetaModel(effMModel, applicationName);
				
				// get metaImpedances selected in project properties
				GJaxbProperty metaImpedancesSelectedProperty = GenericModelHelper.findProperty("impedances selected",
						project.getProperty());
				// The "impedances selected" property has the same {"checked": bool} shape as
				// domains, and it is parsed again for each category.
				Map<String, GJaxbMetaImpedance> metaImpedancesSelected = new HashMap<String, GJaxbMetaImpedance>();
				JSONObject arrayImpSelected = new JSONObject(metaImpedancesSelectedProperty.getValue());

				Iterator<String> keys = arrayImpSelected.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// A checked key must exist in the manager's meta-impedance map, because its
					// model is read straight from the value found there.
					if (arrayImpSelected.getJSONObject(key).getBoolean("checked")) {
						String impedanceName = key;
						metaImpedancesSelected.put(impedanceName, impedancesManager.getMetaImpedances()
								.get(impedanceName).getMetaImpedanceModel());
					}
				}
				
				// Add impedance property to the correspondig resource
				Map<String, GJaxbImpedanceDefinition> impedancesDefSelected = new HashMap<String, GJaxbImpedanceDefinition>();
				// For each selected impedance, a project property with the same name holds the
				// settings that are turned into its definition.
				for (String key : metaImpedancesSelected.keySet()){
					GJaxbProperty impDefProp = GenericModelHelper.findProperty(key,
							project.getProperty());
					GJaxbImpedanceDefinition impDef = impedancesManager.createImpedanceDefinitionFromPropertyType(impDefProp);
					impedancesDefSelected.put(key, impDef); //put the definition name
				}
				
				// Attaches the selected impedances to the merged model, which gives each
				// category's model the impedance properties chosen for the project.
				impedancesManager.addImpedancePropertiesToCorrespondingEffectiveModel(effMModel, metaImpedancesSelected, impedancesDefSelected, project);
				
				// Cache effectiveMM
				mergedEffectiveMetaModelsByCategoryByProjectId.get(friendlyProjectId).put(category, effMModel);
			}
		}
	}

	@GET
	@Path("/projects/{id}")
	public GJaxbNode getProject(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qid") String qid)
			throws Exception {
		assert (user != null && user.getPassword() != null);

		GJaxbNode project = null;
		try {
			// id and qid are passed through as received, with no user, to load the project node.
			project = core.getNode(null, id, qid);

			// Update user with currentKnowledgeSpaceName
			GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getUser().getProperty(), true)
					.setValue(GenericModelHelper.getName(project));
			// The user node is saved before the cache is built, so the current project is recorded
			// even if the meta-model build fails afterward.
			core.updateNode(null, user.getUser());

			createEffectiveMetaModelByCategoryIfNotExist(project);

			return project;
		} catch (Exception e) {
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR,
					ReflectionHelper.getCurrentMethod(this));
		}
	}

	@GET
	@Path("/findProjectByName")
	public GJaxbNode findProjectByName(@Auth DWUser user, @QueryParam("projectName") String projectName)
			throws Exception {
		assert (user != null && user.getPassword() != null);

		GJaxbNode project = null;
		try {

			// Searches project-role nodes whose name property equals projectName, using the status
			// string "ACTIF".
			List<GJaxbNode> projects = core.findNodesByRolesAndOrProperties(null, Arrays.asList("project"),
					FindParameters.convertProperties(
							Arrays.asList(GenericModelHelper.createProperty("name", projectName))),
					"ACTIF");

			// No match becomes a 500 through the catch. With several matches, only the first in
			// list order is used.
			if (projects.isEmpty()) {
				throw new Exception("Impossible to find project with name: " + projectName);
			} else {
				project = projects.get(0);

				// Update user with currentKnowledgeSpaceName
				GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getUser().getProperty(), true)
						.setValue(GenericModelHelper.getName(project));
				core.updateNode(null, user.getUser());

				createEffectiveMetaModelByCategoryIfNotExist(project);

				return project;
			}
		} catch (Exception e) {
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR,
					ReflectionHelper.getCurrentMethod(this));
		}
	}

	@GET
	@Path("/findEffectiveMetaModelByCategoryByProjectId")
	public GJaxbEffectiveMetaModel findEffectiveMetaModelByCategoryByProjectId(@Auth DWUser user,
			@QueryParam("projectId") String projectId, @QueryParam("category") String category) throws Exception {

		assert (user != null && user.getPassword() != null);

		// On a cache miss the full node id is rebuilt from the user's context. Example: projectId
		// "p1", collaboration "c" and knowledge space "k" give "p1_c__c_k__k", which is passed as
		// both id and qid.
		if (mergedEffectiveMetaModelsByCategoryByProjectId.get(projectId) == null) {

			String projId = projectId + "_c__" + user.getCurrentCollaborationName() + "_k__"
					+ user.getCurrentKnowledgeSpaceName();

			GJaxbNode project = core.getNode(null, projId, projId);
			// Resetting the id to projectId makes the builder key the cache on the short form that
			// the lookup below uses.
			project.setId(projectId);
			createEffectiveMetaModelByCategoryIfNotExist(project);
		}

		GJaxbEffectiveMetaModel effMM = mergedEffectiveMetaModelsByCategoryByProjectId.get(projectId).get(category);
		
		// Serializing to JSON and parsing it back gives the caller a separate copy, so edits to
		// the response never change the cached instance.
		if (effMM != null) {
			// don't return pointer to effectiveMetamodel cache
			String buffer = JSONJAXBContext.getInstance().marshallAnyElement(effMM);
			effMM = (GJaxbEffectiveMetaModel) JSONJAXBContext.getInstance().unmarshall(buffer,
					GJaxbEffectiveMetaModel.class);
		}else {
			// An unknown category returns null after this warning.
			LOG.warn(category+" effectiveModel is null !!!");
		}

		return effMM;
	}

	@POST
	@Path("/loadProjectFromUsecase")
	@Consumes("application/json")
	@Produces("application/json")
	public String loadProjectFromUsecase(@Auth DWUser user, BOUsecase usecase) throws Exception {
		JSONObject response = new JSONObject();

		assert (user != null && user.getPassword() != null);

		// Diagnostic output goes to standard output, not to the logger.
		System.out.println("usecase: ");
		System.out.println(usecase);
		System.out.println(usecase.getClass());

		// A use case with a project creates it from the project model at the resolved URL, using
		// its first node. One without a project loads only models, rules and resource files into
		// the current context.
		if (usecase.getProject() != null) {
			LOG.debug("load project: " + usecase.getName());
			// Update user with currentKnowledgeSpaceName
			GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getUser().getProperty(), true)
					.setValue(usecase.getName());
			// Saved before addProject, which also sets the property to the project node's own
			// name.
			core.updateNode(null, user.getUser());

			// create project
			GJaxbGenericModel projectModel = (GJaxbGenericModel) XMLJAXBContext.getInstance()
					.unmarshallDocument(FileResource.resourceURL(usecase.getProject().getModelUrl()),
							GJaxbGenericModel.class);
			// Failures from addProject, including a duplicate name, stop the load here as a 500
			// error.
			addProject(user, projectModel.getNode().get(0));
		} else {
			LOG.debug("load project as freezed knowledge: " + usecase.getName());
		}
		// Add selected model
		models.addModelsFromURL(user, usecase.getModelsSelected());

		// Add selected rules
		interpretationRules.addRulesFromURL(user, usecase.getRulesSelected());

		String projectName = usecase.getName();

		// Upload resources data from usecase manager to server
		String rootDir = usecase.getRootDir();
		// The root folder is resolved through the context class loader. When it lies inside a jar,
		// the path must be built from that jar's zip file system. FileSystems.getFileSystem
		// returns one that is already open and does not open it.
		URL root = Thread.currentThread().getContextClassLoader().getResource(rootDir);
		java.nio.file.Path myPath;
		if (root.toURI().getScheme().equals("jar")) {
			FileSystem fileSystem = FileSystems.getFileSystem(root.toURI());
			myPath = fileSystem.getPath(rootDir);
		} else {
			myPath = Paths.get(root.toURI());
		}
		// The walk yields directories as well as files, and the filter below keeps only the wanted
		// files. The stream is closed after the loop.
		Stream<java.nio.file.Path> walk = Files.walk(myPath);
		Iterator<java.nio.file.Path> it = walk.iterator();

		while (it.hasNext()) {
			java.nio.file.Path p = it.next();
			System.out.println(p);
			URL url = p.toUri().toURL();

			// Keeps the part after "/META-INF/resources/". Example:
			// ".../META-INF/resources/uc/x/resources/img/a.png" gives "uc/x/resources/img/a.png".
			String shortPath = url.getFile().substring(
					url.getFile().indexOf("/META-INF/resources/") + "/META-INF/resources/".length(),
					url.getFile().length());

			// keep only files (with an extension after the last "/") located under a "resources" folder
			if (shortPath.indexOf(".", shortPath.lastIndexOf("/")) > 0 && shortPath.contains("resources")) {

				// Cuts after the last "resources". In the example this gives "/img/a.png", so path
				// is "/img/" and fileName is "a.png".
				String pathAndFileName = shortPath.substring(shortPath.lastIndexOf("resources") + "resources".length(),
						shortPath.length());

				String path = pathAndFileName.substring(0, pathAndFileName.lastIndexOf("/") + 1);
				String fileName = pathAndFileName.substring(pathAndFileName.lastIndexOf("/") + 1,
						pathAndFileName.length());

				// The target is RESOURCES_FOLDER/<collaboration>/<project><path>, with the
				// collaboration and project names in regex-friendly form. This is the same folder
				// that exportProject reads and deleteProject removes.
				File rscDir = new File(ExternalModifierResource.RESOURCES_FOLDER + "/"
						+ RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName()) + "/"
						+ RegExpHelper.toRegexFriendlyName(projectName) + "/" + path);

				// mkdirs also creates missing parents, and the copy below overwrites a file that
				// already exists.
				rscDir.mkdirs();
				File rsc = new File(rscDir, RegExpHelper.toRegexFriendlyName(fileName));
				rsc.createNewFile();
				System.out.println("rsc = " + rsc);

				FileUtils.copyInputStreamToFile(url.openStream(), rsc);

			}
		}
		walk.close();

		// The response carries only the use-case name, which is also the project name used for the
		// resource folder.
		response.put("projectName", projectName);

		return response.toString();
	}

	@DELETE
	@Path("/projects/{id}")
	@Consumes("application/json")
	@Produces("application/json")
	public String deleteProject(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qid") String qid)
			throws Exception {
		JSONObject resp = new JSONObject();

		try {
			assert (user != null && user.getPassword() != null);

			// The project is loaded first because its name selects the graph label, the resource
			// folder and the check on the current knowledge space.
			GJaxbNode project = core.getNode(null, id, qid);
			String projectName = GenericModelHelper.getName(project);
			// delete project interpretation rules (all rules on neo4j (database should be
			// clear)
			interpretationRules.deleteRules(user, interpretationRules.getRules(user));
			// delete project neo4j (database should be clear)
			GJaxbGenericModel models = this.models.query(null, "match (n:`" + cypherLabel(projectName)
					+ "`) optional match (n)-[r]-() return n, r", null);
			// The local variable models hides the field, so the field is reached through this. The
			// matched nodes and relationships are sent back as one JSON model so deleteModels
			// removes them.
			Model m = new Model();
			m.setJsonModel(JSONJAXBContext.getInstance().marshallAnyElement(models));
			this.models.deleteModels(user, Arrays.asList(m));

			// currentKnowledgeSpaceName is cleared only when it names the deleted project.
			if (projectName.equals(user.getCurrentKnowledgeSpaceName())) {
				GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getUser().getProperty(), true)
						.setValue(null);
				core.updateNode(null, user.getUser());
			}

			
			// Delete resources in file
			FileUtils.deleteQuietly(new File(ExternalModifierResource.RESOURCES_FOLDER + "/" +  
					RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName()) + "/" + RegExpHelper.toRegexFriendlyName(projectName)));

			// The response echoes the name of the deleted project.
			resp.put("projectName", projectName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR,
					ReflectionHelper.getCurrentMethod(this));
		}

		return resp.toString();
	}

	@GET
	@Path("/exportProject/{projectId}")
	@Consumes("application/json")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response exportProject(@Auth DWUser user, @PathParam("projectId") String projectId,
			@QueryParam("projectName") String projectName) throws Exception {
		Response response = null;

		try {

			// get project
			GJaxbGenericModel projectModel = models.query(null,
					"match (n:project) where n.modelNodeId =~ '.*" + cypherString(projectId) + ".*' return n;", null);
			// set friendly name to give the file the project name
			projectModel.setName(projectName);
			// Strips the context suffix. Example: "p1_c__c_k__k" becomes "p1". indexOf must be
			// greater than zero, so an id that starts with "_c__" is kept whole.
			String shortProjectId = projectId;
			if (projectId.indexOf("_c__") > 0) {
				shortProjectId = shortProjectId.substring(0, projectId.indexOf("_c__"));
			}

			((GJaxbNode) projectModel.getNode().get(0)).setId(shortProjectId);
			// The short id is set before the cache is built and before the node is marshalled, so
			// the archive's project.xml carries the short id that importProject later uses as its
			// cache key.
			createEffectiveMetaModelByCategoryIfNotExist((GJaxbNode) projectModel.getNode().get(0));
			Document docProject = XMLJAXBContext.getInstance().marshallAnyElement(projectModel);

			// get effectiveModels from project categories and effectiveMetaModel with
			// domains
			Map<String, Document> otherDocuments = new HashMap<String, Document>();

			// Each cached category becomes one extracted resource model, and its document is keyed
			// by category name so the map key later becomes the file name.
			for (Entry<String, GJaxbEffectiveMetaModel> entry : mergedEffectiveMetaModelsByCategoryByProjectId
					.get(shortProjectId).entrySet()) {
				String category = entry.getKey();
				GJaxbEffectiveMetaModel metaModel = entry.getValue();

				GJaxbExtractModelResponse extractResourcesResp = models.extraction(user, metaModel, null);

				Document docResources = XMLJAXBContext.getInstance()
						.marshallAnyElement(extractResourcesResp.getGenericModel());

				otherDocuments.put(category, docResources);
			}

			// get freezed nodes
			GJaxbGenericModel freezedModel = models.query(user, "match (n { node_status: 'FREEZE' }) return n;", null);

			// add freezed nodes model to other documents
			if (freezedModel != null) {
				// Nodes with status FREEZE are exported under the key "freezed_knowledge", so they
				// land in models/freezed_knowledge.xml.
				Document freezedResources = XMLJAXBContext.getInstance()
						.marshallAnyElement(freezedModel);

				otherDocuments.put("freezed_knowledge", freezedResources);
			}

			// Each element holds a fileName and the content as a byte array. The streaming writer
			// turns them into zip entries in insertion order: project, categories, resource files,
			// rules, then the matrix cache.
			JSONArray array = new JSONArray();
			// Save project xml
			JSONObject fileProject = new JSONObject();
			fileProject.put("fileName", "models/project.xml");
			// String.getBytes here uses the platform default charset.
			fileProject.put("fileContent", XMLPrettyPrinter.print(docProject).getBytes());
			array.put(fileProject);

			// Save resource
			for (Entry<String, Document> entry : otherDocuments.entrySet()) {
				JSONObject fileResources = new JSONObject();
				fileResources.put("fileName", "models/" + entry.getKey() + ".xml");
				fileResources.put("fileContent", XMLPrettyPrinter.print(entry.getValue()).getBytes());
				array.put(fileResources);
			}
			
			
			// get folder resources files
			File rootDirectory = new File(ExternalModifierResource.RESOURCES_FOLDER);
			// Mirrors the folder layout that loadProjectFromUsecase writes to, collaboration first
			// and then project.
			rootDirectory = new File(rootDirectory,
					RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName()));
			rootDirectory = new File(rootDirectory, RegExpHelper.toRegexFriendlyName(projectName));


			// Rejects names starting with a dot, both for files and, as the directory filter, for
			// folders, so hidden folders are not entered.
			IOFileFilter filter = new IOFileFilter() {

				@Override
				public boolean accept(File dir, String name) {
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
				// listFilesAndDirs returns the folders too, and only plain files are exported.
				Collection<File> files = FileUtils.listFilesAndDirs(rootDirectory, filter, filter);
				// save file_content in json
				if (files != null && files.size() > 0) {
					for (File file : files) {
						JSONObject fileResources = new JSONObject();
						if (file.isFile()) {
							// Takes the part between the first occurrence of the friendly project
							// name and the file name. Example: ".../c/proj/img/a.png" gives
							// "/img/", which becomes the entry "resources/img/a.png".
							String path = file.getPath().substring(
									file.getPath().indexOf(RegExpHelper.toRegexFriendlyName(projectName))
											+ RegExpHelper.toRegexFriendlyName(projectName).length(),
									file.getPath().indexOf(file.getName()));
							// Windows separators become "/" because zip entry names use forward
							// slashes.
							path = path.replace("\\", "/");
							fileResources.put("fileName", "resources" + path + file.getName());
							fileResources.put("fileContent", FileUtils.readFileToByteArray(file));
							array.put(fileResources);
						}
					}
				}

			}
			/*
			 * Interpretation rules
			 */

			List<GJaxbCepRule> cepRules = interpretationRules.getRules(user);
			for (GJaxbCepRule rule : cepRules) {
				// Before a rule is exported, any publish destination containing
				// "highLevelInterpretationNotifier" is removed from each of its event actions.
				// This changes the rule objects returned by getRules.
				rule.getEventAction().forEach(ea -> {
					ea.getPublishDestination().removeIf(dest -> dest.contains("highLevelInterpretationNotifier"));
				});
				JSONObject fileResources = new JSONObject();
				fileResources.put("fileName",
						"interpretation_rules/" + RegExpHelper.toRegexFriendlyName(rule.getRuleName().getLocalPart())
								+ ".xml");

				fileResources.put("fileContent",
						XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(rule)).getBytes());
				array.put(fileResources);
			}
			
			/*
			 * Distance time matrix cache if exist
			 */
			DistanceTimeMatrix matrixCache = GlobalDistanceTimeMatrices.get(user.getCurrentCollaborationName(),
					user.getCurrentKnowledgeSpaceName());
			// The matrix entry is written only when a matrix exists for the current collaboration
			// and knowledge space, which is why importProject checks whether the file exists.
			if (matrixCache != null) {
				GJaxbDistanceTimeMatrix matrixCacheModel = matrixCache.getCachedMatrix();

				JSONObject fileResources = new JSONObject();
				fileResources.put("fileName", CACHE_MATRIX_PATH);

				fileResources.put("fileContent",
						XMLPrettyPrinter
								.print(XMLJAXBContext.getInstance().marshallAnyElement(matrixCacheModel)).getBytes());
				array.put(fileResources);
			}
			
			
			// stream
			StreamingOutput stream = new StreamingOutput() {

				// Runs when the framework writes the response body, after this method has
				// returned. It reads the array captured at that point.
				public void write(OutputStream output) throws IOException, WebApplicationException {
					// A ZipOutputStream rejects a repeated entry name, so every fileName in the
					// array has to be unique.
					ZipOutputStream zos = new ZipOutputStream(output);

					for (int i = 0; i < array.length(); i++) {
						ZipEntry ze = new ZipEntry(array.getJSONObject(i).getString("fileName"));
						zos.putNextEntry(ze);
						zos.write((byte[]) array.getJSONObject(i).get("fileContent"));
						zos.closeEntry();
					}
					// Closing finishes the zip by writing its central directory, and it also
					// closes the response stream.
					zos.flush();
					zos.close();
				}

			};
			// The download is named after the projectName query parameter, not after the stored
			// node name.
			response = Response.ok(stream).header("Content-Disposition", "attachment; filename=" + projectName + ".zip")
					.header("Content-Transfer-Encoding", "binary").build();

		} catch (Exception e) {
			e.printStackTrace();
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR,
					ReflectionHelper.getCurrentMethod(this));
		}

		return response;

	}

	@POST
	@Path("/importProject")
	@Consumes("multipart/form-data")
	@Produces("application/json")
	public String importProject(@Auth DWUser user, @FormDataParam("file") InputStream is,
			@FormDataParam("file") FormDataContentDisposition fileDetail, @QueryParam("data") String data)
			throws Exception {

		JSONObject response = new JSONObject();

		// The archive name without its extension, in regex-friendly form, names the temporary
		// folder. Example: "proj.zip" uses "proj".
		String fileProjectName = RegExpHelper
				.toRegexFriendlyName(fileDetail.getFileName().substring(0, fileDetail.getFileName().lastIndexOf(".")));

		// A temporary folder per user under RESOURCES_FOLDER/users/<userId>/, which is removed at
		// the end only if the import gets that far.
		File userProjectDir = new File(
				ExternalModifierResource.RESOURCES_FOLDER + "/users/" + user.getUser().getId() + "/" + fileProjectName);

		ZipUtil.unZip(is, userProjectDir);

		File projectFile = new File(userProjectDir, "models/project.xml");

		// unmarshall project model
		GJaxbGenericModel projectModel = (GJaxbGenericModel) XMLJAXBContext.getInstance()
				.unmarshallDocument(projectFile.toURI().toURL(), GJaxbGenericModel.class);

		// Get project name and id
		String projectName = GenericModelHelper.findProperty("name", projectModel.getNode().get(0).getProperty())
				.getValue();

		// The id comes from the archive, and the cache lookup below uses it as is.
		String projectId = projectModel.getNode().get(0).getId();

		response.put("projectId", projectId);
		response.put("projectName", projectName);

		LOG.debug("load project: " + projectName);
		// Update user with currentKnowledgeSpaceName
		GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getUser().getProperty(), true)
				.setValue(projectName);
		// Saved before addProject, whose duplicate-name exception ends the import with the archive
		// already unzipped.
		core.updateNode(null, user.getUser());

		// create project
		addProject(user, projectModel.getNode().get(0));

		// create effective metamodels
		createEffectiveMetaModelByCategoryIfNotExist(projectModel.getNode().get(0));
		// The explicit build above makes sure an entry exists for this node before the categories
		// are read from the cache.
		for (Entry<String, GJaxbEffectiveMetaModel> entry : mergedEffectiveMetaModelsByCategoryByProjectId
				.get(projectId).entrySet()) {
			String category = entry.getKey();

			// Don't process "project" here
			if (!category.toLowerCase().equals("project")) {
				GJaxbEffectiveMetaModel metaModel = entry.getValue();

				// Unmarshall resources model
				File resourcesFile = new File(userProjectDir, "models/" + category + ".xml");
				LOG.debug("load file: models/" + category + ".xml");
				GJaxbGenericModel resourcesModel = (GJaxbGenericModel) XMLJAXBContext.getInstance()
						.unmarshallDocument(resourcesFile.toURI().toURL(), GJaxbGenericModel.class);

				// publish
				models.publish(user.getCurrentCollaborationName(), projectName, resourcesModel, category);
			}

		}

		// import distance time cache matrix (only exported when a cache exists)
		File cacheMatrixFile = new File(userProjectDir, CACHE_MATRIX_PATH);
		if (cacheMatrixFile.exists()) {
			GJaxbDistanceTimeMatrix cachedMatrixModel = (GJaxbDistanceTimeMatrix) XMLJAXBContext.getInstance()
					.unmarshallDocument(cacheMatrixFile.toURI().toURL(), GJaxbDistanceTimeMatrix.class);
			// Restores the cached matrix for the user without recomputing it.
			GlobalDistanceTimeMatrices.set(user.getUser(), cachedMatrixModel);
		}

		File dirResourceProject = new File(ExternalModifierResource.RESOURCES_FOLDER + "/users/" + user.getUser().getId()
				+ "/" + fileProjectName + "/resources");

		if (dirResourceProject != null && dirResourceProject.exists()) {
			// Only subfolders of resources/ are copied, so files placed directly in resources/ are
			// not imported.
			for (File file2 : dirResourceProject.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory();
				}
			})) {
				// The part after the last "resources". Example: ".../proj/resources/img" gives
				// "/img". It is passed through toRegexFriendlyName before it is used as the target
				// subfolder.
				String pathAndFileName = file2.getPath().substring(file2.getPath().lastIndexOf("resources") + "resources".length(), file2.getPath().length());
				FileUtils.copyDirectory(file2, new File(ExternalModifierResource.RESOURCES_FOLDER + "/"+ RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName()) + "/" + RegExpHelper.toRegexFriendlyName(projectName) + "/" + RegExpHelper.toRegexFriendlyName(pathAndFileName) ));
			}
		}

		// delete project temp dir
		FileUtils.deleteQuietly(userProjectDir);
		// The response holds the project id and name read from the archive.
		return response.toString();
	}

	@GET
	@Path("/exportExcelData/{projectId}")
	@Consumes("application/json")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response exportExcelData(@Auth DWUser user, @PathParam("projectId") String projectId,
			@QueryParam("projectName") String projectName) throws Exception {
		// get project
		GJaxbGenericModel projectModel = models
				.query(user,
						"Match (n:`" + cypherLabel(user.getCurrentCollaborationName()) + "`:`"
								+ cypherLabel(user.getCurrentKnowledgeSpaceName()) + "` { type : '{"
								+ projectEffectiveModeler.getTargetNamespace() + "}Project'}) "
								+ "where n.modelNodeId =~ '.*" + cypherString(projectId) + ".*' " + "return n;",
						null);

		// The workbook model takes the name of the first matching project node, which must exist.
		projectModel.setName(GenericModelHelper.getName(projectModel.getNode().get(0)));
		// Unlike exportProject, the key here is the regex-friendly form of the full projectId,
		// with no suffix stripped.
		String shortProjectId = RegExpHelper.toRegexFriendlyName(projectId);
		projectModel.getNode().get(0).setId(shortProjectId);
		createEffectiveMetaModelByCategoryIfNotExist(projectModel.getNode().get(0));
		// get effectiveModels by categories depending on project id
		Map<String, GJaxbGenericModel> otherDocuments = new HashMap<String, GJaxbGenericModel>();
		for (Entry<String, GJaxbEffectiveMetaModel> entry : mergedEffectiveMetaModelsByCategoryByProjectId
				.get(shortProjectId).entrySet()) {
			String category = entry.getKey();
			GJaxbEffectiveMetaModel metaModel = entry.getValue();

			GJaxbExtractModel extractResourcesReq = new GJaxbExtractModel();
			extractResourcesReq.setAuthInfo(new AES().encrypt(user.getEmail() + ":" + user.getPassword()));
			extractResourcesReq.setEffectiveMetaModel(metaModel);
			extractResourcesReq.setViewName(category);
			extractResourcesReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			extractResourcesReq.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
			extractResourcesReq.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());

			// One extracted model per category. Each becomes workbook data through the writer
			// below.
			GJaxbExtractModelResponse extractResourcesResp = models.extraction(user, metaModel, null);

			otherDocuments.put(category, extractResourcesResp.getGenericModel());
		}

		// Create ExcelModelWriter and save to ByteArrayOutputStream
		List<GJaxbEffectiveMetaModel> effmodels = mergedEffectiveMetaModelsByCategoryByProjectId.get(shortProjectId)
				.values().stream().filter(effm -> !effm.getCategory().toLowerCase().equals("process"))
				.collect(Collectors.toList());
		// Process-category meta-models are left out of the sheet definitions, while their
		// extracted data is still passed to writeInByteArray.
		ExcelModelWriter writer = new ExcelModelWriter(effmodels.toArray(new GJaxbEffectiveMetaModel[effmodels.size()]));

		ByteArrayOutputStream os = writer.writeInByteArray(
				otherDocuments.values().toArray(new GJaxbGenericModel[otherDocuments.values().size()]));

		// The whole workbook is buffered in memory and sent as raw bytes with no file-name header.
		return Response.ok(os.toByteArray(), MediaType.APPLICATION_OCTET_STREAM).build();
	}

	@POST
	@Path("/importExcelData")
	@Consumes("multipart/form-data")
	@Produces("application/json")
	public String importExcelData(@Auth DWUser user, @FormDataParam("file") InputStream is,
			@FormDataParam("file") FormDataContentDisposition fileDetail, @QueryParam("data") String data)
			throws Exception {

		JSONObject response = new JSONObject();

		// 1. Get projectId
		JSONObject dataJson = new JSONObject(data);
		// The data query parameter must be JSON with a projectId entry, or parsing fails before
		// the upload is read.
		String projectId = dataJson.get("projectId").toString();
		String shortProjectId = projectId;
		// Same suffix stripping as exportProject, so "p1_c__c_k__k" becomes "p1".
		if (projectId.indexOf("_c__") > 0) {
			shortProjectId = shortProjectId.substring(0, projectId.indexOf("_c__"));
		}

		// Reads the cache without building it, so the project must already be cached under its
		// short id.
		List<GJaxbEffectiveMetaModel> effmodels = mergedEffectiveMetaModelsByCategoryByProjectId.get(shortProjectId)
				.values().stream().filter(effm -> !effm.getCategory().toLowerCase().equals("process"))
				.collect(Collectors.toList());

		// create ExcelModelReader
		ExcelModelReader excelReader = new ExcelModelReader(
				effmodels.toArray(new GJaxbEffectiveMetaModel[effmodels.size()]));

		// The reader maps each category name to the model built from the uploaded workbook.
		Map<String, GJaxbGenericModel> dataModels = excelReader.read(is);

		for (Entry<String, GJaxbGenericModel> dataModel : dataModels.entrySet()) {
			// Each category is published into the current knowledge space, not into one named
			// after the project.
			models.publish(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), dataModel.getValue(),
					dataModel.getKey());
		}

		// Always returns an empty JSON object.
		return response.toString();
	}

	@GET
	@Path("/connectCollaborationToKnowledgeSpace")
	@Consumes("application/json")
	@Produces("application/json")
	public String connectCollaborationToKnowledgeSpace(@Auth DWUser user,
			@QueryParam("knowledgeSpaceName") String knowledgeSpaceName) throws Exception {
		JSONObject res = new JSONObject();

		// The existing Has link between this collaboration and the knowledge space is deleted
		// before the merge. This leaves exactly one link, carrying the type property set in the
		// merge, and does nothing when the link is absent.
		String collaborationName = user.getCurrentCollaborationName();

		// First: delete link Collaboname has knowledge Space
		models.query(user, "match (c:collaboration { property_name : '" + cypherString(collaborationName)
				+ "' })-[r:`{http://fr.belmerix.gind/system}Has` { type : '{http://fr.belmerix.gind/system}Has' } ]->(k:knowledge_space  { property_name : '"
				+ cypherString(knowledgeSpaceName) + "' }) delete r", null);

		// Connect the knowledgeSpace
		models.query(user, "match (c:collaboration { property_name : '" + cypherString(collaborationName)
				+ "' }), (k:knowledge_space { property_name : '" + cypherString(knowledgeSpaceName) + "' }) "
				+ "merge (c)-[:`{http://fr.belmerix.gind/system}Has` { type : '{http://fr.belmerix.gind/system}Has' } ]->(k)",
				null);

		// Update user with currentKnowledgeSpaceName
		GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getUser().getProperty(), true)
				.setValue(knowledgeSpaceName);
		// Saving the user makes the newly connected knowledge space the current one for later
		// requests.
		core.updateNode(null, user.getUser());

		return res.toString();
	}

}
