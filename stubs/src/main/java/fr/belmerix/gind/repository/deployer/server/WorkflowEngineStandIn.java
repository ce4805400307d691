// Stand-in for the maker's orchestration engine, one per deployer address (its command service is the
// same address ending in _commandService). A deployed process zip (a .prio generic process model and
// the models deployed with it) gets a real SOAP endpoint next to the deployer address
// (http://host:port/<process name>) answering runSync and runASync. A run creates an instance and
// goes through the activities of the model in flow order (Sequence_Flow edges from the Start_Event),
// one exchange each, recorded into the monitoring of the conf's monitoring-server address when the
// activateMonitoring header is "true"; each activity takes workflow-engine.<name>.activity-duration
// ms (0 when unset); the answer carries the input data. Nobody subscribes the program's consumers to
// the engine, so its deploy and instance events go to the consumers the configuration names: host +
// process-deployer-notifier-port + /ProcessDeployerNotifierClient and host +
// monitoring-add-process-instance-notifier-port + /MonitoringAddProcessInstanceNotifierClient.
package fr.belmerix.gind.repository.deployer.server;

import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.commons.utils.ws.StaticJettyServer;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.event.producer.NotificationProducer;
import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;
import fr.belmerix.gind.eventcommonsdata.GJaxbPatternType;
import fr.belmerix.gind.eventtype.GJaxbAddProcessInstanceEvent;
import fr.belmerix.gind.eventtype.GJaxbDeleteProcessInstanceEvent;
import fr.belmerix.gind.eventtype.GJaxbDeployProcessEvent;
import fr.belmerix.gind.eventtype.GJaxbUpdateProcessInstanceEvent;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.monitoring.server.ProcessMonitoringStandIn;
import fr.belmerix.gind.process.instance.GJaxbSendASyncResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbInstanceInfo;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;
import fr.belmerix.gind.we.deployer.GJaxbDeployResult;
import fr.gind.emac.defaultprocess.data.GJaxbRunASync;
import fr.gind.emac.defaultprocess.data.GJaxbRunASyncResponse;
import fr.gind.emac.defaultprocess.data.GJaxbRunSync;
import fr.gind.emac.defaultprocess.data.GJaxbRunSyncResponse;

