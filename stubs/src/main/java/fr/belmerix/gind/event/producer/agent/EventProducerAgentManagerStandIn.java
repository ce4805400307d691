// Stand-in for the maker's event producer agent manager: one per address. Agents of a collaboration
// and knowledge space are made from a data source node (its "name", "protocol" and every "topic"
// property, a QName); each gets an internal URL, which is the notification producer address
// consumers subscribe at. Playing a dataset sends its events, one every "delay" ms of the dataset's
// configuration (0 when unset), to the consumers subscribed at the agent and at the event brokers;
// the player pauses before the event whose 0-based index is a breakpoint. Every event an agent sends
// is recorded, per collaboration and knowledge space and per topic: that record is the time-series
// DB that backupTimeSeriesDB zips (one dataset XML per topic) and restoreTimeSeriesDB reads back.
package fr.belmerix.gind.event.producer.agent;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.dataset.GJaxbDataset;
import fr.belmerix.gind.event.event_broker.EventBrokerStandIn;
import fr.belmerix.gind.event.producer.NotificationProducer;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.gind.emac.event.event_producer_agent.EventProducerAgentManager;
import fr.gind.emac.event.event_producer_agent.data.*;

import jakarta.activation.DataHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import org.eclipse.persistence.internal.oxm.ByteArrayDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class EventProducerAgentManagerStandIn implements EventProducerAgentManager {

	private static final Logger LOG = LoggerFactory.getLogger(EventProducerAgentManagerStandIn.class);

	private static final Map<String, EventProducerAgentManagerStandIn> MANAGERS = new ConcurrentHashMap<>();

	private final String address;

	/** Agents by internal URL. */
	private final Map<String, Agent> agents = new ConcurrentHashMap<>();

	/** The events sent, by "collaboration::knowledge space", then by topic. */
	private final Map<String, Map<QName, GJaxbDataset>> records = new ConcurrentHashMap<>();

	private EventProducerAgentManagerStandIn(String address) {
		this.address = address;
	}

	public static EventProducerAgentManagerStandIn get(String address) {
		return MANAGERS.computeIfAbsent(address, EventProducerAgentManagerStandIn::new);
	}

	private class Agent {
		final String collaborationName;
		final String knowledgeSpaceName;
		final GJaxbAgentHandler handler = new GJaxbAgentHandler();
		final Map<String, GJaxbDataset> datasets = new ConcurrentHashMap<>();
		final Map<String, Player> players = new ConcurrentHashMap<>();
		NotificationProducer producer = null;

		Agent(String collaborationName, String knowledgeSpaceName) {
			this.collaborationName = collaborationName;
			this.knowledgeSpaceName = knowledgeSpaceName;
		}

		/** Sends the event on the topic to the agent's and the brokers' subscribers, and records it. */
		void publish(QName topic, Element event, Element... extraInformation) {
			String createAt = Instant.now().toString();
			Element context = NotificationProducer.info("context", null);
			for (String[] kv : new String[][] { { "collaborationName", collaborationName }, { "knowledgeSpaceName", knowledgeSpaceName }, { "agentHandlerId", handler.getId() } }) {
				context.appendChild(context.getOwnerDocument().importNode(NotificationProducer.info(kv[0], kv[1]), true));
			}
			List<Element> info = new ArrayList<>(List.of(context, NotificationProducer.info("createAt", createAt), NotificationProducer.info("sendAt", Instant.now().toString()),
					NotificationProducer.info("eventId", UUID.randomUUID().toString())));
			info.addAll(List.of(extraInformation));
			producer.publish(topic, event, info);
			EventBrokerStandIn.publish(topic, event, info);
			GJaxbDataset record = records.computeIfAbsent(collaborationName + "::" + knowledgeSpaceName, k -> new ConcurrentHashMap<>()).computeIfAbsent(topic, t -> {
				GJaxbDataset d = new GJaxbDataset();
				d.setName(t.getLocalPart());
				d.setTopic(t);
				return d;
			});
			GJaxbDataset.Event e = new GJaxbDataset.Event();
			e.setAny(event);
			synchronized (record) {
				record.getEvent().add(e);
			}
		}

		void stopPlayers() {
			players.values().forEach(Player::stop);
		}

		GJaxbDatasetHandler datasetHandler(String name) throws Exception {
			return handler.getDatasetHandler().stream().filter(d -> d.getName().equals(name)).findFirst()
					.orElseThrow(() -> new Exception("No dataset " + name + " on agent " + handler.getName()));
		}
	}

	/** Plays the events of a dataset on a topic from its current position. */
	private static class Player implements Runnable {
		private final Agent agent;
		private final GJaxbDataset dataset;
		private final GJaxbDatasetHandler handler;
		private volatile QName topic = null;
		private int position = 0;
		private boolean running = false;
		private boolean resumed = false;
		private Thread thread = null;

		Player(Agent agent, GJaxbDataset dataset, GJaxbDatasetHandler handler) {
			this.agent = agent;
			this.dataset = dataset;
			this.handler = handler;
		}

		synchronized void play(QName topic) {
			this.topic = topic;
			running = true;
			resumed = true;
			if (thread == null) {
				thread = new Thread(this, "dataset " + dataset.getName());
				thread.start();
			}
		}

		synchronized void pause() {
			running = false;
		}

		synchronized void stop() {
			running = false;
			position = 0;
		}

		/** The next event to send, or null when the player stops (paused, at a breakpoint or at the end). */
		private synchronized Object next() {
			if (resumed && position >= dataset.getEvent().size()) {
				// played again while its last event was being sent: it starts over
				position = 0;
			}
			if (running && position < dataset.getEvent().size() && (resumed || !handler.getBreakpoint().contains((long) position))) {
				resumed = false;
				return dataset.getEvent().get(position++).getAny();
			}
			if (position >= dataset.getEvent().size()) {
				position = 0;
			}
			running = false;
			thread = null;
			return null;
		}

		@Override
		public void run() {
			Object event;
			while ((event = next()) != null) {
				try {
					agent.publish(topic, toElement(event));
					String delay = GenericModelHelper.findProperty("delay", handler.getProperty()).getValue();
					Thread.sleep(delay == null ? 0 : Long.parseLong(delay));
				} catch (Exception e) {
					LOG.warn(e.getMessage(), e);
				}
			}
		}
	}

	/** A DOM element of the content (parsed by the data binding when it knew its element). */
	private static Element toElement(Object content) throws Exception {
		return content instanceof Element ? (Element) content : XMLJAXBContext.getInstance().marshallAnyElement(content).getDocumentElement();
	}

	private Stream<Agent> agents(String collaborationName, String knowledgeSpaceName) {
		return agents.values().stream().filter(a -> a.collaborationName.equals(collaborationName) && a.knowledgeSpaceName.equals(knowledgeSpaceName));
	}

	private Agent agent(String collaborationName, String knowledgeSpaceName, String url) throws Exception {
		return agents(collaborationName, knowledgeSpaceName).filter(a -> a.handler.getInternalUrl().equals(url)).findFirst()
				.orElseThrow(() -> new Exception("No event producer agent at " + url));
	}

	@Override
	public GJaxbCreateEventProducerAgentResponse createEventProducerAgent(GJaxbCreateEventProducerAgent parameters) throws Exception {
		GJaxbNode node = parameters.getDataSourceModel().getNode();
		Agent agent = new Agent(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
		GJaxbAgentHandler h = agent.handler;
		h.setId(node.getId());
		h.setName(GenericModelHelper.getName(node));
		h.setProtocol(GenericModelHelper.findProperty("protocol", node.getProperty()).getValue());
		h.setInternalUrl(address + "/agent/" + UUID.randomUUID());
		h.setMode(parameters.getMode());
		h.setStatus(Boolean.TRUE.equals(parameters.isStartEventProducerAgent()) ? GJaxbAgentStatusType.STARTED : GJaxbAgentStatusType.CREATED);
		h.setLocked(false);
		h.setStoreMedia(false);
		for (GJaxbProperty p : node.getProperty()) {
			if ("topic".equals(p.getName()) && p.getValue() != null) {
				h.getTopicsProvided().add(QName.valueOf(p.getValue()));
			}
		}
		h.setProducerAgentUIConfiguration(parameters.getProducerAgentUIConfiguration());
		agent.producer = NotificationProducer.register(h.getInternalUrl());
		EventBrokerStandIn.registerPublisher(h.getInternalUrl(), h.getTopicsProvided());
		agents.put(h.getInternalUrl(), agent);
		GJaxbCreateEventProducerAgentResponse res = new GJaxbCreateEventProducerAgentResponse();
		res.setAgentHandler(h);
		return res;
	}

	@Override
	public GJaxbStartEventProducerAgentResponse startEventProducerAgent(GJaxbStartEventProducerAgent parameters) throws Exception {
		Agent agent = agent(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName(), parameters.getUrl());
		agent.handler.setMode(parameters.getMode());
		agent.handler.setStatus(GJaxbAgentStatusType.STARTED);
		GJaxbStartEventProducerAgentResponse res = new GJaxbStartEventProducerAgentResponse();
		res.setAgentHandler(agent.handler);
		return res;
	}

	@Override
	public GJaxbStopEventProducerAgentResponse stopEventProducerAgent(GJaxbStopEventProducerAgent parameters) throws Exception {
		Agent agent = agent(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName(), parameters.getUrl());
		agent.stopPlayers();
		agent.handler.setMode(parameters.getMode());
		agent.handler.setStatus(GJaxbAgentStatusType.STOPPED);
		GJaxbStopEventProducerAgentResponse res = new GJaxbStopEventProducerAgentResponse();
		res.setAgentHandler(agent.handler);
		return res;
	}

	@Override
	public GJaxbDeleteEventProducerAgentResponse deleteEventProducerAgent(GJaxbDeleteEventProducerAgent parameters) throws Exception {
		Agent agent = agent(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName(), parameters.getUrl());
		agent.stopPlayers();
		agents.remove(parameters.getUrl());
		EventBrokerStandIn.unregisterPublisher(parameters.getUrl());
		NotificationProducer.unregister(parameters.getUrl());
		return new GJaxbDeleteEventProducerAgentResponse();
	}

	/** The handler of the agent at that URL, none when there is no such agent. */
	@Override
	public GJaxbFindAgentHandlerByInternalUrlResponse findAgentHandlerByInternalUrl(GJaxbFindAgentHandlerByInternalUrl parameters) throws Exception {
		GJaxbFindAgentHandlerByInternalUrlResponse res = new GJaxbFindAgentHandlerByInternalUrlResponse();
		agents(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName()).filter(a -> a.handler.getInternalUrl().equals(parameters.getUrl())).findFirst()
				.ifPresent(a -> res.setAgentHandler(a.handler));
		return res;
	}

	@Override
	public GJaxbFindAgentHandlerByProtocolResponse findAgentHandlerByProtocol(GJaxbFindAgentHandlerByProtocol parameters) throws Exception {
		GJaxbFindAgentHandlerByProtocolResponse res = new GJaxbFindAgentHandlerByProtocolResponse();
		agents(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName()).filter(a -> parameters.getProtocol().equalsIgnoreCase(a.handler.getProtocol()))
				.forEach(a -> res.getAgentHandler().add(a.handler));
		return res;
	}

	@Override
	public GJaxbGetEventProducerAgentByTopicResponse getEventProducerAgentByTopic(GJaxbGetEventProducerAgentByTopic parameters) throws Exception {
		GJaxbGetEventProducerAgentByTopicResponse res = new GJaxbGetEventProducerAgentByTopicResponse();
		agents(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName()).filter(a -> a.handler.getTopicsProvided().contains(parameters.getTopic())).findFirst()
				.ifPresent(a -> res.setAgentHandler(a.handler));
		return res;
	}

	@Override
	public GJaxbGetInformationsResponse getInformations(GJaxbGetInformations parameters) throws Exception {
		GJaxbGetInformationsResponse res = new GJaxbGetInformationsResponse();
		agents(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName()).forEach(a -> res.getAgentHandler().add(a.handler));
		return res;
	}

	/** Plays (or resumes) the dataset on the handler's topic, the dataset's own topic when none is given. */
	@Override
	public GJaxbPlayDataSetOnTopicOfEventProducerAgentResponse playDataSetOnTopicOfEventProducerAgent(GJaxbPlayDataSetOnTopicOfEventProducerAgent parameters) throws Exception {
		Agent agent = agent(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName(), parameters.getUrl());
		if (agent.handler.getStatus() != GJaxbAgentStatusType.STARTED) {
			throw new Exception("Event producer agent " + agent.handler.getName() + " is not started");
		}
		String name = parameters.getDatasetHandler().getName();
		GJaxbDatasetHandler dh = agent.datasetHandler(name);
		GJaxbDataset dataset = agent.datasets.get(name);
		QName topic = parameters.getDatasetHandler().getTopicToSubscribe();
		agent.players.computeIfAbsent(name, n -> new Player(agent, dataset, dh)).play(topic != null ? topic : dataset.getTopic());
		return new GJaxbPlayDataSetOnTopicOfEventProducerAgentResponse();
	}

	@Override
	public GJaxbPauseDataSetOnTopicOfEventProducerAgentResponse pauseDataSetOnTopicOfEventProducerAgent(GJaxbPauseDataSetOnTopicOfEventProducerAgent parameters) throws Exception {
		Agent agent = agent(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName(), parameters.getUrl());
		Player player = agent.players.get(parameters.getDatasetHandler().getName());
		if (player != null) {
			player.pause();
		}
		return new GJaxbPauseDataSetOnTopicOfEventProducerAgentResponse();
	}

	@Override
	public GJaxbStopDataSetOnTopicOfEventProducerAgentResponse stopDataSetOnTopicOfEventProducerAgent(GJaxbStopDataSetOnTopicOfEventProducerAgent parameters) throws Exception {
		Agent agent = agent(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName(), parameters.getUrl());
		Player player = agent.players.get(parameters.getDatasetHandler().getName());
		if (player != null) {
			player.stop();
		}
		return new GJaxbStopDataSetOnTopicOfEventProducerAgentResponse();
	}

	@Override
	public GJaxbAddBreakpointsResponse addBreakpoints(GJaxbAddBreakpoints parameters) throws Exception {
		List<Long> breakpoints = agent(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName(), parameters.getUrl()).datasetHandler(parameters.getDatasetName()).getBreakpoint();
		synchronized (breakpoints) {
			parameters.getBreakpoint().stream().filter(b -> !breakpoints.contains(b)).distinct().forEach(breakpoints::add);
		}
		return new GJaxbAddBreakpointsResponse();
	}

	@Override
	public GJaxbRemoveBreakpointsResponse removeBreakpoints(GJaxbRemoveBreakpoints parameters) throws Exception {
		List<Long> breakpoints = agent(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName(), parameters.getUrl()).datasetHandler(parameters.getDatasetName()).getBreakpoint();
		synchronized (breakpoints) {
			breakpoints.removeAll(parameters.getBreakpoint());
		}
		return new GJaxbRemoveBreakpointsResponse();
	}

	/** The agents of the data source (their handler id is its node id) send the payload on each topic they provide. */
	@Override
	public GJaxbSendEventToProviderResponse sendEventToProvider(GJaxbSendEventToProvider parameters) throws Exception {
		List<Agent> found = agents(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName()).filter(a -> parameters.getDataSourceId().equals(a.handler.getId()))
				.collect(Collectors.toList());
		if (found.isEmpty()) {
			throw new Exception("No event producer agent for data source " + parameters.getDataSourceId());
		}
		Element payload = toElement(parameters.getPayload().getAny());
		List<Element> extra = new ArrayList<>();
		if (parameters.getStatus() != null) {
			extra.add(NotificationProducer.info("status", parameters.getStatus().value()));
		}
		parameters.getLabel().forEach(l -> extra.add(NotificationProducer.info("label", l)));
		for (Agent a : found) {
			a.handler.getTopicsProvided().forEach(t -> a.publish(t, payload, extra.toArray(new Element[0])));
		}
		return new GJaxbSendEventToProviderResponse();
	}

	@Override
	public GJaxbSetLockedResponse setLocked(GJaxbSetLocked parameters) throws Exception {
		agent(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName(), parameters.getUrl()).handler.setLocked(parameters.isLocked());
		return new GJaxbSetLockedResponse();
	}

	/** Adds the dataset, or replaces the one of the same name (whose player stops). */
	@Override
	public GJaxbAddDatasetOnProducerAgentResponse addDatasetOnProducerAgent(GJaxbAddDatasetOnProducerAgent parameters) throws Exception {
		Agent agent = agent(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName(), parameters.getUrl());
		GJaxbDataset dataset = parameters.getDataset();
		removeDataset(agent, dataset.getName());
		GJaxbDatasetHandler dh = new GJaxbDatasetHandler();
		dh.setName(dataset.getName());
		dh.setTopicToSubscribe(dataset.getTopic());
		agent.datasets.put(dataset.getName(), dataset);
		agent.handler.getDatasetHandler().add(dh);
		GJaxbAddDatasetOnProducerAgentResponse res = new GJaxbAddDatasetOnProducerAgentResponse();
		res.setAgentHandler(agent.handler);
		return res;
	}

	private void removeDataset(Agent agent, String name) {
		Player player = agent.players.remove(name);
		if (player != null) {
			player.stop();
		}
		agent.datasets.remove(name);
		agent.handler.getDatasetHandler().removeIf(d -> d.getName().equals(name));
	}

	@Override
	public GJaxbRemoveDatasetOnProducerAgentResponse removeDatasetOnProducerAgent(GJaxbRemoveDatasetOnProducerAgent parameters) throws Exception {
		Agent agent = agent(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName(), parameters.getUrl());
		agent.datasetHandler(parameters.getDatasetName());
		removeDataset(agent, parameters.getDatasetName());
		return new GJaxbRemoveDatasetOnProducerAgentResponse();
	}

	@Override
	public GJaxbGetXMLDataOfDatasetResponse getXMLDataOfDataset(GJaxbGetXMLDataOfDataset parameters) throws Exception {
		Agent agent = agent(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName(), parameters.getUrl());
		agent.datasetHandler(parameters.getDatasetName());
		GJaxbGetXMLDataOfDatasetResponse res = new GJaxbGetXMLDataOfDatasetResponse();
		res.setXmlData(XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(agent.datasets.get(parameters.getDatasetName()))));
		return res;
	}

	/** Sets each given property of the dataset's configuration. */
	@Override
	public GJaxbUpdateDatasetConfigurationResponse updateDatasetConfiguration(GJaxbUpdateDatasetConfiguration parameters) throws Exception {
		GJaxbDatasetHandler dh = agent(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName(), parameters.getUrl()).datasetHandler(parameters.getDatasetName());
		for (GJaxbProperty p : parameters.getProperty()) {
			GenericModelHelper.findProperty(p.getName(), dh.getProperty(), true).setValue(p.getValue());
		}
		return new GJaxbUpdateDatasetConfigurationResponse();
	}

	@Override
	public GJaxbSetStoreMediaOnEventProducerAgentResponse setStoreMediaOnEventProducerAgent(GJaxbSetStoreMediaOnEventProducerAgent parameters) throws Exception {
		agent(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName(), parameters.getUrl()).handler.setStoreMedia(parameters.isStoreMedia());
		return new GJaxbSetStoreMediaOnEventProducerAgentResponse();
	}

	@Override
	public GJaxbBackupTimeSeriesDBResponse backupTimeSeriesDB(GJaxbBackupTimeSeriesDB parameters) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(out)) {
			int i = 0;
			for (GJaxbDataset d : records.getOrDefault(parameters.getCollaborationName() + "::" + parameters.getKnowledgeSpaceName(), Map.of()).values()) {
				zos.putNextEntry(new ZipEntry("dataset_" + i++ + ".xml"));
				synchronized (d) {
					zos.write(XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(d)).getBytes(StandardCharsets.UTF_8));
				}
				zos.closeEntry();
			}
		}
		GJaxbBackupTimeSeriesDBResponse res = new GJaxbBackupTimeSeriesDBResponse();
		res.setZip(new DataHandler(new ByteArrayDataSource(out.toByteArray(), "application/zip")));
		return res;
	}

	/** Replaces the record of the collaboration and knowledge space by the datasets of the zip. */
	@Override
	public GJaxbRestoreTimeSeriesDBResponse restoreTimeSeriesDB(GJaxbRestoreTimeSeriesDB parameters) throws Exception {
		Map<QName, GJaxbDataset> record = new ConcurrentHashMap<>();
		try (ZipInputStream zis = new ZipInputStream(parameters.getZip().getInputStream())) {
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
				if (!entry.isDirectory()) {
					GJaxbDataset d = XMLJAXBContext.getInstance().unmarshallDocument(DOMUtil.getInstance().parse(new ByteArrayInputStream(zis.readAllBytes())), GJaxbDataset.class);
					record.put(d.getTopic(), d);
				}
			}
		}
		records.put(parameters.getCollaborationName() + "::" + parameters.getKnowledgeSpaceName(), record);
		return new GJaxbRestoreTimeSeriesDBResponse();
	}
}
