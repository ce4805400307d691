/*
 * Exposes REST endpoints under /{app}/r-ioga/process that turn process models from the user's
 * knowledge space into deployed workflows, campaigns, scenario estimates and merged processes. The
 * run endpoint extracts one process, zips it with the project, risks, functions and resources
 * models gathered by findWorldModels, deploys the zip to the workflow engine, then calls the
 * deployed endpoint synchronously over SOAP and returns the response as JSON. testCampaign hands
 * the same kinds of models to the campaign manager instead of zipping them, then creates and
 * starts the campaign. estimate counts risk scenarios, and merge saves each process returned by
 * the merger service as a new model. Clients, metamodels and the strategy manager are built once
 * in the constructor and shared by every handler method.
 */
package fr.belmerix.gind.r.ioga.resources;

import fr.belmerix.gind.campaign.manager.client.CampaignManagerClient;
import fr.belmerix.gind.campaign.manager.server.ScenarioAnalyzer;
import fr.belmerix.gind.campaignManager.GJaxbCreateCampaign;
import fr.belmerix.gind.campaignManager.GJaxbCreateCampaignResponse;
import fr.belmerix.gind.campaignManager.GJaxbParam;
import fr.belmerix.gind.campaignManager.GJaxbStartCampaign;
import fr.belmerix.gind.campaignManager.data.GJaxbCampaign;
import fr.belmerix.gind.campaignManager.data.GJaxbExperimentalPlan;
import fr.belmerix.gind.campaignManager.data.GJaxbGlobalCampaign;
import fr.belmerix.gind.campaignManager.data.GJaxbProcessToDeploy;
import fr.belmerix.gind.campaignManager.data.GJaxbProperty;
import fr.belmerix.gind.campaignManager.data.GJaxbResourceType;
import fr.belmerix.gind.campaignManager.data.GJaxbSampledProcess;
import fr.belmerix.gind.commons.generic.process.layout.ProcessLayout;
import fr.belmerix.gind.commons.utils.crypt.AES;
import fr.belmerix.gind.commons.utils.cxf.CXFClientHelper;
import fr.belmerix.gind.commons.utils.date.DateHelper;
import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.io.InputZip;
import fr.belmerix.gind.commons.utils.io.ZipUtil;
import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.generic.application.GindPredefinedBusinessApplicationException;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.resources.gov.CoreResource;
import fr.belmerix.gind.generic.application.resources.gov.ModelsResource;
import fr.belmerix.gind.generic.application.resources.gov.bo.Model;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.merger.GJaxbMergeFromDatabase;
import fr.belmerix.gind.gov.merger.GJaxbMergeFromDatabaseResponse;
import fr.belmerix.gind.gov.merger.client.MergerClient;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractModelResponse;
import fr.belmerix.gind.impedances.plugin.AbstractImpedanceRangeStrategyPlugin;
import fr.belmerix.gind.impedances.plugin.ImpedancesRangeStrategyPluginManager;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.ObjectFactory;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaModel;
import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.MetaModelHelper;
import fr.belmerix.gind.r.ioga.resources.bo.merge.MergerParams;
import fr.belmerix.gind.r.ioga.resources.bo.merge.SelectedProcess;
import fr.belmerix.gind.repository.deployer.client.WorkflowClientDeployer;
import fr.belmerix.gind.rio.dw.resources.FileResource;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.we.deployer.GJaxbDeployResult;
import fr.belmerix.gind.workflow.generator.ProcessDeductionHelper;
import fr.belmerix.gind.workflow.report.GJaxbReport;
import fr.belmerix.gind.workflow.report.GJaxbReports;
import fr.gind.emac.defaultprocess.DefaultProcess;
import fr.gind.emac.defaultprocess.data.GJaxbExecType;
import fr.gind.emac.defaultprocess.data.GJaxbRunSync;
import fr.gind.emac.defaultprocess.data.GJaxbRunSyncResponse;
import fr.gind.emac.gov.models_gov.ExtractModelFault;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Path("/{app}/r-ioga/process")
@Api(value = "process")
public class ProcessResource {
	/**
	 * Assigned in the static initializer, after the extra object factories have been registered.
	 */
	private static Logger LOG;