import jakarta.xml.soap.Detail;
import jakarta.xml.soap.DetailEntry;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPFactory;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.Provider;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.ServiceMode;
import jakarta.xml.ws.WebServiceProvider;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WorkflowEngineStandIn {

	private static final Logger LOG = LoggerFactory.getLogger(WorkflowEngineStandIn.class);

	public static final String PROCESS_NS = "http://www.emac.gind.fr/DefaultProcess/";

	private static final String MODEL_NS = "http://fr.belmerix.gind/collaborative-model/process";

	private static final Map<String, WorkflowEngineStandIn> ENGINES = new ConcurrentHashMap<>();

	private static class Process {
		GJaxbDeployResult result = new GJaxbDeployResult();
		List<GJaxbGenericModel> models = new ArrayList<>();
		Endpoint endpoint;
	}

	private static class Instance {
		GJaxbInstanceInfo info = new GJaxbInstanceInfo();
		String collaborationName, knowledgeSpaceName;
		boolean monitored;
	}

	private final String address;
	private final long activityDuration;
	private final ProcessMonitoringStandIn monitoring;
	private final String deployConsumer, instanceConsumer;
	private final Map<QName, Process> processes = new ConcurrentHashMap<>();
	private final Map<String, Instance> instances = new ConcurrentHashMap<>();

	private WorkflowEngineStandIn(String name, String address, Map<String, Object> conf) {
		this.address = address;
		this.activityDuration = Long.parseLong(String.valueOf(conf.getOrDefault("workflow-engine." + name + ".activity-duration", "0")));
		this.monitoring = ProcessMonitoringStandIn.get((String) conf.get("monitoring-server"));
		this.deployConsumer = consumer(conf, "process-deployer-notifier-port", "/ProcessDeployerNotifierClient");
		this.instanceConsumer = consumer(conf, "monitoring-add-process-instance-notifier-port", "/MonitoringAddProcessInstanceNotifierClient");
	}

	private static String consumer(Map<String, Object> conf, String portKey, String path) {
		Object port = conf.get(portKey);
		return port == null ? null : SPIWebServicePrimitives.createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, (String) conf.get("host"), Integer.parseInt(port.toString()), Integer.parseInt(String.valueOf(conf.getOrDefault("proxy-port", "0"))), path);
	}

	/** The engine named in the configuration at that deployer address, created on first use. */
	public static WorkflowEngineStandIn create(String name, String address, Map<String, Object> conf) {
		return ENGINES.computeIfAbsent(address, a -> new WorkflowEngineStandIn(name, a, conf));
	}

	public static WorkflowEngineStandIn get(String address) throws Exception {
		WorkflowEngineStandIn res = ENGINES.get(address);
		if (res == null) {
			throw new Exception("No workflow engine at " + address);
		}
		return res;
	}

	// ---------------------------------------------------------------- deployer

	/** Deploys (or redeploys) the process of the zip and publishes its endpoint. */
	public GJaxbDeployResult deploy(File processZip) throws Exception {
		Process p = new Process();
		try (ZipFile zip = new ZipFile(processZip)) {
			for (ZipEntry e : Collections.list(zip.entries())) {
				if (!e.isDirectory()) {
					GJaxbGenericModel model = XMLJAXBContext.getInstance().unmarshallDocument(DOMUtil.getInstance().parse(zip.getInputStream(e)), GJaxbGenericModel.class);
					p.models.add(e.getName().endsWith(".prio") ? 0 : p.models.size(), model);
				}
			}
		}
		GJaxbGenericModel process = p.models.get(0);
		QName serviceQName = new QName(PROCESS_NS, process.getName());
		p.result.setServiceQName(serviceQName);
		p.result.setEndpointAddress(address.substring(0, address.lastIndexOf('/') + 1) + RegExpHelper.toRegexFriendlyName(process.getName()));
		if (process.getGlobalProperties() != null) {
			p.result.setCollaborationName(GenericModelHelper.findProperty("collaborationName", process.getGlobalProperties().getProperty()).getValue());
			p.result.setKnowledgeSpaceName(GenericModelHelper.findProperty("knowledgeSpaceName", process.getGlobalProperties().getProperty()).getValue());
		}
		Process old = processes.get(serviceQName);
		p.endpoint = old != null && old.endpoint.isPublished() ? old.endpoint : StaticJettyServer.getInstance().publishJAXWSEndpoint(p.result.getEndpointAddress(), new ProcessEndpoint(this, serviceQName));
		processes.put(serviceQName, p);

		GJaxbDeployProcessEvent event = new GJaxbDeployProcessEvent();
		event.setCollaborationName(p.result.getCollaborationName());
		event.setKnowledgeSpaceName(p.result.getKnowledgeSpaceName());
		event.setProcessName(serviceQName);
		event.setEndpointAddress(p.result.getEndpointAddress());
		send(deployConsumer, event);
		return p.result;
	}

	/** Removes the process and its endpoint; false when it is not deployed here. */
	public boolean undeploy(QName serviceQName) {
		Process p = processes.remove(serviceQName);
		if (p != null) {
			StaticJettyServer.getInstance().unPublishJAXWSEndpoint(p.endpoint);
		}
		return p != null;
	}

	/** The deployed processes of that collaboration and knowledge space (regex-friendly names, as deployed). */
	public List<GJaxbDeployResult> listProcesses(String collaborationName, String knowledgeSpaceName) {
		List<GJaxbDeployResult> res = new ArrayList<>();
		for (Process p : processes.values()) {
			if (Objects.equals(p.result.getCollaborationName(), RegExpHelper.toRegexFriendlyName(collaborationName)) && Objects.equals(p.result.getKnowledgeSpaceName(), RegExpHelper.toRegexFriendlyName(knowledgeSpaceName))) {
				res.add(p.result);
			}
		}
		return res;
	}

	/** The deploy result of the process, null when it is not deployed here. */
	public GJaxbDeployResult getProcess(QName serviceQName) {
		Process p = processes.get(serviceQName);
		return p == null ? null : p.result;
	}

	// ---------------------------------------------------------------- commands

	/** The models deployed with the process (the process model first); empty when it is not deployed here. */
	public List<GJaxbGenericModel> getProcessModels(QName serviceQName) {
		Process p = processes.get(serviceQName);
		return p == null ? List.of() : p.models;
	}

	public void pause(String processInstanceId) throws Exception {
		transition(processInstanceId, Set.of("RUNNING"), "PAUSED");
	}

	public void resume(String processInstanceId) throws Exception {
		transition(processInstanceId, Set.of("PAUSED"), "RUNNING");
	}

	public void cancel(String processInstanceId) throws Exception {
		transition(processInstanceId, Set.of("RUNNING", "PAUSED"), "CANCELLED");
	}

	/** Stops the instance if it runs and forgets it. */
	public void delete(String processInstanceId) throws Exception {
		cancel(processInstanceId);
		Instance inst = instances.remove(processInstanceId);
		if (inst != null) {
			monitoring.removeInstance(processInstanceId);
			GJaxbDeleteProcessInstanceEvent event = new GJaxbDeleteProcessInstanceEvent();
			event.setCollaborationName(inst.collaborationName);
			event.setKnowledgeSpaceName(inst.knowledgeSpaceName);
			event.setProcessInstanceId(processInstanceId);
			event.setProcessQName(inst.info.getProcessQName());
			send(instanceConsumer, event);
		}
	}

	/** Instances of other engines are left to them; a status other than those expected stays. */
	private void transition(String processInstanceId, Set<String> from, String to) throws Exception {
		Instance inst = instances.get(processInstanceId);
		if (inst == null) {
			return;
		}
		synchronized (inst) {
			if (!from.contains(inst.info.getStatus())) {
				return;
			}
			inst.info.setStatus(to);
			inst.notifyAll();
		}
		GJaxbUpdateProcessInstanceEvent event = new GJaxbUpdateProcessInstanceEvent();
		event.setCollaborationName(inst.collaborationName);
		event.setKnowledgeSpaceName(inst.knowledgeSpaceName);
		event.setProcessInstanceId(processInstanceId);
		event.setProcessQName(inst.info.getProcessQName());
		event.setStatus(to);
		send(instanceConsumer, event);
	}

	// ---------------------------------------------------------------- runs

	/** Runs runSync (answers its response) or runASync (answers the instance id, the run goes on in a thread). */
	private Object run(QName serviceQName, Element payload, Map<String, String> headers) throws Exception {
		Process p = processes.get(serviceQName);
		if (p == null) {
			throw new Exception("The process " + serviceQName + " is not deployed");
		}
		boolean async = "runASync".equals(payload.getLocalName());
		GJaxbRunASync asyncRequest = async ? XMLJAXBContext.getInstance().unmarshallDocument(payload.getOwnerDocument(), GJaxbRunASync.class) : null;
		GJaxbRunSync request = async ? asyncRequest.getRunSync() : XMLJAXBContext.getInstance().unmarshallDocument(payload.getOwnerDocument(), GJaxbRunSync.class);
		List<GJaxbNode> activities = activities(p.models.get(0));

		Instance inst = new Instance();
		inst.info.setProcessInstanceId(UUID.randomUUID().toString());
		inst.info.setProcessQName(serviceQName);
		inst.info.setStatus("RUNNING");
		inst.collaborationName = request.getCollaborationName();
		inst.knowledgeSpaceName = request.getKnowledgeSpaceName();
		inst.monitored = "true".equals(headers.get("activateMonitoring"));
		instances.put(inst.info.getProcessInstanceId(), inst);
		if (inst.monitored) {
			monitoring.addInstance(inst.info, inst.collaborationName, inst.knowledgeSpaceName);
		}
		GJaxbAddProcessInstanceEvent event = new GJaxbAddProcessInstanceEvent();
		event.setCollaborationName(inst.collaborationName);
		event.setKnowledgeSpaceName(inst.knowledgeSpaceName);
		event.setProcessInstanceId(inst.info.getProcessInstanceId());
		event.setProcessQName(serviceQName);
		send(instanceConsumer, event);

		if (!async) {
			return execute(inst, activities, request);
		}
		new Thread(() -> {
			try {
				GJaxbSendASyncResponse response = new GJaxbSendASyncResponse();
				response.setCollaborationName(asyncRequest.getCollaborationName());
				response.setKnowledgeSpaceName(asyncRequest.getKnowledgeSpaceName());
				response.setResult(new GJaxbSendASyncResponse.Result());
				response.getResult().getAny().add(XMLJAXBContext.getInstance().marshallAnyElement(execute(inst, activities, request)).getDocumentElement());
				for (String callback : asyncRequest.getCallbackAddress()) {
					new SOAPSender(new SOAPInterceptor[0]).sendSoapRequest(XMLJAXBContext.getInstance().marshallAnyElement(response), callback, "http://www.gind.belmerix.fr/process/instance/sendASyncResponse", null);
				}
			} catch (Exception e) {
				LOG.warn("Process instance " + inst.info.getProcessInstanceId() + ": " + e.getMessage(), e);
			}
		}).start();
		GJaxbRunASyncResponse res = new GJaxbRunASyncResponse();
		res.setProcessInstanceId(inst.info.getProcessInstanceId());
		return res;
	}

	/** Nodes reached from the start event through Sequence_Flow edges, breadth first, events left out. */
	private static List<GJaxbNode> activities(GJaxbGenericModel model) throws Exception {
		List<GJaxbNode> reached = new ArrayList<>();
		for (GJaxbNode n : model.getNode()) {
			if (new QName(MODEL_NS, "Start_Event").equals(n.getType())) {
				reached.add(n);
				break;
			}
		}
		if (reached.isEmpty()) {
			throw new Exception("The process " + model.getName() + " has no start event");
		}
		for (int i = 0; i < reached.size(); i++) {
			for (GJaxbEdge e : model.getEdge()) {
				if (new QName(MODEL_NS, "Sequence_Flow").equals(e.getType()) && e.getSource() == reached.get(i) && !reached.contains(e.getTarget())) {
					reached.add(e.getTarget());
				}
			}
		}
		reached.removeIf(n -> new QName(MODEL_NS, "Start_Event").equals(n.getType()) || new QName(MODEL_NS, "End_Event").equals(n.getType()));
		return reached;
	}

	/** Goes through the activities, each passing the input data on; a paused instance waits, a cancelled one fails. */
	private GJaxbRunSyncResponse execute(Instance inst, List<GJaxbNode> activities, GJaxbRunSync request) throws Exception {
		GJaxbRunSyncResponse response = new GJaxbRunSyncResponse();
		response.setOutputData(new GJaxbRunSyncResponse.OutputData());
		if (request.getInputData() != null) {
			response.getOutputData().getAny().addAll(request.getInputData().getAny());
		}
		Element in = XMLJAXBContext.getInstance().marshallAnyElement(request).getDocumentElement();
		Element out = XMLJAXBContext.getInstance().marshallAnyElement(response).getDocumentElement();
		for (GJaxbNode activity : activities) {
			Thread.sleep(activityDuration);
			synchronized (inst) {
				while ("PAUSED".equals(inst.info.getStatus())) {
					inst.wait();
				}
			}
			if ("CANCELLED".equals(inst.info.getStatus())) {
				throw new Exception("The process instance " + inst.info.getProcessInstanceId() + " was cancelled");
			}
			GJaxbExchange exchange = new GJaxbExchange();
			exchange.setId(UUID.randomUUID().toString());
			exchange.setName(GenericModelHelper.getName(activity) != null ? GenericModelHelper.getName(activity) : activity.getId());
			exchange.setPattern(GJaxbPatternType.IN_OUT);
			exchange.setIn(new GJaxbExchange.In());
			exchange.getIn().setAny(in);
			exchange.setOut(new GJaxbExchange.Out());
			exchange.getOut().setAny(out);
			if (inst.monitored) {
				monitoring.addExchange(inst.info.getProcessInstanceId(), exchange);
			}
		}
		transition(inst.info.getProcessInstanceId(), Set.of("RUNNING"), "COMPLETED");
		return response;
	}

	/** Sends the event as a Notify to the consumer (when the configuration names one); a failure is logged. */
	private static void send(String consumer, Object event) {
		if (consumer != null) {
			try {
				Element e = XMLJAXBContext.getInstance().marshallAnyElement(event).getDocumentElement();
				NotificationProducer.send(consumer, new QName(e.getNamespaceURI(), e.getLocalName()), e, List.of());
			} catch (Exception e) {
				LOG.warn("Notify to " + consumer + " failed: " + e.getMessage(), e);
			}
		}
	}

	/** The SOAP endpoint of one deployed process; a failed run answers a workflowErrorDetails fault. */
	@WebServiceProvider(serviceName = "DefaultProcessService", portName = "DefaultProcessSOAP", targetNamespace = PROCESS_NS)
	@ServiceMode(Service.Mode.MESSAGE)
	public static class ProcessEndpoint implements Provider<SOAPMessage> {

		private final WorkflowEngineStandIn engine;
		private final QName serviceQName;

		public ProcessEndpoint(WorkflowEngineStandIn engine, QName serviceQName) {
			this.engine = engine;
			this.serviceQName = serviceQName;
		}

		@Override
		public SOAPMessage invoke(SOAPMessage request) {
			try {
				Map<String, String> headers = new HashMap<>();
				if (request.getSOAPHeader() != null) {
					for (Node n = request.getSOAPHeader().getFirstChild(); n != null; n = n.getNextSibling()) {
						if (n instanceof Element) {
							headers.put(n.getLocalName(), n.getTextContent());
						}
					}
				}
				Object res = engine.run(serviceQName, request.getSOAPBody().extractContentAsDocument().getDocumentElement(), headers);
				SOAPMessage response = MessageFactory.newInstance().createMessage();
				response.getSOAPBody().addDocument(XMLJAXBContext.getInstance().marshallAnyElement(res));
				return response;
			} catch (Exception e) {
				LOG.warn("Error in process " + serviceQName + ": " + e.getMessage(), e);
				try {
					SOAPFault fault = SOAPFactory.newInstance().createFault(String.valueOf(e.getMessage()), new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Server"));
					Detail detail = fault.addDetail();
					DetailEntry error = detail.addDetailEntry(new QName("http://www.emac.gind.fr", "workflowErrorDetails"));
					error.addChildElement(new QName("http://www.emac.gind.fr", "message")).setTextContent(String.valueOf(e.getMessage()));
					StringWriter stacktrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stacktrace));
					error.addChildElement(new QName("http://www.emac.gind.fr", "stacktrace")).setTextContent(stacktrace.toString());
					throw new SOAPFaultException(fault);
				} catch (jakarta.xml.soap.SOAPException se) {
					throw new IllegalStateException(se);
				}
			}
		}
	}
}
