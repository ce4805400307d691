/*
 * Exercises the event producer agent and event broker endpoints of the running service over HTTP,
 * as one test user working in the CarolAgents knowledge space of the Demo collaboration. A
 * one-time setup creates that project, and each test creates its agent on its own topic. Requests
 * are written with single quotes, which post turns into JSON, and ok adds a 200 check and parses
 * the body. Outcomes are checked both in the HTTP answers and in messages on subscribed channels,
 * which next reads with a timeout.
 */
package fr.belmerix.gind.rio.dw.resources;

import static fr.belmerix.gind.r.ioga.RunningApp.call;
import static fr.belmerix.gind.r.ioga.RunningApp.send;
import static fr.belmerix.gind.r.ioga.RunningApp.subscribe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Issue 7: event broker and event producer agents, as carol in her knowledge space CarolAgents; each test on its own topic. */
class EventProducerAgentResourceTest {

	/**
	 * Path prefix of the agent endpoints; each call appends the operation name.
	 */
	private static final String A = "eventProducerAgent/";
	/**
	 * Channel on which riosemit reports agent operations, keyed by the hash codes of the
	 * collaboration and knowledge space names, as the broker channel of the first test also is.
	 */
	private static final String SENSORS = "riosemit/" + "Demo".hashCode() + "/" + "CarolAgents".hashCode();

	@BeforeAll
	static void openProject() throws Exception {
		// The domains value is itself JSON: \\' is the Java text \', which post turns into \", an
		// escaped quote inside the JSON string.
		ok("r-ioga/projects/projects", "{'type':'{http://fr.belmerix.gind/system}Project','property':[{'name':'name','value':'CarolAgents'},"
				+ "{'name':'domains','value':'{\\'collaborative\\':{\\'checked\\':true}}'},{'name':'indicators','value':'{}'}]}");
	}

	/** Carol's POST of the JSON, written with single quotes for double ones. */
	private static HttpResponse<String> post(String path, String json) throws Exception {
		// Every single quote is replaced, so a payload cannot hold a literal apostrophe.
		return send("carol", "POST", path, "application/json", json.replace('\'', '"'));
	}

	private static JSONObject ok(String path, String json) throws Exception {
		HttpResponse<String> r = post(path, json);
		// The body is the assertion message, so a failure shows the server's answer.
		assertEquals(200, r.statusCode(), r.body());
		return new JSONObject(r.body());
	}

	/** Creates (and starts) in SIMULATE mode the agent of data source id, protocol mqtt, topic {urn:carol}id. */
	private static JSONObject create(String id, boolean start) throws Exception {
		// The id is the node id, the name and the topic suffix; for example, id brk gives topic
		// {urn:carol}brk. The start flag is spliced in as a JSON boolean, and only the
		// agentHandler part of the answer is returned.
		return ok(A + "createEventProducer", "{'mode':'SIMULATE','startEventProducerAgent':" + start + ",'dataSourceModel':{'node':{'id':'" + id + "','property':[{'name':'name','value':'"
				+ id + "'},{'name':'protocol','value':'mqtt'},{'name':'topic','value':'{urn:carol}" + id + "'}]}}}").getJSONObject("agentHandler");
	}

	private static String url(JSONObject h) {
		// The object is left open: callers close it, either with "}" or with a mode field and "}".
		return "{'url':'" + h.getString("internalUrl") + "'";
	}

	/** The next message of the queue holding text (other messages are skipped), or null after ms. */
	private static String next(BlockingQueue<String> q, String text, long ms) throws Exception {
		// Each poll waits up to ms on its own, so the total wait can exceed ms while unrelated
		// messages keep arriving. Skipped messages are consumed from the queue.
		for (String s; (s = q.poll(ms, TimeUnit.MILLISECONDS)) != null;) {
			if (s.contains(text)) {
				return s;
			}
		}
		return null;
	}

