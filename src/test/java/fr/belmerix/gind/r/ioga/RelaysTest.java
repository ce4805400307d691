/*
 * Checks that SOAP messages posted to the service's callback and notifier endpoints come back as
 * JSON on publish/subscribe websocket channels. Each test subscribes through RunningApp first,
 * then posts to a port read from the running configuration, then reads the queue. The helpers
 * build a SOAP 1.1 envelope, a WS-Notification Notify with a fixed topic, and event bodies that
 * are always in the Demo collaboration; each test uses its own knowledge space name, so the
 * channels of the tests differ.
 */
package fr.belmerix.gind.r.ioga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Issue 6: SOAP messages posted to the published endpoints reach the websocket channels; each test on its own knowledge space. */
class RelaysTest {

	/**
	 * Returns only the status code; the empty quoted SOAPAction and the text/xml content type make
	 * it a SOAP 1.1 request.
	 */
	private static int post(String portKey, String service, String body) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + RunningApp.conf().get(portKey) + "/" + service))
				.header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"\"").POST(HttpRequest.BodyPublishers.ofString(
						"<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body + "</s:Body></s:Envelope>")).build(),
				HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	/**
	 * Every notification has the topic {urn:carol}t; info is appended inside Notify after the
	 * message, which is where the sensor test puts its context.
	 */
	private static int notify(String portKey, String service, String message, String info) throws Exception {
		return post(portKey, service, "<w:Notify xmlns:w=\"http://docs.oasis-open.org/wsn/b-2\" xmlns:e=\"http://www.gind.belmerix.fr/eventtype\" xmlns:g=\"http://www.gind.belmerix.fr\">"
				+ "<w:NotificationMessage><w:Topic>{urn:carol}t</w:Topic><w:Message>" + message + "</w:Message></w:NotificationMessage>" + info + "</w:Notify>");
	}

	/**
	 * Uses the e prefix declared on the Notify element, so the fragment only parses inside notify.
	 */
	private static String ev(String root, String knowledgeSpace, String body) {
		return "<e:" + root + "><e:collaborationName>Demo</e:collaborationName><e:knowledgeSpaceName>" + knowledgeSpace + "</e:knowledgeSpaceName>" + body + "</e:" + root + ">";
	}

	/**
	 * Channel segment of a space: the hash code of Demo, a slash, then the hash code of the name
	 * with each character other than a letter, digit or underscore made an underscore, so Carol
	 * Async hashes as Carol_Async.
	 */
	private static String riowa(String knowledgeSpace) {
		return "Demo".hashCode() + "/" + knowledgeSpace.replaceAll("[^A-Za-z0-9_]", "_").hashCode();
	}

	/**
	 * Waits at most ten seconds; a timeout gives null, so callers chaining getJSONObject fail with
	 * a NullPointerException instead of hanging.
	 */
	private static JSONObject next(BlockingQueue<String> q) throws Exception {
		String s = q.poll(10, TimeUnit.SECONDS);
		return s == null ? null : new JSONObject(s);
	}

	@Test
	void deductionProgressReachesItsChannelUnderEvent() throws Exception {
		// The deduction channel spells the space Carol Ded as Carol_Ded, with no hashing.
		BlockingQueue<String> q = RunningApp.subscribe("/deductionResponseCallback/Demo/Carol_Ded");
		assertEquals(200, post("deduction-solution-async-response-callback-port", "DeductionAsyncResponseCallBack", "<d:deductionASyncCallBackResponse xmlns:d=\"http://www.gind.belmerix.fr/gov/deduction/\">"
				+ "<d:deductionProgress><d:collaborationName>Demo</d:collaborationName><d:knowledgeSpaceName>Carol Ded</d:knowledgeSpaceName><d:progress>40</d:progress></d:deductionProgress>"
				+ "</d:deductionASyncCallBackResponse>"));
		assertEquals(40, next(q).getJSONObject("event").getJSONObject("deductionProgressEvent").getJSONObject("deductionProgress").getInt("progress"));
	}

	@Test
	void processAsyncResponseReachesItsChannel() throws Exception {
		BlockingQueue<String> q = RunningApp.subscribe("/riowa/processResponseCallback/" + riowa("Carol Async"));
		assertEquals(200, post("process-async-response-callback-port", "ProcessAsyncResponseCallBack", "<p:sendASyncResponse xmlns:p=\"http://www.gind.belmerix.fr/process/instance\">"
				+ "<p:collaborationName>Demo</p:collaborationName><p:knowledgeSpaceName>Carol Async</p:knowledgeSpaceName></p:sendASyncResponse>"));
		assertEquals("Carol Async", next(q).getJSONObject("sendASyncResponse").getString("knowledgeSpaceName"));
	}

	@Test
	void deploymentNotificationIsRelayedAndAnUnreadableNotifyIsDropped() throws Exception {
		BlockingQueue<String> q = RunningApp.subscribe("/riowa/" + riowa("CarolDeploy") + "/");
		// An empty message is still accepted with 202, but nothing is relayed for it.
		assertEquals(202, notify("process-deployer-notifier-port", "ProcessDeployerNotifierClient", "", ""));
		assertEquals(202, notify("process-deployer-notifier-port", "ProcessDeployerNotifierClient", ev("deployProcessEvent", "CarolDeploy", "<e:endpointAddress>http://x/p</e:endpointAddress>"), ""));
		assertEquals("http://x/p", next(q).getJSONObject("deployProcessEvent").getString("endpointAddress"));
		// Half a second of silence after the good event shows that the empty one was dropped, not
		// just late.
		assertNull(q.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	void processInstanceEventsAreRelayedByTheirRootName() throws Exception {
		BlockingQueue<String> q = RunningApp.subscribe("/riowa/" + riowa("CarolInstances") + "/");
		// Each event is read before the next is sent, so the three kinds are also checked in
		// order.
		for (String kind : new String[] { "add", "update", "delete" }) {
			notify("monitoring-add-process-instance-notifier-port", "MonitoringAddProcessInstanceNotifierClient",
					ev(kind + "ProcessInstanceEvent", "CarolInstances", "<e:processInstanceId>pi-" + kind + "</e:processInstanceId>"), "");
			assertEquals("pi-" + kind, next(q).getJSONObject(kind + "ProcessInstanceEvent").getString("processInstanceId"));
		}
	}

	@Test
	void exchangeProgressionIsSentOnlyForAnInOnlyInOrAnInOutInOutOrFault() throws Exception {
		BlockingQueue<String> q = RunningApp.subscribe("/riowa/" + riowa("CarolExchanges") + "/pi-x");
		// Each case gives a pattern and a message element; the id joins both, so IN_OUT with fault
		// gives IN_OUTfault.
		for (String[] c : new String[][] { { "IN_ONLY", "" }, { "IN_OUT", "" }, { "IN_ONLY", "in" }, { "IN_OUT", "fault" }, { "IN_OUT", "out" } }) {
			String message = c[1].isEmpty() ? "" : "<c:" + c[1] + "><v>1</v></c:" + c[1] + ">";
			notify("monitoring-exchanges-notifier-port", "MonitoringExchangeNotifierClient", ev("monitoringProcessInstanceProgressionEvent", "CarolExchanges",
					"<e:monitoringInstanceProgression><e:processInstanceId>pi-x</e:processInstanceId><e:lastExchange><e:exchange xmlns:c=\"http://www.gind.belmerix.fr/eventcommonsdata\">"
							+ "<c:id>" + c[0] + c[1] + "</c:id><c:pattern>" + c[0] + "</c:pattern>" + message + "</e:exchange></e:lastExchange></e:monitoringInstanceProgression>"), "");
		}
		// one-way notifications: handled in any order
		Set<String> sent = new HashSet<>();
		// Only three of the five must arrive: the two with no message element are not passed on,
		// which the empty poll below confirms.
		for (int i = 0; i < 3; i++) {
			sent.add(next(q).getJSONObject("lastExchange").getJSONObject("exchange").getString("id"));
		}
		assertEquals(Set.of("IN_ONLYin", "IN_OUTfault", "IN_OUTout"), sent);
		assertNull(q.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	void sensorEventReachesTheChannelOfItsContext() throws Exception {
		// No leading slash, and the raw name is hashed, unlike riowa, which replaces the space
		// first.
		BlockingQueue<String> q = RunningApp.subscribe("riosemit/" + "Demo".hashCode() + "/" + "Carol Sensors".hashCode());
		notify("notifier-for-sensors-port", "RIOSENotifierForSensors", "<v>21</v>", "<g:context><g:collaborationName>Demo</g:collaborationName><g:knowledgeSpaceName>Carol Sensors"
				+ "</g:knowledgeSpaceName><g:agentHandlerId>a1</g:agentHandlerId></g:context><g:createAt>c</g:createAt><g:sendAt>s</g:sendAt><g:eventId>e1</g:eventId>");
		JSONObject e = next(q).getJSONObject("eventsFromRiose");
		// The topic comes from the Notify topic, and the agent and event ids come from the info
		// context.
		assertEquals("a1/e1/{urn:carol}t", e.getString("agentHandlerId") + "/" + e.getString("eventId") + "/" + e.getString("topic"));
	}
}