	/**
	 * Supplies the service addresses and ports read by the constructor and handlers:
	 * campaignManager, governance, workflowEngine, websocketCommandServicePort and the host.
	 */
	private Configuration conf = null;

	/**
	 * A single sender used by run for every synchronous workflow call.
	 */
	private SOAPSender sender = new SOAPSender();

	private ModelsResource models = null;

	private CoreResource core = null;

	private ProjectResource project = null;

	private CampaignManagerClient campaignClient = null;

	private MergerClient mergerClient = null;

	/**
	 * Used to extract processes and to lay out merged ones, and attached to each model that merge
	 * saves.
	 */
	private GJaxbEffectiveMetaModel processEffectiveMetaModel = null;

	/**
	 * Stays null when the risk metamodel resource is not on the classpath;
	 * generateScenarioAnalyzer passes it to extraction either way.
	 */
	private GJaxbEffectiveMetaModel risksEffectiveModeler = null;

	/**
	 * deployProcess looks range strategies up here by name when it is given one.
	 */
	private ImpedancesRangeStrategyPluginManager uncertainlyStrategyManager = null;

	static {
		try {
			// Registers the generic model, default-process and campaign-manager object factories
			// with the shared JSON context, so the JSON marshalling done in this class can handle
			// those types.
			JSONJAXBContext.getInstance().addOtherObjectFactory(ObjectFactory.class,
					fr.gind.emac.defaultprocess.data.ObjectFactory.class,
					fr.belmerix.gind.campaignManager.data.ObjectFactory.class);
		} catch (SOAException e) {
			// Rethrown unchecked, which makes class initialization fail.
			throw new RuntimeException(e);
		}
		LOG = LoggerFactory.getLogger(ProcessResource.class.getName());
	}

	public ProcessResource(Configuration configuration, CoreResource core, ModelsResource models,
			ProjectResource project, GJaxbEffectiveMetaModel processEffectiveMetaModel) throws Exception {
		this.conf = configuration;
		this.core = core;
		this.models = models;
		this.project = project;
		this.processEffectiveMetaModel = processEffectiveMetaModel;

		// The campaignManager property is used unchanged as the client address.
		this.campaignClient = new CampaignManagerClient(((String) conf.getProperties().get("campaignManager")));
		this.mergerClient = new MergerClient(((String) conf.getProperties().get("governance")).replace("/gov", "/gov_merger"));

		// The resource is loaded only when this lookup finds it; otherwise risksEffectiveModeler
		// keeps its null value.
		if (Thread.currentThread().getContextClassLoader()
				.getResource("conf/generated/r-ioga/conf/generated/generic-risks/conf/MetaModel.xml") != null) {
			GJaxbMetaModel riskMetaModel = (GJaxbMetaModel) XMLJAXBContext.getInstance()
					.unmarshallDocument(Thread.currentThread().getContextClassLoader()
							.getResource("conf/generated/r-ioga/conf/generated/generic-risks/conf/MetaModel.xml"), GJaxbMetaModel.class);
			this.risksEffectiveModeler = MetaModelHelper.generateEffectiveMetaModel(riskMetaModel);
		}

		this.uncertainlyStrategyManager = new ImpedancesRangeStrategyPluginManager();
	}