	@Test
	void brokerSubscriptionRelaysTheTopicEventsUntilUnsubscribed() throws Exception {
		create("brk", true);
		assertTrue(call("carol", "GET", "r-ioga/eventBroker/getAllTopics", null).contains("{urn:carol}brk"));
		// Topic channel built from the hash codes of collaboration, knowledge space and topic; it
		// is subscribed before the broker subscription, so the first relayed event cannot be
		// missed.
		BlockingQueue<String> broker = subscribe("riored/eventReceivedCallback/" + "Demo".hashCode() + "/" + "CarolAgents".hashCode() + "/" + "{urn:carol}brk".hashCode());
		BlockingQueue<String> sensors = subscribe(SENSORS);
		String ck = "{'collaborationName':'Demo','knowledgeSpaceName':'CarolAgents',";
		String id = ok("r-ioga/eventBroker/subscribe", ck + "'topic':'{urn:carol}brk'}").getString("subscriptionId");
		ok(A + "sendEventToProvider", "{'dataSourceId':'brk','payload':'<v>1</v>','label':[]}");
		// The relayed event names the producing agent, whose handler id is the data source id.
		assertEquals("brk", new JSONObject(next(broker, ">1<", 5000)).getString("agentHandlerId"));
		assertTrue(ok("r-ioga/eventBroker/unsubscribe", ck + "'subscriptionId':'" + id + "'}").getBoolean("ok"));
		ok(A + "sendEventToProvider", "{'dataSourceId':'brk','payload':'<v>2</v>','label':[]}");
		// Waiting for the second event on the sensors channel proves it was sent before the broker
		// queue is checked for silence.
		assertNotNull(next(sensors, ">2<", 5000));
		assertNull(broker.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	void agentIsStartedStoppedFoundAndDeleted() throws Exception {
		// Subscribed before creation so that the SUCCESSFUL report of the creation is caught.
		BlockingQueue<String> sensors = subscribe(SENSORS);
		JSONObject h = create("life", true);
		assertEquals("STARTED", h.getString("status"));
		assertTrue(next(sensors, "SUCCESSFUL", 5000).contains("\"name\":\"life\""));
		assertEquals("STOPPED", ok(A + "stopEventProducer", url(h) + ",'mode':'SIMULATE'}").getJSONObject("agentHandler").getString("status"));
		assertTrue(next(sensors, "stopEventProducer", 5000).contains("SUCCESSFUL"));
		// An agent created in SIMULATE mode can be restarted in REAL mode.
		assertEquals("STARTED", ok(A + "startEventProducer", url(h) + ",'mode':'REAL'}").getJSONObject("agentHandler").getString("status"));
		assertTrue(call("carol", "GET", A + "findAgentHandlerByProtocol/mqtt", null).contains(h.getString("internalUrl")));
		assertTrue(call("carol", "GET", A + "getInformations", null).contains(h.getString("internalUrl")));
		ok(A + "deleteEventProducer", url(h) + "}");
		// After deletion, a lookup by the agent's topic answers a null handler.
		assertTrue(ok(A + "getEventProducerAgentByTopic", "{'topic':'{urn:carol}life'}").isNull("agentHandler"));
		// A start of an agent that is no longer there fails, and riosemit reports the error.
		assertEquals(500, post(A + "startEventProducer", url(h) + ",'mode':'SIMULATE'}").statusCode());
		assertNotNull(next(sensors, "ERROR", 5000));
	}

	@Test
	void twitterAgentWithoutKeysIsRefused() throws Exception {
		BlockingQueue<String> sensors = subscribe(SENSORS);
		// A protocol given without any key property and no node id; creation with start is
		// refused.
		HttpResponse<String> r = post(A + "createEventProducer",
				"{'mode':'SIMULATE','startEventProducerAgent':true,'dataSourceModel':{'node':{'property':[{'name':'name','value':'tweets'},{'name':'protocol','value':'Twitter'}]}}}");
		assertEquals(500, r.statusCode());
		assertTrue(new JSONObject(r.body()).getString("message").startsWith("twitterKey cannot be null"));
		// The refusal is still reported on riosemit, with the agent's name.
		assertTrue(next(sensors, "ERROR", 5000).contains("\"name\":\"tweets\""));
	}
}
