/*
 * Exposes REST endpoints that deploy process models to workflow engines, run them synchronously or
 * asynchronously over SOAP, query and subscribe to their monitoring data, and pause, resume,
 * cancel or delete running instances. Deployment extracts a process model for the user's current
 * collaboration and knowledge space, zips it under ./target with the project, objectives and
 * context-partners world models, and passes the archive to a dispatcher that is created lazily and
 * shared statically. The run endpoints deploy on demand when no endpoint address is given, wrap
 * each input property as its own XML element and send context values in SOAP headers. Campaign
 * endpoints gather the same world models for each selected process and hand them to the campaign
 * manager, while estimate counts risk scenarios instead. Each endpoint catches its exceptions,
 * prints them and passes them to GindWebApplicationException.manageError.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.campaign.manager.client.CampaignManagerClient;
import fr.belmerix.gind.campaign.manager.server.ScenarioAnalyzer;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbCreateCampaign;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbCreateCampaignResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbParam;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbStartCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbExperimentalPlan;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbGlobalCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbProcessToDeploy;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbProperty;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbResourceType;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbSampledProcess;
import fr.belmerix.gind.commons.utils.date.DateHelper;
import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.io.InputZip;
import fr.belmerix.gind.commons.utils.io.ZipUtil;
import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.event.consumer.NotificationConsumerWebService;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatus;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatusResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbSynchronizeResponse;
import fr.belmerix.gind.indicators.plugin.IndicatorsRangeStrategyPluginManager;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.monitoring.client.ProcessMonitoringClient;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetExchanges;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetExchangesResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstanceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstances;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstancesResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbInstanceInfo;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnExchangesOfInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnExchangesOfInstanceResponse;
import fr.belmerix.gind.repository.deployer.client.WorkflowClientDeployer;
import fr.belmerix.gind.repository.deployer.dispatch.DispatcherManager;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.rio.dw.resources.bo.ProcessListResponse;
import fr.belmerix.gind.rio.dw.resources.bo.RunProcessRequest;
import fr.belmerix.gind.rio.dw.resources.bo.SubscribeExchangesByInstanceRequest;
import fr.belmerix.gind.rio.dw.resources.gov.CoreResource;
import fr.belmerix.gind.rio.dw.resources.gov.ModelsResource;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;
import fr.belmerix.gind.we.command.GJaxbCancel;
import fr.belmerix.gind.we.command.GJaxbCancelResponse;
import fr.belmerix.gind.we.command.GJaxbDelete;
import fr.belmerix.gind.we.command.GJaxbDeleteResponse;
import fr.belmerix.gind.we.command.GJaxbGetProcessModels;
import fr.belmerix.gind.we.command.GJaxbGetProcessModelsResponse;
import fr.belmerix.gind.we.command.GJaxbPause;
import fr.belmerix.gind.we.command.GJaxbPauseResponse;
import fr.belmerix.gind.we.command.GJaxbResume;
import fr.belmerix.gind.we.command.GJaxbResumeResponse;
import fr.belmerix.gind.we.deployer.GJaxbDeployResult;
import fr.belmerix.gind.we.deployer.GJaxbGetProcess;
import fr.belmerix.gind.we.deployer.GJaxbGetProcessResponse;
import fr.belmerix.gind.we.deployer.GJaxbListProcesses;
import fr.belmerix.gind.we.deployer.GJaxbListProcessesResponse;
import fr.belmerix.gind.we.deployer.GJaxbUndeployResponse;
import fr.belmerix.gind.workflow.command.client.ProcessClientCommand;
import fr.belmerix.gind.workflow.deduction.ProcessDeductionHelper;
import fr.belmerix.gind.campaign.manager.CampaignManagerItf;
import fr.gind.emac.defaultprocess.data.GJaxbExecType;
import fr.gind.emac.defaultprocess.data.GJaxbRunASync;
import fr.gind.emac.defaultprocess.data.GJaxbRunASyncResponse;
import fr.gind.emac.defaultprocess.data.GJaxbRunSync;
import fr.gind.emac.defaultprocess.data.GJaxbRunSyncResponse;
import fr.gind.emac.processmonitoring.ProcessMonitoringItf;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every endpoint path below is relative to this template. No method binds the {app} segment as a
 * parameter, so it only takes part in routing.
 */
@Path(value = "/{app}/r-ioga/process")
public class ProcessResource {
	private static Logger LOG = LoggerFactory.getLogger(ProcessResource.class.getName());

	/**
	 * Supplies the host, the property map (client addresses and ports) and the map objects the
	 * dispatcher is built from.
	 */
	private Configuration conf = null;

	/**
	 * A single sender, built with no interceptors, is shared by runSync and runASync for every
	 * request.
	 */
	private SOAPSender sender = new SOAPSender(new SOAPInterceptor[0]);

	/**
	 * Its first address is the default consumer in subscribeExchangesByInstance when the caller
	 * gives no callback.
	 */
	private NotificationConsumerWebService monitoringConsumer = null;

	/**
	 * Used for model extraction, status cloning and graph queries, and it also provides the models
	 * client used to extract processes.
	 */
	private ModelsResource models = null;

	private CoreResource core = null;

	/**
	 * Read by findWorldModels to find the project node. It can be replaced after construction
	 * through setProject.
	 */
	private ProjectResource project = null;

	/**
	 * Built in the constructor from the "campaign-manager" property and used by testCampaign to
	 * create and start campaigns.
	 */
	private CampaignManagerItf campaignClient = null;

	/**
	 * Built in the constructor from the "monitoring-server" property and used by the instance,
	 * exchange and subscription endpoints.
	 */
	private ProcessMonitoringItf processMonitoringClient = null;

