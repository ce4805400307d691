// Stand-in for the maker's process monitoring server, one per address: the instances and exchanges
// that the workflow engines record, and the consumers subscribed to the exchanges of an instance.
package fr.belmerix.gind.monitoring.server;

import fr.belmerix.gind.event.producer.NotificationProducer;
import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;
import fr.belmerix.gind.eventtype.GJaxbMonitoringInstanceProgression;
import fr.belmerix.gind.eventtype.GJaxbMonitoringProcessInstanceProgressionEvent;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.processmonitoring.data.*;
import fr.gind.emac.processmonitoring.ProcessMonitoringItf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessMonitoringStandIn implements ProcessMonitoringItf {

	private static final Logger LOG = LoggerFactory.getLogger(ProcessMonitoringStandIn.class);

	private static final Map<String, ProcessMonitoringStandIn> SERVERS = new ConcurrentHashMap<>();

	private static final QName PROGRESSION_TOPIC = new QName("http://www.gind.belmerix.fr/eventtype", "monitoringProcessInstanceProgressionEvent");

	private static class Record {
		GJaxbInstanceInfo info;
		String collaborationName, knowledgeSpaceName;
		List<GJaxbExchange> exchanges = new CopyOnWriteArrayList<>();
		List<String> consumers = new CopyOnWriteArrayList<>();
	}

	private final Map<String, Record> records = new ConcurrentHashMap<>();

	public static ProcessMonitoringStandIn get(String address) {
		return SERVERS.computeIfAbsent(address, a -> new ProcessMonitoringStandIn());
	}

	/** Records a new instance; the engine keeps the info up to date (its status). */
	public void addInstance(GJaxbInstanceInfo info, String collaborationName, String knowledgeSpaceName) {
		Record r = new Record();
		r.info = info;
		r.collaborationName = collaborationName;
		r.knowledgeSpaceName = knowledgeSpaceName;
		records.put(info.getProcessInstanceId(), r);
	}

	public void removeInstance(String processInstanceId) {
		records.remove(processInstanceId);
	}

	/** Records the exchange and sends it to the consumers subscribed to the instance. */
	public void addExchange(String processInstanceId, GJaxbExchange exchange) throws Exception {
		Record r = records.get(processInstanceId);
		r.exchanges.add(exchange);
		GJaxbMonitoringProcessInstanceProgressionEvent event = new GJaxbMonitoringProcessInstanceProgressionEvent();
		event.setCollaborationName(r.collaborationName);
		event.setKnowledgeSpaceName(r.knowledgeSpaceName);
		event.setMonitoringInstanceProgression(new GJaxbMonitoringInstanceProgression());
		event.getMonitoringInstanceProgression().setProcessInstanceId(processInstanceId);
		event.getMonitoringInstanceProgression().setLastExchange(new GJaxbMonitoringInstanceProgression.LastExchange());
		event.getMonitoringInstanceProgression().getLastExchange().setExchange(exchange);
		for (String consumer : r.consumers) {
			try {
				NotificationProducer.send(consumer, PROGRESSION_TOPIC, XMLJAXBContext.getInstance().marshallAnyElement(event).getDocumentElement(), List.of());
			} catch (Exception e) {
				LOG.warn("Notify to " + consumer + " failed: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public GJaxbGetProcessInstancesResponse getProcessInstances(GJaxbGetProcessInstances parameters) throws Exception {
		GJaxbGetProcessInstancesResponse res = new GJaxbGetProcessInstancesResponse();
		for (Record r : records.values()) {
			if (r.info.getProcessQName().equals(parameters.getProcessQName())) {
				res.getInstanceInfo().add(r.info);
			}
		}
		return res;
	}

	@Override
	public GJaxbGetProcessInstanceResponse getProcessInstance(GJaxbGetProcessInstance parameters) throws Exception {
		GJaxbGetProcessInstanceResponse res = new GJaxbGetProcessInstanceResponse();
		res.setInstanceInfo(record(parameters.getProcessInstanceId()).info);
		return res;
	}

	@Override
	public GJaxbGetExchangesResponse getExchanges(GJaxbGetExchanges parameters) throws Exception {
		GJaxbGetExchangesResponse res = new GJaxbGetExchangesResponse();
		res.getExchange().addAll(new ArrayList<>(record(parameters.getProcessInstanceId()).exchanges));
		return res;
	}

	@Override
	public GJaxbSubscribeOnExchangesOfInstanceResponse subscribeOnExchangesOfInstance(GJaxbSubscribeOnExchangesOfInstance parameters) throws Exception {
		record(parameters.getProcessInstanceId()).consumers.add(parameters.getConsumerAddress());
		GJaxbSubscribeOnExchangesOfInstanceResponse res = new GJaxbSubscribeOnExchangesOfInstanceResponse();
		res.setSubscriptionId(UUID.randomUUID().toString());
		return res;
	}

	private Record record(String processInstanceId) throws Exception {
		Record r = records.get(processInstanceId);
		if (r == null) {
			throw new Exception("Unknown process instance: " + processInstanceId);
		}
		return r;
	}
}