	/**
	 * Deploys the sampled process, sends it a runSync request in orchestration mode built from the
	 * input data, and returns the unmarshalled SOAP response re-marshalled as JSON.
	 */
	@POST
	@Path("/run")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String run(@Auth DWUser user, GJaxbSampledProcess sampledProcess) throws Exception {
		// In case of sync request, we get the response from soap, unmarshall it
		// in GJaxb and then marshall it in json
		String json = null;
		try {
			// A null strategy means the deployed model is the extracted process, changed only by
			// its renamed name.
			String endpointAddress = deployProcess(user, sampledProcess, null);

			// Building the request from the input data
			GJaxbRunSync request = new GJaxbRunSync();
			request.setExecutionType(GJaxbExecType.ORCHESTRATION);
			// Each property of each data entry becomes one input element, named after the property
			// model's name and holding its value as text; a property named amount with value 12
			// becomes an amount element in the DefaultProcess namespace containing 12.
			for (GJaxbSampledProcess.InputData inputData : sampledProcess.getInputData()) {
				for (GJaxbSampledProcess.InputData.Data data : inputData.getData()) {
					for (GJaxbProperty prop : data.getProperty()) {
						String inputDataName = prop.getModel().getName();
						String inputDataValue = prop.getModel().getValue();

						// Each element gets its own document so that the document element can be
						// added to the request's any list.
						Document doc = DOMUtil.getInstance().newDocument();
						Element elmt = doc.createElementNS("http://www.emac.gind.fr/DefaultProcess/", inputDataName);

						elmt.setTextContent(inputDataValue);
						doc.appendChild(elmt);
						request.getInputData().getAny().add(doc.getDocumentElement());
					}
				}

			}
			// Getting client and sending Xml data
			DefaultProcess client = (DefaultProcess) CXFClientHelper.getClient(endpointAddress, DefaultProcess.class);
			// The header carries the websocket command endpoint built from the host and the
			// configured port, the current user serialized to JSON and encrypted with AES, and
			// withoutThread set to "true".
			SOAPHeader header = new SOAPHeader(new HashMap<QName, String>() {
				{
					put(new QName("http://fr.belmerix.gind/", "websocketCommandSOAPEndpoint"),
							"http://" + IPUtil.createPrettyHost(conf.getHost(), null, null) + ":"
									+ conf.getProperties().get("websocketCommandServicePort") + "/websocketCommandService");
					put(new QName("http://fr.belmerix.gind/", "currentUser"),
							new AES().encrypt(JSONJAXBContext.getInstance().marshallAnyElement(user.getUser())));
					put(new QName("http://fr.belmerix.gind/", "withoutThread"), "true");

				}
			});

			Document req = XMLJAXBContext.getInstance().marshallAnyElement(request);
			// Sent to the deployed endpoint address with the runSync SOAP action.
			Document soapResp = sender.sendSoapRequest(req, endpointAddress, "http://www.emac.gind.fr/DefaultProcess/runSync",
					header);

			// We need to extract the payload of soap
			Document resp = SOAPHandler.extractPayload(soapResp);

			// Unmarshall data
			GJaxbRunSyncResponse response = (GJaxbRunSyncResponse) XMLJAXBContext.getInstance().unmarshallDocument(resp,
					GJaxbRunSyncResponse.class);
			LOG.debug("response in dw: " + XMLCompactPrinter.print(resp));

			json = JSONJAXBContext.getInstance().marshallAnyElement(response);
			return json;

		} catch (Exception e) {
			// Exceptions from workflow are just SOAPFaultException
			// From these exceptions, we should extract the details to get a
			// clean stacktrace from workflow.

			e.printStackTrace();
			// A SOAP fault whose detail holds a workflowErrorDetails element is rethrown as a
			// business exception combining its message and stacktrace; any other failure,
			// including a fault without that detail, is wrapped as it is, and both give a 500
			// status.
			if (e instanceof SOAPFaultException) {
				SOAPFault sf = ((SOAPFaultException) e).getFault();
				NodeList nl = sf.getDetail() != null ? sf.getDetail().getElementsByTagNameNS("http://www.emac.gind.fr", "workflowErrorDetails") : null;
				Element error = nl != null ? (Element) nl.item(0) : null;
				if (error != null) {
					String message = DOMUtil.getInstance().findFirstElementByNs(error, new QName("http://www.emac.gind.fr", "message"))
							.getTextContent();
					String stacktrace = DOMUtil.getInstance()
							.findFirstElementByNs(error, new QName("http://www.emac.gind.fr", "stacktrace")).getTextContent();
					GindPredefinedBusinessApplicationException newE = new GindPredefinedBusinessApplicationException(
							"Error in workflow execution:\n\nmessage: " + message + "\n\n" + stacktrace);
					throw new GindWebApplicationException(newE, Response.Status.INTERNAL_SERVER_ERROR,
							ReflectionHelper.getCurrentMethod(this));
				}
			}
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR,
					ReflectionHelper.getCurrentMethod(this));
		}
	}

	/**
	 * Builds a zip containing the extracted process as <category>.prio and the four world models
	 * as XML, writes it to ./target/<modelName>.zip, deploys it through the workflow engine's
	 * deployer service, and returns the endpoint address of the deployed process.
	 */
	private String deployProcess(DWUser user, GJaxbSampledProcess sampledProcess, String selectedStrategy) throws Exception {
		GJaxbGenericModel model = extractSingleProcess(user, sampledProcess.getId(), sampledProcess.getName());

		AbstractImpedanceRangeStrategyPlugin strategy = null;
		if (selectedStrategy != null) {
			// An unknown strategy name leaves the model unchanged; a known one replaces it with
			// the first generated model and prefixes that model's name, so strategy S and a
			// generated model named P_u1 give S_P_u1.
			strategy = this.uncertainlyStrategyManager.getRangeStrategies().get(selectedStrategy);
			if (strategy != null) {
				model = strategy.generateModels(model).get(0);
				model.setName(strategy.getName() + "_" + model.getName());
			}
		}

		// ZIP CONTENT
		List<InputZip> zips = new ArrayList<>();
		// The category is trimmed before use, so a category of " process " gives the entry name
		// process.prio.
		zips.add(new InputZip(model.getCategory().trim() + ".prio",
				new ByteArrayInputStream(XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(model)).getBytes())));

		// The world models are fetched again on every deployment.
		Map<String, GJaxbGenericModel> rscs = findWorldModels(user);

		Document docProjects = XMLJAXBContext.getInstance().marshallAnyElement(rscs.get("project"));

		zips.add(new InputZip("project.xml", new ByteArrayInputStream(XMLPrettyPrinter.print(docProjects).getBytes())));

		Document riskProjects = XMLJAXBContext.getInstance().marshallAnyElement(rscs.get("risks"));

		zips.add(new InputZip("risks.xml", new ByteArrayInputStream(XMLPrettyPrinter.print(riskProjects).getBytes())));

		Document functionsProjects = XMLJAXBContext.getInstance().marshallAnyElement(rscs.get("functions"));
		zips.add(new InputZip("functions.xml", new ByteArrayInputStream(XMLPrettyPrinter.print(functionsProjects).getBytes())));

		Document resourcesProjects = XMLJAXBContext.getInstance().marshallAnyElement(rscs.get("resources"));
		zips.add(new InputZip("resources.xml", new ByteArrayInputStream(XMLPrettyPrinter.print(resourcesProjects).getBytes())));

		// END ZIP CONTENT

		WorkflowClientDeployer client = new WorkflowClientDeployer(
				((String) this.conf.getProperties().get("workflowEngine")).replace("WFEngine", "WFEngine_deployerService"));
		// We need to put all resources in the zip
		File parentDir = new File("./target/");
		parentDir.mkdirs();
		// The model name includes the user id added by extractSingleProcess, so two users
		// deploying the same process write different zip files.
		File zip = new File(parentDir, model.getName() + ".zip");
		ZipUtil.zip(zip, model.getName(), zips.toArray(new InputZip[zips.size()]));
		GJaxbDeployResult responseDeploy = null;
		responseDeploy = client.deploy(zip);
		String endpointAddress = responseDeploy.getEndpointAddress();
		return endpointAddress;
	}

	/**
	 * Returns one model per selected process, in the same order; an empty selection gives an empty
	 * list.
	 */
	private List<GJaxbGenericModel> extractSeveralProcesses(DWUser user,
			List<GJaxbExperimentalPlan.SelectedProcess> selectedProcesses) throws Exception {
		List<GJaxbGenericModel> processes = new ArrayList<>();
		for (GJaxbExperimentalPlan.SelectedProcess selectedProcess : selectedProcesses) {
			processes.add(extractSingleProcess(user, selectedProcess.getId(), selectedProcess.getName()));
		}
		return processes;
	}

	private GJaxbGenericModel extractSingleProcess(DWUser user, String processId, String processName) throws Exception {
		// Extraction runs within the user's current collaboration and knowledge space.
		GJaxbGenericModel model = ProcessDeductionHelper.extractProcess(this.core.getCoreClient(), processId,
				this.processEffectiveMetaModel, user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName());
		// The name becomes processName_userId; process Order and user u1 give Order_u1.
		model.setName(processName + "_" + user.getUser().getId());
		return model;
	}

	/**
	 * Counts the scenarios produced from risk management, multiplies by a fixed 500 ms each, and
	 * returns a three-line text report in the "report" field of a JSON object.
	 */
	@POST
	@Path("/estimate")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String estimate(@Auth DWUser user, GJaxbExperimentalPlan experimentalPlan) throws Exception {
		ScenarioAnalyzer scenarioAnalyzer = generateScenarioAnalyzer(user, experimentalPlan);

		ScenarioAnalyzer.ScenarioAnalyzerResult allResults = scenarioAnalyzer.generateAllScenarioFromRiskManagement(false);
		String report = "Number of Scenario found: " + allResults.getNumberOfScenarioFound() + "\n";
		int time = 500;
		report += "Time Estimation by scenario: " + time + " in ms\n";

		// For example, 12 scenarios give 6000 ms, which DateHelper converts to hours, minutes and
		// seconds.
		report += "Time Estimation (hh:mm:ss): " + DateHelper.convertMsToHHMMSS(allResults.getNumberOfScenarioFound() * time);

		JSONObject result = new JSONObject();
		result.put("report", report);
		return result.toString();
	}

	/**
	 * Reads the whole upload as UTF-8, parses it as a global campaign and marshals it back, so the
	 * caller gets the campaign in this context's JSON form and unparseable input yields a 500
	 * error.
	 */
	@POST
	@Path("/uploadExperimentalPlan")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public String uploadExperimentalPlan(@Auth DWUser user, @FormDataParam("file") InputStream is,
			@FormDataParam("file") FormDataContentDisposition fileDetail) throws Exception {
		String json = null;
		try {
			StringWriter writer = new StringWriter();
			IOUtils.copy(is, writer, "utf-8");
			String buffer = writer.toString();
			GJaxbGlobalCampaign campaign = (GJaxbGlobalCampaign) JSONJAXBContext.getInstance().unmarshall(buffer,
					GJaxbGlobalCampaign.class);
			json = JSONJAXBContext.getInstance().marshallAnyElement(campaign);
			return json;
		} catch (Exception e) {
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
	}

	@POST
	@Path("/loadPredefinedExperimentalPlan")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String loadPredefinedExperimentalPlan(@Auth DWUser user, Map<String, Object> jsonObject) throws Exception {
		String json = null;
		try {
			String url = (String) jsonObject.get("url");
			// The url field is resolved through FileResource.resourceURL before being read in
			// full; the content then takes the same parse-and-remarshal path as an uploaded plan.
			URL experimentalPlan = FileResource.resourceURL(url);
			String buffer = FileUtil.getContents(experimentalPlan.openStream());
			GJaxbGlobalCampaign campaign = (GJaxbGlobalCampaign) JSONJAXBContext.getInstance().unmarshall(buffer,
					GJaxbGlobalCampaign.class);
			json = JSONJAXBContext.getInstance().marshallAnyElement(campaign);
			return json;
		} catch (Exception e) {
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
	}

	/**
	 * Stamps the user's id and name on the campaign, extracts every selected process, attaches the
	 * world models, creates the campaign and then starts it; the response holds the new campaign
	 * id and a numberOfScenario of 1.
	 */
	@POST
	@Path("/testCampaign")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String testCampaign(@Auth DWUser user, GJaxbCampaign campaign) throws Exception {
		JSONObject res = new JSONObject();
		try {
			// Generating the campaign
			GJaxbExperimentalPlan experimentalPlan = campaign.getExperimentalPlan();

			GJaxbCreateCampaign request = new GJaxbCreateCampaign();

			campaign.setUserId(user.getUser().getId());
			campaign.setUserName(user.getName());

			// The campaign must be set on the request before createResourcesInCampaign, which adds
			// to request.getCampaign().
			request.setCampaign(campaign);

			List<GJaxbGenericModel> processesModel = extractSeveralProcesses(user, experimentalPlan.getSelectedProcess());
			createResourcesInCampaign(user, processesModel, request);

			GJaxbCreateCampaignResponse response = this.campaignClient.createCampaign(request);

			res.put("campaignId", response.getCampaignId());
			res.put("numberOfScenario", 1);

			// START THE CAMPAIGN
			GJaxbStartCampaign startRequest = new GJaxbStartCampaign();
			// Starting needs the id returned by creation, so the two calls must stay in this
			// order.
			startRequest.setCampaignId(response.getCampaignId());
			// Monitoring is turned off and PRIO is named as the runner.
			GJaxbParam p1 = new GJaxbParam();
			p1.setName("activeMonitoring");
			p1.setValue("false");
			GJaxbParam p2 = new GJaxbParam();
			p2.setName("runner");
			p2.setValue("PRIO");
			startRequest.getParam().add(p1);
			startRequest.getParam().add(p2);
			this.campaignClient.startCampaign(startRequest);

		} catch (Exception e) {
			e.printStackTrace();
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
		return res.toString();
	}

	// Collects the project node and the functions, risks and resources models of the current knowledge space
	private Map<String, GJaxbGenericModel> findWorldModels(DWUser user) throws Exception {
		// Keys project, functions, risks and resources are the names read back by deployProcess
		// and createResourcesInCampaign, so all of them must stay in step.
		Map<String, GJaxbGenericModel> rscs = new HashMap<>();
		// The project is found by the user's currentKnowledgeSpaceName property, and its id is
		// made regex friendly before each metamodel lookup by category.
		GJaxbNode project = this.project.findProjectByName(user,
				GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getUser().getProperty()).getValue());
		GJaxbEffectiveMetaModel functionsModel = this.project.findEffectiveMetaModelByCategoryByProjectId(user,
				RegExpHelper.toRegexFriendlyName(project.getId()), "functions");
		GJaxbEffectiveMetaModel risksModel = this.project.findEffectiveMetaModelByCategoryByProjectId(user,
				RegExpHelper.toRegexFriendlyName(project.getId()), "risks");
		GJaxbEffectiveMetaModel resourcesModel = this.project.findEffectiveMetaModelByCategoryByProjectId(user,
				RegExpHelper.toRegexFriendlyName(project.getId()), "resources");

		// The project entry is a fresh generic model holding only the project node.
		GJaxbGenericModel projectModel = new GJaxbGenericModel();
		projectModel.getNode().add(project);

		GJaxbExtractModelResponse extractFunctionsResp = this.models.extraction(user, functionsModel, null);
		GJaxbExtractModelResponse extractRisksResp = this.models.extraction(user, risksModel, null);
		GJaxbExtractModelResponse extractResourcesResp = this.models.extraction(user, resourcesModel, null);

		rscs.put("project", projectModel);
		rscs.put("functions", extractFunctionsResp.getGenericModel());
		rscs.put("risks", extractRisksResp.getGenericModel());
		rscs.put("resources", extractResourcesResp.getGenericModel());

		return rscs;
	}

	/**
	 * Adds one process-to-deploy per model to the request's campaign, each with the four world
	 * models as other resources and the process itself as process.prio.
	 */
	private void createResourcesInCampaign(DWUser user, List<GJaxbGenericModel> processesModel, GJaxbCreateCampaign request)
			throws Exception {
		// Fetched once per call, so every process-to-deploy refers to the same four model objects.
		Map<String, GJaxbGenericModel> rscs = findWorldModels(user);

		for (GJaxbGenericModel processModel : processesModel) {
			GJaxbProcessToDeploy processToDeploy = new GJaxbProcessToDeploy();
			request.getCampaign().getProcessToDeploy().add(processToDeploy);

			GJaxbResourceType rsc1 = new GJaxbResourceType();
			rsc1.setName("project.xml");
			rsc1.setGenericModel(rscs.get("project"));
			processToDeploy.getOtherResources().add(rsc1);

			GJaxbResourceType rsc2 = new GJaxbResourceType();
			rsc2.setName("risks.xml");
			rsc2.setGenericModel(rscs.get("risks"));
			processToDeploy.getOtherResources().add(rsc2);

			GJaxbResourceType rsc3 = new GJaxbResourceType();
			rsc3.setName("functions.xml");
			rsc3.setGenericModel(rscs.get("functions"));
			processToDeploy.getOtherResources().add(rsc3);

			GJaxbResourceType rsc4 = new GJaxbResourceType();
			rsc4.setName("resources.xml");
			rsc4.setGenericModel(rscs.get("resources"));
			processToDeploy.getOtherResources().add(rsc4);

			GJaxbResourceType rsc5 = new GJaxbResourceType();
			rsc5.setName("process.prio");
			rsc5.setGenericModel(processModel);
			processToDeploy.setProcess(rsc5);

			// The process id and name come from the process node found inside the model, not from
			// the selection.
			GJaxbNode process = ProcessDeductionHelper.findProcess(processModel);
			processToDeploy.setProcessId(process.getId());
			processToDeploy.setProcessName(GenericModelHelper.findProperty("name", process.getProperty()).getValue());
		}
	}

	/**
	 * Extracts the risk model using the metamodel loaded in the constructor, wraps the plan in a
	 * new campaign, and builds an analyzer over them with a null second argument and a false flag.
	 */
	private ScenarioAnalyzer generateScenarioAnalyzer(DWUser user, GJaxbExperimentalPlan experimentalPlan)
			throws ExtractModelFault, Exception {
		GJaxbExtractModelResponse extractRisksResp = this.models.extraction(user, this.risksEffectiveModeler, null);

		GJaxbCampaign campaign = new GJaxbCampaign();
		campaign.setExperimentalPlan(experimentalPlan);
		ScenarioAnalyzer scenarioAnalyzer = new ScenarioAnalyzer(extractRisksResp.getGenericModel(), null, campaign, false);

		return scenarioAnalyzer;
	}

	// Escapes a value placed inside a single-quoted Cypher string literal
	private static String escapeCypherString(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped so that the backslash added for a
		// quote is not doubled again; a'b\ becomes a\'b\\, and null is returned as is.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Runs a Cypher query that follows the treated-by relation from the Implementation Risk node
	 * with the given id to Strategy nodes, both limited to the collaboration and knowledge space
	 * labels, and returns the matched strategies.
	 */
	@Path("/findAssociatedStrategiesToRisk")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbGenericModel findAssociatedStrategiesToRisk(@Auth DWUser user, Map<String, Object> jsonObject) throws Exception {
		GJaxbGenericModel resp = null;
		try {
			// node labels and ids are suffixed with the collaboration and knowledge space names
			String labels = "";
			String collaborationName = (String) jsonObject.get("collaborationName");
			if (collaborationName != null) {
				// Each name becomes a backtick-quoted label with inner backticks doubled;
				// collaboration c1 and knowledge space k1 give :`c1`:`k1`.
				labels += ":`" + collaborationName.replace("`", "``") + "`";
			}
			String knowledgeSpaceName = (String) jsonObject.get("knowledgeSpaceName");
			if (knowledgeSpaceName != null) {
				labels += ":`" + knowledgeSpaceName.replace("`", "``") + "`";
			}
			String riskId = (String) jsonObject.get("riskId");
			// The id gets the same suffixes in the same order, so r1 with c1 and k1 becomes
			// r1_c__c1_k__k1, the form the query matches on modelNodeId.
			if (collaborationName != null) {
				riskId = riskId + "_c__" + collaborationName;
			}
			if (knowledgeSpaceName != null) {
				riskId = riskId + "_k__" + knowledgeSpaceName;
			}

			// Only the risk id is escaped as a quoted literal; the labels were quoted above.
			resp = this.models.query(user,
					"Match (n1" + labels + "{ modelNodeId:'" + escapeCypherString(riskId)
							+ "', type : '{http://fr.belmerix.gind/core-model}Implementation Risk'})-[:`{http://fr.belmerix.gind/core-model}treated by`]->(n2"
							+ labels + " { type : '{http://fr.belmerix.gind/core-model}Strategy'}) return n2;",
					"process");

			return resp;
		} catch (Exception e) {
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
	}

	@POST
	@Path("/merge")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbReports merge(@Auth DWUser user, MergerParams params) throws Exception {
		// Checked only when assertions are enabled in the JVM.
		assert user != null;
		GJaxbMergeFromDatabaseResponse mergeResponse = null;
		try {
			String processMergerMethodString = params.getProcessMergerMethod();
			String currentCollaborationName = user.getCurrentCollaborationName();
			String currentKnowledgeSpaceName = user.getCurrentKnowledgeSpaceName();
			// send the selected processes to the merger service
			GJaxbMergeFromDatabase request = new GJaxbMergeFromDatabase();
			request.setCurrentCollaborationName(currentCollaborationName);
			request.setCurrentKnowledgeSpaceName(currentKnowledgeSpaceName);
			request.setMethod(processMergerMethodString);
			for (SelectedProcess proc : params.getSelectedProcesses()) {
				GJaxbMergeFromDatabase.Process process = new GJaxbMergeFromDatabase.Process();
				process.setProcessId(proc.getProcessId());
				for (String selectedImprover : proc.getSelectedImprovers()) {
					process.getImproverSelected().add(selectedImprover);
				}
				request.getProcess().add(process);
			}
			mergeResponse = this.mergerClient.mergeFromDatabase(request);

			for (GJaxbReport report : mergeResponse.getReports().getReport()) {
				// save model in database
				GJaxbGenericModel process = report.getResult().getGenericModel();

				// organize runs before the model is marshalled below, so whatever it sets on the
				// process is part of the saved JSON.
				ProcessLayout layout = new ProcessLayout(process, this.processEffectiveMetaModel);
				layout.organize();
				LOG.debug(layout.print());
				Model model = new Model();
				model.setEffMetaModel(this.processEffectiveMetaModel);
				model.setCategory("process");
				model.setJsonModel(JSONJAXBContext.getInstance().marshallAnyElement(process));
				// One addModels call per report, so if a later save fails the earlier ones stay
				// saved.
				this.models.addModels(user, Arrays.asList(model));
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}

		// Reached only when the merge call succeeded, since every failure above is rethrown.
		return mergeResponse.getReports();
	}

}