	private GJaxbEffectiveMetaModel processEffectiveMetaModel = null;

	/**
	 * Resolved once in the constructor by QName from the effective metamodel plugin registry.
	 * Map.get yields null when that QName is not registered.
	 */
	private GJaxbEffectiveMetaModel risksEffectiveModeler = null;

	/**
	 * Static, so all instances share one dispatcher. It is created from the configuration of
	 * whichever instance first calls getDispatcher.
	 */
	private static DispatcherManager DISPATCHER = null;

	private IndicatorsRangeStrategyPluginManager uncertainlyStrategyManager = null;

	/**
	 * Both client addresses are cast straight to String from the property map, so a non-string
	 * value there fails construction with a ClassCastException.
	 */
	public ProcessResource(Configuration configuration, CoreResource core, ModelsResource models, ProjectResource project, GJaxbEffectiveMetaModel processEffectiveMetaModel, NotificationConsumerWebService monitoringConsumer) throws Exception {
		this.conf = configuration;
		this.core = core;
		this.models = models;
		this.project = project;
		this.processEffectiveMetaModel = processEffectiveMetaModel;
		this.campaignClient = CampaignManagerClient.createClient((String) conf.getProperties().get("campaign-manager"));
		this.processMonitoringClient = ProcessMonitoringClient.createClient((String) conf.getProperties().get("monitoring-server"));
		this.monitoringConsumer = monitoringConsumer;
		this.risksEffectiveModeler = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelFromContainerByQNameMap().get(new QName("http://fr.belmerix.gind/collaborative-model/objectives", "Objectives"));
		this.uncertainlyStrategyManager = new IndicatorsRangeStrategyPluginManager();

	}

	/**
	 * Replaces the project resource that findWorldModels will use on later calls.
	 */
	public void setProject(ProjectResource project) {
		this.project = project;
	}

	/**
	 * Lazy creation. Every deploy, undeploy, list and orchestration-control call goes through
	 * here, so the first call pays the cost of building the dispatcher from conf.getMapObjects().
	 */
	public DispatcherManager getDispatcher() throws Exception {
		if (DISPATCHER == null) {
			DISPATCHER = new DispatcherManager(conf.getMapObjects());
		}
		return DISPATCHER;
	}

