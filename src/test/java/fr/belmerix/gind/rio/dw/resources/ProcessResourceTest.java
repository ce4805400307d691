/*
 * Tests the process endpoints as a test user in ErinFlow. project() imports a zip of four generic
 * models when the project is missing; it is synchronized so that two callers cannot both import.
 * It is shared with ProcessDeductionResourceTest. n, p and e build the XML fragments of those
 * models. runSync and runASync start Flow with two inputs, and the tests then deploy, follow
 * channels, pause, cancel, delete and supervise instances, or run a process that has no start
 * event.
 */
package fr.belmerix.gind.rio.dw.resources;

import static fr.belmerix.gind.r.ioga.RunningApp.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.belmerix.gind.gov.server.GovServer;
import fr.belmerix.gind.launcher.Configuration;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Processes (issue 9) as erin in her project ErinFlow: Flow is start, Check, Ship, end; NoStart has no start event. */
class ProcessResourceTest {

	/**
	 * Process endpoint prefix, also used by the deduction tests.
	 */
	static final String P = "r-ioga/process/";
	/**
	 * Run request for Flow with inputs city Albi and qty 7; runSync checks that both come back.
	 */
	static final String RUN = "{\"sampledProcess\":{\"id\":\"flow\",\"name\":\"Flow\",\"inputData\":[{\"data\":[{\"property\":[{\"property\":{\"name\":\"city\",\"value\":\"Albi\"}},"
			+ "{\"property\":{\"name\":\"qty\",\"value\":\"7\"}}]}]}]},\"requestHeaderContext\":{}}";
	/** Imports ErinFlow unless it is there (a reset of all projects may have removed it): processes, objectives, functions. */
	static synchronized void project() throws Exception {
		// Presence is a substring check on the user's project listing.
		if (!call("erin", "GET", "r-ioga/projects/findProjectsByUserAndCollaboration", null).contains("ErinFlow")) {
			// Each map entry becomes models/<key>.xml. The project node gets domains and
			// indicators properties inserted before its closing tag.
			Map<String, String> models = Map.of("project", n("erinflow", "s:Project", "ErinFlow").replace("</node>", p("domains", "{\"collaborative\":{\"checked\":true}}") + p("indicators", "{}") + "</node>"),
					"process", n("flow", "p:Process", "Flow") + n("s", "p:Start_Event", "Start") + n("t1", "p:Task", "Check") + n("t2", "p:Task", "Ship") + n("e", "p:End_Event", "End")
							+ n("bad", "p:Process", "NoStart") + e("p:Sequence_Flow", "flow", "s", "t1", "t2", "e"),
					"objectives", n("risk1", "c:Potentiality", "Flood") + n("risk2", "c:Potentiality", "Strike") + n("obj1", "c:Objective", "Deliver") + n("proc1", "c:Procedure", "Reroute")
							+ e("c:Concerns", "obj1", "risk1") + e("c:Treated_By", "obj1", "proc1"),
					"context_partners", n("fn_b", "c:Function", "Pack") + n("fn_a", "c:Function", "Order"));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Closing the zip before toByteArray writes its central directory; otherwise the
			// upload would be an incomplete archive.
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				for (Map.Entry<String, String> m : models.entrySet()) {
					zip.putNextEntry(new ZipEntry("models/" + m.getKey() + ".xml"));
					// The root declares the s, p and c prefixes used in the node and edge types.
					zip.write(("<genericModel xmlns='http://www.gind.belmerix.fr/modeler/genericmodel' xmlns:s='http://fr.belmerix.gind/system' xmlns:p='http://fr.belmerix.gind/collaborative-model/process'"
							+ " xmlns:c='http://fr.belmerix.gind/collaborative-model'>" + m.getValue() + "</genericModel>").getBytes());
				}
			}
			assertEquals(200, upload("erin", "r-ioga/projects/importProject", "ErinFlow.zip", bytes.toByteArray()).statusCode());
		}
	}

	private static String n(String id, String type, String name) {
		return "<node><id>" + id + "</id><type>" + type + "</type>" + p("name", name) + "</node>";
	}

	private static String p(String name, String value) {
		return "<property><name>" + name + "</name><value>" + value + "</value></property>";
	}

	private static String e(String type, String... ids) {
		StringBuilder b = new StringBuilder();
		// Chains consecutive ids. For example, ("t","a","b","c") gives edges a→b with id b_in and
		// b→c with id c_in; fewer than two ids give no edge.
		for (int i = 1; i < ids.length; i++) {
			b.append("<edge><id>" + ids[i] + "_in</id><type>" + type + "</type><source>" + ids[i - 1] + "</source><target>" + ids[i] + "</target></edge>");
		}
		return b.toString();
	}

	static String post(String path, String json) throws Exception {
		return call("erin", "POST", path, json);
	}

	static JSONObject get(String path) throws Exception {
		return new JSONObject(call("erin", "GET", path, null));
	}

	private static Set<String> instances() throws Exception {
		Set<String> ids = new HashSet<>();
		// No instanceInfo key is treated as no instances.
		JSONArray infos = get(P + "instancesByProcess/Flow").optJSONArray("instanceInfo");
		(infos == null ? new JSONArray() : infos).forEach(i -> ids.add(((JSONObject) i).getString("processInstanceId")));
		return ids;
	}

	/** Runs Flow with two input values: the answer holds them; answers the id of the instance listed since. */
	private static String runSync() throws Exception {
		project();
		// Snapshot before the run; exactly one new instance id must appear, so no other Flow run
		// may start meanwhile.
		Set<String> before = instances();
		String answer = post(P + "runSync", RUN);
		assertTrue(answer.contains(">Albi<") && answer.contains(">7<"), answer);
		Set<String> made = instances();
		made.removeAll(before);
		assertEquals(1, made.size());
		return made.iterator().next();
	}

	private static String runASync() throws Exception {
		project();
		// Returns the instance id from the asynchronous answer.
		return new JSONObject(post(P + "runASync", RUN)).getString("processInstanceId");
	}

	private static String status(String id) throws Exception {
		return get(P + "processInstance/" + id).getJSONObject("instanceInfo").getString("status");
	}

	@Test
	void deployListReadAndUndeployWithItsInstances() throws Exception {
		project();
		String endpoint = new JSONObject(post(P + "deploy", "{\"id\":\"flow\",\"name\":\"Flow\"}")).getString("endpointAddress");
		assertTrue(call("erin", "GET", P + "list", null).contains(endpoint));
		assertEquals(endpoint, get(P + "getProcessDeployResult/Flow").getJSONObject("request").getString("endpointAddress"));
		JSONArray models = get(P + "getProcessModels/Flow").getJSONArray("process");
		// Five nodes, matching those written for Flow in project(): the process, start, Check,
		// Ship and end.
		assertEquals(5, models.getJSONObject(0).getJSONArray("node").length());
		// The returned models also carry the objectives and functions.
		assertTrue(models.toString().contains("Flood") && models.toString().contains("Order"));
		runSync();
		post(P + "undeploy", "{\"id\":\"flow\",\"name\":\"Flow\"}");
		// The trailing quote matches the exact endpoint, not a longer one that begins with it.
		assertFalse(call("erin", "GET", P + "list", null).contains(endpoint + "\""));
		assertTrue(instances().isEmpty());
		assertTrue(get(P + "getProcessDeployResult/Flow").isNull("request"));
	}

	@Test
	void runASyncResponseReachesTheKnowledgeSpaceChannel() throws Exception {
		// Subscribed before the run so that the response is not missed; a null after 10 seconds
		// fails the test.
		BlockingQueue<String> channel = subscribe("/riowa/processResponseCallback/" + "Demo".hashCode() + "/" + "ErinFlow".hashCode());
		runASync();
		String response = channel.poll(10, TimeUnit.SECONDS);
		assertTrue(response.contains("sendASyncResponse") && response.contains("\"city\":\"Albi\""), response);
	}

	@Test
	void subscribedChannelReceivesTheExchangesOfARunningInstance() throws Exception {
		String id = runASync();
		// Paused before subscribing, so that no exchange passes before the channel and the
		// subscription exist; resuming then lets them flow.
		call("erin", "GET", P + "pauseOrchestration/" + id, null);
		BlockingQueue<String> channel = subscribe("/riowa/" + "Demo".hashCode() + "/" + "ErinFlow".hashCode() + "/" + id);
		post(P + "subscribeExchangesByInstance/", "{\"processInstanceId\":\"" + id + "\"}");
		call("erin", "GET", P + "resumeOrchestration/" + id, null);
		// Progressions arrive in task order, Check then Ship.
		for (String task : new String[] {"Check", "Ship"}) {
			JSONObject progression = new JSONObject(channel.poll(10, TimeUnit.SECONDS));
			assertEquals(id, progression.getString("processInstanceId"));
			assertEquals(task, progression.getJSONObject("lastExchange").getJSONObject("exchange").getString("name"));
		}
	}

	@Test
	void pausedInstanceWaitsCancelledOneStopsDeletedOneIsGone() throws Exception {
		String id = runASync();
		call("erin", "GET", P + "pauseOrchestration/" + id, null);
		Thread.sleep(600);
		assertEquals("PAUSED", status(id));
		call("erin", "GET", P + "cancelOrchestration/" + id, null);
		Thread.sleep(600);
		assertEquals("CANCELLED", status(id));
		// The cancelled instance recorded no exchanges.
		assertEquals(0, get(P + "exchangesByInstance/" + id).getJSONArray("exchange").length());
		call("erin", "DELETE", P + "deleteOrchestration/" + id, null);
		assertFalse(instances().contains(id));
		// Reading a deleted instance fails with status 500.
		assertEquals(500, send("erin", "GET", P + "processInstance/" + id, null, null).statusCode());
	}

	@Test
	void superviseClonesTheKnowledgeSpaceAsExpectedFreezeForTheInstances() throws Exception {
		String id = runSync();
		// supervise takes an array of instance ids.
		JSONObject clone = new JSONObject(post(P + "supervise", "[\"" + id + "\"]")).getJSONObject("genericModel");
		assertTrue(clone.getJSONArray("edge").toString().contains("\"source\":\"flow_c__Demo_k__ErinFlow\""));
		// Graph nodes labelled EXPECTED_FREEZE, ErinFlow and the instance id must be as many as
		// the clone's nodes.
		assertEquals(clone.getJSONArray("node").length(), GovServer.createClient(new Configuration(conf()))
				.query("MATCH (n:EXPECTED_FREEZE:ErinFlow) WHERE $id IN labels(n) RETURN n", Map.of("id", id), null).getNode().size());
	}

	@Test
	void runOfAProcessWithoutStartGivesTheWorkflowError() throws Exception {
		project();
		// NoStart is the process node without a start event.
		var r = send("erin", "POST", P + "runSync", "application/json", "{\"sampledProcess\":{\"id\":\"bad\",\"name\":\"NoStart\"},\"requestHeaderContext\":{}}");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("Error in workflow execution") && r.body().contains("NoStart has no start event"), r.body());
	}
}