	/**
	 * Deploys the sampled process and returns the dispatcher's result. If deployProcess fails and
	 * manageError returns normally, the response is null.
	 */
	@POST
	@Path("/deploy")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbDeployResult deploy(@Auth DWUser user, GJaxbSampledProcess sampledProcess) throws Exception {
		GJaxbDeployResult responseDeploy = null;
		try {

			responseDeploy = deployProcess(user, sampledProcess);

		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return responseDeploy;
	}

	/**
	 * Undeploys a process after deleting every monitored instance of it, so that no instance is
	 * left running on the engines once its definition is gone.
	 */
	@POST
	@Path("/undeploy")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbUndeployResponse undeploy(@Auth DWUser user, GJaxbSampledProcess sampledProcess) throws Exception {
		GJaxbUndeployResponse responseDeploy = null;
		try {
			// In a first time we delete all orchestration specific to the
			// process
			GJaxbGetProcessInstancesResponse instances = instancesByProcess(user, sampledProcess.getName());
			for (GJaxbInstanceInfo info : instances.getInstanceInfo()) {
				// deleteOrchestration sends the delete to every registered engine for each
				// instance id.
				this.deleteOrchestration(user, info.getProcessInstanceId());
			}

			// Undeploy runs only after all deletes return. An exception thrown during the deletes
			// skips it and goes to the catch block.
			responseDeploy = undeployProcess(user, sampledProcess);

		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return responseDeploy;
	}

	/**
	 * Asks the models resource to clone the ACTIVE model into an EXPECTED_FREEZE copy. The input
	 * side is tagged with the extra label "instance" and the output side with every given process
	 * instance id.
	 */
	@POST
	@Path("/supervise")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbCloneSyncModelFromStatusResponse supervise(@Auth DWUser user, List<String> processInstanceIds) throws Exception {
		GJaxbCloneSyncModelFromStatusResponse response = null;
		try {
			GJaxbCloneSyncModelFromStatus request = new GJaxbCloneSyncModelFromStatus();
			request.setStatusIn(GJaxbStatusType.ACTIVE);
			request.setStatusOut(GJaxbStatusType.EXPECTED_FREEZE);
			request.getAdditionalInLabel().add("instance");
			request.getAdditionalOutLabel().addAll(processInstanceIds);
			response = models.cloneModelFromStatus(user, request);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/runSync")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbRunSyncResponse runSync(@Auth DWUser user, RunProcessRequest runRequest) throws Exception {
		GJaxbRunSyncResponse response = null;
		try {
			String endpointAddress = runRequest.getEndpointAddress();
			// if endPointAddress is not part of the request we will trigger the
			// deployment of the process
			if (endpointAddress == null) {
				GJaxbDeployResult responseDeploy = deployProcess(user, runRequest.getSampledProcess());
				endpointAddress = responseDeploy.getEndpointAddress();
			}

			// The collaboration and knowledge space names come from the authenticated user, not
			// from the request body, and the execution type is always ORCHESTRATION.
			GJaxbRunSync request = new GJaxbRunSync();
			request.setCollaborationName(user.getCurrentCollaborationName());
			request.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			request.setExecutionType(GJaxbExecType.ORCHESTRATION);

			for (GJaxbSampledProcess.InputData inputData : runRequest.getSampledProcess().getInputData()) {
				for (GJaxbSampledProcess.InputData.Data data : inputData.getData()) {
					for (GJaxbProperty prop : data.getProperty()) {
						String inputDataName = prop.getProperty().getName();
						String inputDataValue = prop.getProperty().getValue();

						// Wrap each input value into its own element
						Document doc = DOMUtil.getInstance().newDocument();
						Element elmt = doc.createElementNS("http://www.emac.gind.fr/DefaultProcess/", inputDataName);
						elmt.setTextContent(inputDataValue);
						doc.appendChild(elmt);
						if (request.getInputData() == null) {
							request.setInputData(new GJaxbRunSync.InputData());
						}
						request.getInputData().getAny().add(doc.getDocumentElement());
					}
				}
			}

			// Double-brace HashMap initialiser. The websocket endpoint is built from the
			// configured host and the "websocket-command-service-port" property. withoutThread is
			// "true" here, whereas runASync sends "false".
			SOAPHeader header = new SOAPHeader(new HashMap<QName, String>() {
				{
					put(new QName("http://fr.belmerix.gind/", "websocketCommandSOAPEndpoint"), "http://" + IPUtil.createPrettyHost(conf.getHost(), null, null) + ":" + conf.getProperties().get("websocket-command-service-port") + "/websocketCommandService");
					// The user is marshalled to JSON and then Base64-encoded. runASync puts the
					// raw JSON into the same header instead.
					put(new QName("http://fr.belmerix.gind/", "currentUser"), Base64.getEncoder().encodeToString(JSONJAXBContext.getInstance().marshallAnyElement(user.getUser()).getBytes()));
					put(new QName("http://fr.belmerix.gind/", "withoutThread"), "true");
					put(new QName("http://fr.belmerix.gind/", "activateMonitoring"), "true");
					// getRequestHeaderContext() is dereferenced without a check, so the request
					// body must carry a header context.
					put(new QName("http://fr.belmerix.gind/", "onlyCurrentUser"), String.valueOf(runRequest.getRequestHeaderContext().isOnlyCurrentUser()));

				}
			});

			// The payload is marshalled to DOM, posted with the runSync SOAP action, stripped of
			// its envelope, and unmarshalled back into the typed response.
			Document req = XMLJAXBContext.getInstance().marshallAnyElement(request);

			Document soapResp = sender.sendSoapRequest(req, endpointAddress, "http://www.emac.gind.fr/DefaultProcess/runSync", header);
			Document resp = SOAPHandler.extractPayload(soapResp);
			response = XMLJAXBContext.getInstance().unmarshallDocument(resp, GJaxbRunSyncResponse.class);
			LOG.debug("response in dw: " + XMLCompactPrinter.print(resp));

		} catch (Exception e) {
			e.printStackTrace();
			// For SOAP faults the workflow's own message and stack trace are read from the
			// workflowErrorDetails element in the fault detail and reported first. The original
			// exception is passed to manageError afterwards as well.
			if (e instanceof SOAPFaultException) {
				SOAPFault sf = ((SOAPFaultException) e).getFault();
				NodeList nl = sf.getDetail().getElementsByTagNameNS("http://www.emac.gind.fr", "workflowErrorDetails");
				Element error = (Element) nl.item(0);
				String message = DOMUtil.getInstance().findFirstElementByNs(error, new QName("http://www.emac.gind.fr", "message")).getTextContent();
				String stacktrace = DOMUtil.getInstance().findFirstElementByNs(error, new QName("http://www.emac.gind.fr", "stacktrace")).getTextContent();
				GindWebApplicationException.manageError(new Exception("Error in workflow execution:\n\nmessage: " + message + "\n\n" + stacktrace), this);
			}
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/runASync")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbRunASyncResponse runASync(@Auth DWUser user, RunProcessRequest runRequest) throws Exception {
		GJaxbRunASyncResponse response = null;
		try {
			String endpointAddress = runRequest.getEndpointAddress();

			// if endPointAddress is not part of the request we will trigger the
			// deployment of the process
			if (endpointAddress == null) {
				GJaxbDeployResult responseDeploy = deployProcess(user, runRequest.getSampledProcess());
				endpointAddress = responseDeploy.getEndpointAddress();
			}
			GJaxbRunASync asyncRequest = new GJaxbRunASync();

			// Create the sync request as usually
			GJaxbRunSync request = new GJaxbRunSync();
			request.setCollaborationName(user.getCurrentCollaborationName());
			request.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			request.setExecutionType(GJaxbExecType.ORCHESTRATION);
			for (GJaxbSampledProcess.InputData inputData : runRequest.getSampledProcess().getInputData()) {
				for (GJaxbSampledProcess.InputData.Data data : inputData.getData()) {
					for (GJaxbProperty prop : data.getProperty()) {
						String inputDataName = prop.getProperty().getName();
						String inputDataValue = prop.getProperty().getValue();

						// Wrap each input value into its own element
						Document doc = DOMUtil.getInstance().newDocument();
						Element elmt = doc.createElementNS("http://www.emac.gind.fr/DefaultProcess/", inputDataName);
						elmt.setTextContent(inputDataValue);
						doc.appendChild(elmt);
						if (request.getInputData() == null) {
							request.setInputData(new GJaxbRunSync.InputData());
						}
						request.getInputData().getAny().add(doc.getDocumentElement());
					}
				}
			}
			// Set the previous request as the async request
			asyncRequest.setRunSync(request);

			// We set also the callback address
			asyncRequest.getCallbackAddress().add("http://0.0.0.0:" + conf.getProperties().get("process-async-response-callback-port") + "/ProcessAsyncResponseCallBack");
			if (runRequest.getCallbackAddress() != null && !runRequest.getCallbackAddress().isBlank()) {
				asyncRequest.getCallbackAddress().add(runRequest.getCallbackAddress());
			}

			// And we add the two new entries namely the collaboration and
			// knowledge space names
			asyncRequest.setCollaborationName(user.getCurrentCollaborationName());
			asyncRequest.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());

			SOAPHeader header = new SOAPHeader(new HashMap<QName, String>() {
				{
					put(new QName("http://fr.belmerix.gind/", "websocketCommandSOAPEndpoint"), "http://" + IPUtil.createPrettyHost(conf.getHost(), null, null) + ":" + conf.getProperties().get("websocket-command-service-port") + "/websocketCommandService");
					// Raw JSON, not Base64 as in runSync.
					put(new QName("http://fr.belmerix.gind/", "currentUser"), JSONJAXBContext.getInstance().marshallAnyElement(user.getUser()));
					// "false" here, in contrast to the synchronous path.
					put(new QName("http://fr.belmerix.gind/", "withoutThread"), "false");
					put(new QName("http://fr.belmerix.gind/", "activateMonitoring"), "true");
					put(new QName("http://fr.belmerix.gind/", "onlyCurrentUser"), String.valueOf(runRequest.getRequestHeaderContext().isOnlyCurrentUser()));

				}
			});

			Document req = XMLJAXBContext.getInstance().marshallAnyElement(asyncRequest);

			// Sent with the runASync SOAP action. The reply is the engine's acknowledgement, and
			// results arrive later at the callback addresses.
			Document soapResp = sender.sendSoapRequest(req, endpointAddress, "http://www.emac.gind.fr/DefaultProcess/runASync", header);
			Document resp = SOAPHandler.extractPayload(soapResp);
			response = XMLJAXBContext.getInstance().unmarshallDocument(resp, GJaxbRunASyncResponse.class);
			LOG.debug("response in dw: " + XMLCompactPrinter.print(resp));

		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof SOAPFaultException) {
				SOAPFault sf = ((SOAPFaultException) e).getFault();
				NodeList nl = sf.getDetail().getElementsByTagNameNS("http://www.emac.gind.fr", "workflowErrorDetails");
				Element error = (Element) nl.item(0);
				String message = DOMUtil.getInstance().findFirstElementByNs(error, new QName("http://www.emac.gind.fr", "message")).getTextContent();
				String stacktrace = DOMUtil.getInstance().findFirstElementByNs(error, new QName("http://www.emac.gind.fr", "stacktrace")).getTextContent();
				GindWebApplicationException.manageError(new Exception("Error in workflow execution:\n\nmessage: " + message + "\n\n" + stacktrace), this);
			}
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	/**
	 * Builds a zip from the extracted model and the world models, then deploys it. The model entry
	 * is named after its trimmed package plus ".prio". For a process named "Order", the archive is
	 * ./target/Order.zip.
	 */
	private GJaxbDeployResult deployProcess(DWUser user, GJaxbSampledProcess sampledProcess) throws Exception {
		GJaxbGenericModel model = extractSingleProcess(user, sampledProcess.getId(), sampledProcess.getName());

		List<InputZip> zips = new ArrayList<>();
		// The model is pretty-printed and then encoded with the platform default charset by
		// getBytes().
		zips.add(new InputZip(model.getPackage().trim() + ".prio", new ByteArrayInputStream(XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(model)).getBytes())));

		// Find some resources that could be interesting
		Map<String, GJaxbGenericModel> rscs = findWorldModels(user);

		// The project entry is added unconditionally. The objectives and partners entries below
		// are added only when findWorldModels put a non-null model under their regex-friendly
		// keys.
		Document docProjects = XMLJAXBContext.getInstance().marshallAnyElement(rscs.get("project"));
		zips.add(new InputZip("project.xml", new ByteArrayInputStream(XMLPrettyPrinter.print(docProjects).getBytes())));
		if (rscs.get(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.OBJECTIVES_PACKAGE_NAME)) != null) {
			Document riskProjects = XMLJAXBContext.getInstance().marshallAnyElement(rscs.get(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.OBJECTIVES_PACKAGE_NAME)));
			zips.add(new InputZip(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.OBJECTIVES_PACKAGE_NAME) + ".xml", new ByteArrayInputStream(XMLPrettyPrinter.print(riskProjects).getBytes())));
		}
		if (rscs.get(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME)) != null) {
			Document functionsProjects = XMLJAXBContext.getInstance().marshallAnyElement(rscs.get(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME)));
			zips.add(new InputZip(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME) + ".xml", new ByteArrayInputStream(XMLPrettyPrinter.print(functionsProjects).getBytes())));
		}
		// Resolved against the JVM working directory. The archive path depends only on the model
		// name, so deploys of the same name use the same file.
		File parentDir = new File("./target/");
		parentDir.mkdirs();
		File zip = new File(parentDir, model.getName() + ".zip");
		ZipUtil.zip(zip, model.getName(), zips.toArray(new InputZip[zips.size()]));

		// The dispatcher receives the zip file and null as its second argument, and its result
		// carries the endpoint address used by the run endpoints.
		GJaxbDeployResult responseDeploy = this.getDispatcher().deploy(zip, null);
		return responseDeploy;
	}

	private GJaxbUndeployResponse undeployProcess(DWUser user, GJaxbSampledProcess sampledProcess) throws Exception {
		// The process is identified only by its name in the DefaultProcess namespace, matching the
		// QName used by the monitoring and command lookups.
		GJaxbUndeployResponse responseDeploy = this.getDispatcher().undeploy(new QName("http://www.emac.gind.fr/DefaultProcess/", sampledProcess.getName()));
		return responseDeploy;
	}

	// ===================================================================================
	//
	// Deploy
	//
	// ===================================================================================

	private List<GJaxbGenericModel> extractSeveralProcesses(DWUser user, List<GJaxbExperimentalPlan.SelectedProcess> selectedProcesses) throws Exception {
		List<GJaxbGenericModel> processes = new ArrayList<>();
		for (GJaxbExperimentalPlan.SelectedProcess selectedProcess : selectedProcesses) {
			processes.add(extractSingleProcess(user, selectedProcess.getId(), selectedProcess.getName()));
		}
		return processes;
	}

	/**
	 * Extracts the process with the given id from the models service, scoped to the user's
	 * collaboration and knowledge space, renames it, and stamps user context into its global
	 * properties.
	 */
	private GJaxbGenericModel extractSingleProcess(DWUser user, String processId, String processName) throws Exception {

		// Extract the process model
		GJaxbGenericModel model = ProcessDeductionHelper.getInstance().extractProcess(models.getModelsClient(), processId, new QName("http://fr.belmerix.gind/collaborative-model/process", PluginCollaborativeModel.PROCESS_PACKAGE_NAME), user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName());
		// Name qualified by the collaboration and knowledge space
		String collaboration = user.getCurrentCollaborationName();
		String knowledge = user.getCurrentKnowledgeSpaceName();
		String qualifiedProcessName = RegExpHelper.toRegexFriendlyName(processName);
		if (collaboration != null) {
			qualifiedProcessName += "__c_" + RegExpHelper.toRegexFriendlyName(collaboration);
		}
		if (knowledge != null) {
			qualifiedProcessName += "__k_" + RegExpHelper.toRegexFriendlyName(knowledge);
		}

		// The name is the raw process name, not a regex-friendly form, and the package is the
		// lowercased process package constant. deployProcess derives both the archive name and the
		// .prio entry name from these.
		model.setName(processName);
		model.setPackage(PluginCollaborativeModel.PROCESS_PACKAGE_NAME.toLowerCase());

		// We add the user, collaboration and knowledge space in the
		// globalProperties
		if (!model.isSetGlobalProperties()) {
			model.setGlobalProperties(new GJaxbGenericModel.GlobalProperties());
		}

		// userId is always added. The collaboration and knowledge space names are added in
		// regex-friendly form, and only when the user has them.
		model.getGlobalProperties().getProperty().add(GenericModelHelper.createProperty("userId", user.getUser().getId()));
		if (collaboration != null) {
			model.getGlobalProperties().getProperty().add(GenericModelHelper.createProperty("collaborationName", RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName())));
		}
		if (knowledge != null) {
			model.getGlobalProperties().getProperty().add(GenericModelHelper.createProperty("knowledgeSpaceName", RegExpHelper.toRegexFriendlyName(user.getCurrentKnowledgeSpaceName())));
		}

		return model;
	}

	@GET
	@Path("/list")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public List<ProcessListResponse> processDeployedList(@Auth DWUser user) throws Exception {
		List<ProcessListResponse> res = new ArrayList<>();
		try {
			for (Entry<String, WorkflowClientDeployer> wcd : this.getDispatcher().getWorkflowEngines().entrySet()) {
				GJaxbListProcesses request = new GJaxbListProcesses();
				request.setCollaborationName(user.getCurrentCollaborationName());
				request.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
				GJaxbListProcessesResponse result = wcd.getValue().listProcesses(request);
				ProcessListResponse plr = new ProcessListResponse();
				plr.setWorkflowEngineName(wcd.getKey());
				plr.setDeployedProcesses(result);
				res.add(plr);
			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return res;
	}

	@GET
	@Path("/instancesByProcess/{processName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbGetProcessInstancesResponse instancesByProcess(@Auth DWUser user, @PathParam("processName") String processName) throws Exception {
		GJaxbGetProcessInstances request = new GJaxbGetProcessInstances();
		GJaxbGetProcessInstancesResponse response = null;
		try {
			request.setProcessQName(new QName("http://www.emac.gind.fr/DefaultProcess/", processName));
			response = this.processMonitoringClient.getProcessInstances(request);
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@GET
	@Path("/processInstance/{instanceId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbGetProcessInstanceResponse processInstance(@Auth DWUser user, @PathParam("instanceId") String instanceId) throws Exception {
		GJaxbGetProcessInstanceResponse response = null;
		try {
			GJaxbGetProcessInstance request = new GJaxbGetProcessInstance();
			request.setProcessInstanceId(instanceId);
			response = this.processMonitoringClient.getProcessInstance(request);
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@GET
	@Path("/exchangesByInstance/{instanceId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbGetExchangesResponse exchangesByInstance(@Auth DWUser user, @PathParam("instanceId") String instanceId) throws Exception {
		GJaxbGetExchangesResponse response = null;
		try {
			GJaxbGetExchanges request = new GJaxbGetExchanges();
			request.setProcessInstanceId(instanceId);
			response = this.processMonitoringClient.getExchanges(request);
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/subscribeExchangesByInstance/")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbSubscribeOnExchangesOfInstanceResponse subscribeExchangesByInstance(@Auth DWUser user, SubscribeExchangesByInstanceRequest req) throws Exception {
		GJaxbSubscribeOnExchangesOfInstanceResponse response = null;
		try {
			GJaxbSubscribeOnExchangesOfInstance request = new GJaxbSubscribeOnExchangesOfInstance();
			request.setProcessInstanceId(req.getProcessInstanceId());
			if (req.getCallbackAddress() == null) {
				request.setConsumerAddress(this.monitoringConsumer.getAllAddresses().get(0));
			} else {
				request.setConsumerAddress(req.getCallbackAddress());
			}
			response = this.processMonitoringClient.subscribeOnExchangesOfInstance(request);
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@GET
	@Path("/getProcessModels/{processName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String getProcessModels(@Auth DWUser user, @PathParam("processName") String processName) throws Exception {
		GJaxbGetProcessModelsResponse res = new GJaxbGetProcessModelsResponse();
		try {
			for (Entry<String, WorkflowClientDeployer> wcd : this.getDispatcher().getWorkflowEngines().entrySet()) {
				// The command service address is derived from the deployer address by replacing
				// "_deployerService" with "_commandService". A deployer address without that text
				// is used unchanged.
				ProcessClientCommand pcc = new ProcessClientCommand(wcd.getValue().getServerAddress().replace("_deployerService", "_commandService"));
				GJaxbGetProcessModels request = new GJaxbGetProcessModels();
				request.setProcessQName(new QName("http://www.emac.gind.fr/DefaultProcess/", processName));
				GJaxbGetProcessModelsResponse result = pcc.getProcessModels(request);
				if (result.isSetProcess()) {
					res = result;
					break;
				}
			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		
		// The marshalled JSON has a single root key "getProcessModelsResponse", and only the
		// object under it is returned.
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).getJSONObject("getProcessModelsResponse").toString();
	}

	@GET
	@Path("/getProcessDeployResult/{processName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbGetProcessResponse getProcessDeployResult(@Auth DWUser user, @PathParam("processName") String processName) throws Exception {
		GJaxbGetProcessResponse res = new GJaxbGetProcessResponse();
		try {
			for (Entry<String, WorkflowClientDeployer> wcd : this.getDispatcher().getWorkflowEngines().entrySet()) {
				WorkflowClientDeployer client = wcd.getValue();
				GJaxbGetProcess request = new GJaxbGetProcess();
				request.setProcessName(new QName("http://www.emac.gind.fr/DefaultProcess/", processName));
				GJaxbGetProcessResponse result = client.getProcess(request);
				if (result.getRequest() != null) {
					res = result;
					break;
				}
			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return res;
	}

	@POST
	@Path("/estimate")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String estimate(@Auth DWUser user, GJaxbExperimentalPlan experimentalPlan) throws Exception {
		JSONObject result = null;
		try {

			ScenarioAnalyzer scenarioAnalyzer = generateScenarioAnalyzer(user, experimentalPlan);

			ScenarioAnalyzer.ScenarioAnalyzerResult allResults = scenarioAnalyzer.generateAllScenarioFromRiskManagement(false);

			String report = "Number of Scenario found: " + allResults.getNumberOfScenarioFound() + "\n";
			int time = 500; // We consider in this case that each scenario can be
							// computed in 500ms in average
			report += "Time Estimation by scenario: " + time + " in ms\n";
			report += "Time Estimation (hh:mm:ss): " + DateHelper.convertMsToHHMMSS(allResults.getNumberOfScenarioFound() * time);

			result = new JSONObject();
			result.put("report", report);

		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		// result is assigned only on success, so the return relies on the try block completing.
		return result.toString();
	}

	@POST
	@Path("/uploadExperimentalPlan")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public String uploadExperimentalPlan(@Auth DWUser user, @FormDataParam("file") InputStream is, @FormDataParam("file") FormDataContentDisposition fileDetail) throws Exception {
		String json = null;
		try {

			StringWriter writer = new StringWriter();
			IOUtils.copy(is, writer, "utf-8");
			String buffer = writer.toString();

			GJaxbGlobalCampaign campaign = JSONJAXBContext.getInstance().unmarshall(buffer, GJaxbGlobalCampaign.class);

			// We send back the JSON...
			json = JSONJAXBContext.getInstance().marshallAnyElement(campaign);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return json;
	}

	@POST
	@Path("/loadPredefinedExperimentalPlan")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String loadPredefinedExperimentalPlan(@Auth DWUser user, Map<String, Object> jsonObject) throws Exception {
		String json = null;
		try {
			String url = (String) jsonObject.get("url");

			URL experimentalPlan = FileResource.resourceURL(url);
			String buffer = FileUtil.getContents(experimentalPlan.openStream());
			GJaxbGlobalCampaign campaign = JSONJAXBContext.getInstance().unmarshall(buffer, GJaxbGlobalCampaign.class);
			json = JSONJAXBContext.getInstance().marshallAnyElement(campaign);

		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return json;
	}

	@POST
	@Path("/testCampaign")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String testCampaign(@Auth DWUser user, GJaxbCampaign campaign) throws Exception {

		JSONObject res = new JSONObject();
		try {
			// We have to extract every processes associated in the experimental
			// plan

			GJaxbExperimentalPlan experimentalPlan = campaign.getExperimentalPlan();
			GJaxbCreateCampaign request = new GJaxbCreateCampaign();
			// The owner id and name come from the authenticated user and overwrite any values in
			// the body.
			campaign.setUserId(user.getUser().getId());
			campaign.setUserName(user.getName());
			request.setCampaign(campaign);

			// Process extraction must finish before createResourcesInCampaign, which needs each
			// model to build its deploy entry.
			List<GJaxbGenericModel> processesModel = extractSeveralProcesses(user, experimentalPlan.getSelectedProcess());

			createResourcesInCampaign(user, processesModel, request);

			// We send the Request to the campaign manager
			LOG.debug("campaign: \n\n" + JSONJAXBContext.getInstance().marshallAnyElement(request) + "\n\n");
			GJaxbCreateCampaignResponse response = this.campaignClient.createCampaign(request);

			// Return the campaign Id
			res.put("campaignId", response.getCampaignId());
			res.put("numberOfScenario", 1);

			// We start the campaign on the PRIO engine without monitoring
			GJaxbStartCampaign startRequest = new GJaxbStartCampaign();
			startRequest.setCampaignId(response.getCampaignId());
			GJaxbParam p1 = new GJaxbParam();
			p1.setName("activeMonitoring");
			p1.setValue("false");
			GJaxbParam p2 = new GJaxbParam();
			p2.setName("runner");
			p2.setValue("PRIO");
			GJaxbParam p3 = new GJaxbParam();
			p3.setName("currentUser");
			p3.setValue(Base64.getEncoder().encodeToString(JSONJAXBContext.getInstance().marshallAnyElement(user.getUser()).getBytes()));
			startRequest.getParam().add(p1);
			startRequest.getParam().add(p2);
			startRequest.getParam().add(p3);
			this.campaignClient.startCampaign(startRequest);

		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}

		return res.toString();
	}

	/**
	 * Returns a map keyed by "project" and by the regex-friendly names of the context-partners and
	 * objectives packages. If any step fails and manageError returns normally, the map may be
	 * empty or partly filled.
	 */
	private Map<String, GJaxbGenericModel> findWorldModels(DWUser user) throws Exception {
		Map<String, GJaxbGenericModel> rscs = new HashMap<>();
		try {
			GJaxbNode project = this.project.getProjectByNameInCollaboration(user, user.getCurrentKnowledgeSpaceName(), user.getCurrentCollaborationName());

			// Extract functions project
			List<QName> functionsConceptModel = Arrays.asList(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Function"), new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Community"), new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Person"), new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Role"));
			List<QName> functionsRelationModel = Arrays.asList();

			// Extract risks project
			List<QName> risksConceptModel = Arrays.asList(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Potentiality"), new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Potential"), new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Objective"), new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Actuality"), new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Procedure"));
			List<QName> risksRelationModel = Arrays.asList(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Concerns"), new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Treated_By"));

			// The project node is wrapped in a new generic model so that it can be marshalled like
			// the extracted models.
			GJaxbGenericModel projectModel = new GJaxbGenericModel();
			projectModel.getNode().add(project);
			GJaxbExtractSyncModelResponse extractFunctionsResp = this.models.extraction(user, functionsConceptModel, functionsRelationModel, GJaxbStatusType.ACTIVE, null);
			GJaxbExtractSyncModelResponse extractRisksResp = this.models.extraction(user, risksConceptModel, risksRelationModel, GJaxbStatusType.ACTIVE, null);

			rscs.put("project", projectModel);
			rscs.put(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME), extractFunctionsResp.getGenericModel());
			rscs.put(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.OBJECTIVES_PACKAGE_NAME), extractRisksResp.getGenericModel());
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return rscs;
	}

	/**
	 * Replaces any processes-to-deploy list on the campaign. Each model gets its own
	 * AnotherProcess holding exactly one variant, and the same world models are shared by every
	 * process entry.
	 */
	private void createResourcesInCampaign(DWUser user, List<GJaxbGenericModel> processesModel, GJaxbCreateCampaign request) throws Exception {
		try {
			request.getCampaign().setProcessesToDeploy(new GJaxbCampaign.ProcessesToDeploy());

			// insert all resources to test in the campaign
			Map<String, GJaxbGenericModel> rscs = findWorldModels(user);

			for (GJaxbGenericModel processModel : processesModel) {
				GJaxbProcessToDeploy processToDeploy = new GJaxbProcessToDeploy();
				GJaxbCampaign.ProcessesToDeploy.AnotherProcess aProc = new GJaxbCampaign.ProcessesToDeploy.AnotherProcess();
				GJaxbCampaign.ProcessesToDeploy.AnotherProcess.ProcessVariant pv = new GJaxbCampaign.ProcessesToDeploy.AnotherProcess.ProcessVariant();
				pv.setProcessToDeploy(processToDeploy);
				aProc.getProcessVariant().add(pv);
				request.getCampaign().getProcessesToDeploy().getAnotherProcess().add(aProc);

				GJaxbResourceType rsc1 = new GJaxbResourceType();
				rsc1.setName("project.xml");
				rsc1.setGenericModel(rscs.get("project"));
				processToDeploy.getOtherResources().add(rsc1);

				GJaxbResourceType rsc2 = new GJaxbResourceType();
				rsc2.setName(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.OBJECTIVES_PACKAGE_NAME) + ".xml");
				rsc2.setGenericModel(rscs.get(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.OBJECTIVES_PACKAGE_NAME)));
				processToDeploy.getOtherResources().add(rsc2);

				GJaxbResourceType rsc3 = new GJaxbResourceType();
				rsc3.setName(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME) + ".xml");
				rsc3.setGenericModel(rscs.get(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME)));
				processToDeploy.getOtherResources().add(rsc3);

				// The process model itself is always carried under the fixed name "process.prio",
				// whatever its package.
				GJaxbResourceType rsc4 = new GJaxbResourceType();
				rsc4.setName("process.prio");
				rsc4.setGenericModel(processModel);
				processToDeploy.setProcess(rsc4);

				// The process id stored in the entry comes from the process node found inside the
				// model, not from the selected-process id.
				GJaxbNode process = ProcessDeductionHelper.getInstance().findProcess(processModel);
				processToDeploy.setProcessId(process.getId());
				processToDeploy.setProcessName(processModel.getName());

			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
	}

	/**
	 * Builds a scenario analyzer over the ACTIVE objectives package, with the plan wrapped in a
	 * fresh campaign object. If extraction fails and manageError returns normally, null is
	 * returned.
	 */
	private ScenarioAnalyzer generateScenarioAnalyzer(DWUser user, GJaxbExperimentalPlan experimentalPlan) throws Exception {
		ScenarioAnalyzer scenarioAnalyzer = null;
		try {
			GJaxbSynchronizeResponse extractRisksResp = this.models.extraction(user, new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, PluginCollaborativeModel.OBJECTIVES_PACKAGE_NAME), null, GJaxbStatusType.ACTIVE, null, null);
			GJaxbCampaign campaign = new GJaxbCampaign();
			campaign.setExperimentalPlan(experimentalPlan);
			scenarioAnalyzer = new ScenarioAnalyzer(extractRisksResp.getSyncResponse().getExtractSyncModelResponse().getGenericModel(), null, campaign, false, null);
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return scenarioAnalyzer;
	}

	@POST
	@Path("/findAssociatedStrategiesToRisk")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbGenericModel findAssociatedProceduresToRisk(@Auth DWUser user, Map<String, Object> jsonObject) throws Exception {
		GJaxbGenericModel resp = null;
		try {

			String labels = "";
			String collaborationName = (String) jsonObject.get("collaborationName");
			if (collaborationName != null) {
				// Backticks inside a label are doubled so that the name stays one quoted label.
				// For example, collaboration "Team A" and knowledge space "KS1" give ":`Team
				// A`:`KS1`".
				labels += ":`" + collaborationName.replace("`", "``") + "`";
			}
			String knowledgeSpaceName = (String) jsonObject.get("knowledgeSpaceName");
			if (knowledgeSpaceName != null) {
				labels += ":`" + knowledgeSpaceName.replace("`", "``") + "`";
			}
			String riskId = (String) jsonObject.get("riskId");
			// The stored node id carries the raw scope names as suffixes. For example, risk "r1"
			// in the scope above becomes "r1_c__Team A_k__KS1". A missing riskId becomes the
			// string "null" before the suffixes.
			if (collaborationName != null) {
				riskId += "_c__" + collaborationName;
			}
			if (knowledgeSpaceName != null) {
				riskId += "_k__" + knowledgeSpaceName;
			}
			// Escape the id so it stays inside the quoted literal of the query
			String escapedRiskId = String.valueOf(riskId).replace("\\", "\\\\").replace("'", "\\'");

			resp = models.query(user, "Match (n1:`{http://fr.belmerix.gind/collaborative-model}Potentiality`" + labels + "{ modelNodeId:'" + escapedRiskId + "' })<-[:`{http://fr.belmerix.gind/collaborative-model}Concerns`]-(o:`{http://fr.belmerix.gind/collaborative-model}Objective`)-[:`{http://fr.belmerix.gind/collaborative-model}Treated_By`]->(n2:`{http://fr.belmerix.gind/collaborative-model}Procedure`" + labels + " ) return n2;", "process");

		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return resp;
	}

	/**
	 * Returns the core resource given to the constructor.
	 */
	public CoreResource getCore() {
		return core;
	}

	@GET
	@Path("/pauseOrchestration/{processInstanceId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbPauseResponse pauseOrchestration(@Auth DWUser user, @PathParam("processInstanceId") String processInstanceId) throws Exception {
		GJaxbPauseResponse result = null;
		try {
			for (Entry<String, WorkflowClientDeployer> wcd : this.getDispatcher().getWorkflowEngines().entrySet()) {
				ProcessClientCommand pcc = new ProcessClientCommand(wcd.getValue().getServerAddress().replace("_deployerService", "_commandService"));
				GJaxbPause pauseParameters = new GJaxbPause();
				pauseParameters.setProcessInstanceId(processInstanceId);
				result = pcc.pause(pauseParameters);
			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return result;
	}

	@GET
	@Path("/resumeOrchestration/{processInstanceId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbResumeResponse resumeOrchestration(@Auth DWUser user, @PathParam("processInstanceId") String processInstanceId) throws Exception {
		GJaxbResumeResponse result = null;
		try {
			for (Entry<String, WorkflowClientDeployer> wcd : this.getDispatcher().getWorkflowEngines().entrySet()) {
				ProcessClientCommand pcc = new ProcessClientCommand(wcd.getValue().getServerAddress().replace("_deployerService", "_commandService"));
				GJaxbResume resumeParameters = new GJaxbResume();
				resumeParameters.setProcessInstanceId(processInstanceId);
				result = pcc.resume(resumeParameters);
			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return result;
	}

	@DELETE
	@Path("/deleteOrchestration/{processInstanceId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbDeleteResponse deleteOrchestration(@Auth DWUser user, @PathParam("processInstanceId") String processInstanceId) throws Exception {
		GJaxbDeleteResponse result = null;
		try {
			for (Entry<String, WorkflowClientDeployer> wcd : this.getDispatcher().getWorkflowEngines().entrySet()) {
				ProcessClientCommand pcc = new ProcessClientCommand(wcd.getValue().getServerAddress().replace("_deployerService", "_commandService"));
				GJaxbDelete deleteParameters = new GJaxbDelete();
				deleteParameters.setProcessInstanceId(processInstanceId);
				result = pcc.delete(deleteParameters);
			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return result;
	}

	@GET
	@Path("/cancelOrchestration/{processInstanceId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbCancelResponse cancelOrchestration(@Auth DWUser user, @PathParam("processInstanceId") String processInstanceId) throws Exception {
		GJaxbCancelResponse result = null;
		try {
			for (Entry<String, WorkflowClientDeployer> wcd : this.getDispatcher().getWorkflowEngines().entrySet()) {
				ProcessClientCommand pcc = new ProcessClientCommand(wcd.getValue().getServerAddress().replace("_deployerService", "_commandService"));
				GJaxbCancel cancelParameters = new GJaxbCancel();
				cancelParameters.setProcessInstanceId(processInstanceId);
				result = pcc.cancel(cancelParameters);
			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return result;
	}

}
