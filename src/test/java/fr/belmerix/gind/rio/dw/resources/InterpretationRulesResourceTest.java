/*
 * Drives the interpretation rules endpoints of the running service as one test user, across two
 * projects of the Demo collaboration. Results are checked through the same endpoints and, for
 * stored subscription addresses, directly through the engine's manager client. Setup creates both
 * projects and builds that client from the configured engine address. The other tests work in
 * DaveRules, the second project created; the knowledge-space test moves to DaveOther through a
 * project lookup and moves back in finally. Helpers build rule JSON, find a rule in the listing
 * and ask for a rule by name.
 */
package fr.belmerix.gind.rio.dw.resources;

import static fr.belmerix.gind.r.ioga.RunningApp.call;
import static fr.belmerix.gind.r.ioga.RunningApp.conf;
import static fr.belmerix.gind.r.ioga.RunningApp.send;
import static fr.belmerix.gind.r.ioga.RunningApp.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.event.interpretation.config.InterpretationConfigsManagerCommandClient;
import fr.belmerix.gind.event.interpretation.config.InterpretationEngineServer;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Interpretation rules and learning (issue 8) through the running service, as dave in his projects. */
class InterpretationRulesResourceTest {

	private static final String R = "r-ioga/interpretation_rules/";
	/**
	 * Placeholder that the listing shows in place of the broker address.
	 */
	private static final String VAR = "${eventProducerAgentBroker}";
	/**
	 * Two labelled training samples with one feature t: 10 is cold and 35 is hot.
	 */
	private static final String SAMPLES = "\"sample\":[{\"feature\":[{\"name\":\"t\",\"value\":10}],\"label\":\"cold\"},{\"feature\":[{\"name\":\"t\",\"value\":35}],\"label\":\"hot\"}]";
	/**
	 * Collaboration and knowledge space fields, spliced into learning requests.
	 */
	private static final String KS = "\"collaborationName\":\"Demo\",\"knowledgeSpaceName\":\"DaveRules\"";
	/**
	 * Manager client used to read rules as the engine stores them rather than as the resource
	 * lists them.
	 */
	private static InterpretationEngineServer engine;

	@BeforeAll
	static void openProject() throws Exception {
		for (String name : new String[] {"DaveOther", "DaveRules"}) {
			call("dave", "POST", "r-ioga/projects/projects", "{\"type\":\"{http://fr.belmerix.gind/system}Project\",\"property\":[{\"name\":\"name\",\"value\":\"" + name
					+ "\"},{\"name\":\"domains\",\"value\":\"{\\\"collaborative\\\":{\\\"checked\\\":true}}\"},{\"name\":\"indicators\",\"value\":\"{}\"}]}");
		}
		// Swaps the /InterpretationEngine segment of the configured engine address for
		// /LowLevelInterpretationManager.
		engine = (InterpretationEngineServer) InterpretationConfigsManagerCommandClient.createClient(((String) conf().get("interpretation-engine")).replace("/InterpretationEngine", "/LowLevelInterpretationManager"));
	}

	private static String post(String path, String json) throws Exception {
		return call("dave", "POST", R + path, json);
	}

	private static String rule(String name, String... endpoints) {
		StringBuilder b = new StringBuilder("{\"name\":\"" + name + "\",\"statement\":\"select * from T\",\"context\":{\"subscriptionsRequired\":{\"entry\":[");
		for (int i = 0; i < endpoints.length; i++) {
			b.append(i > 0 ? "," : "").append("{\"topic\":\"{http://ev}T").append(i).append('"').append(endpoints[i] == null ? "" : ",\"endpointAddressToSubscribe\":\"" + endpoints[i] + "\"").append('}');
		}
		return b.append("]}}}").toString();
	}

	private static JSONObject listed(String name) throws Exception {
		// Lists the current knowledge space's rules and answers the first with that name, or null.
		JSONArray rules = new JSONArray(call("dave", "GET", R + "rules", null));
		for (int i = 0; i < rules.length(); i++) {
			if (rules.getJSONObject(i).getString("name").equals(name)) {
				return rules.getJSONObject(i);
			}
		}
		return null;
	}

	private static String endpoint(JSONObject rule, int i) {
		return rule.getJSONObject("context").getJSONObject("subscriptionsRequired").getJSONArray("entry").getJSONObject(i).getString("endpointAddressToSubscribe");
	}

	private static boolean found(String name) throws Exception {
		// An absent rule comes back as a null interpretationConfig. The name is put in the query
		// unencoded, so it must be plain.
		return !new JSONObject(call("dave", "GET", R + "rule?name=" + name, null)).isNull("interpretationConfig");
	}

	@Test
	void importedRuleFileIsListedAndGotByName() throws Exception {
		String xml = "<interpretationConfig xmlns=\"http://www.gind.belmerix.fr/model/interpretation/config\"><name>Imported</name><statement>select * from T</statement></interpretationConfig>";
		assertEquals(200, upload("dave", R + "importRule", "rule.xml", xml.getBytes()).statusCode());
		assertEquals("select * from T", listed("Imported").getString("statement"));
		assertEquals("Imported", new JSONObject(call("dave", "GET", R + "rule?name=Imported", null)).getJSONObject("interpretationConfig").getString("name"));
	}

	@Test
	void addedRuleSubscribesToTheBrokerAddressAndIsListedWithItsVariable() throws Exception {
		// Configured broker address, which the placeholder and a missing address are expected to
		// resolve to.
		String broker = (String) conf().get("event-broker");
		// Three entries: the placeholder, no address, and an explicit address.
		post("addRules", "[" + rule("Brokered", VAR, null, "http://other/x") + "]");
		GJaxbGetInterpretationConfig get = new GJaxbGetInterpretationConfig();
		get.setCollaborationName("Demo");
		get.setKnowledgeSpaceName("DaveRules");
		get.setName("Brokered");
		// Read from the engine itself, to see the addresses as stored.
		var kept = engine.getInterpretationConfig(get).getInterpretationConfig().getContext().getSubscriptionsRequired().getEntry();
		assertEquals(broker, kept.get(0).getEndpointAddressToSubscribe());
		assertEquals(broker, kept.get(1).getEndpointAddressToSubscribe());
		assertEquals("http://other/x", kept.get(2).getEndpointAddressToSubscribe());
		JSONObject listed = listed("Brokered");
		// The listing shows the placeholder for both of the first two entries, even the one sent
		// without an address. Joining the three values checks them in one assert.
		assertEquals(VAR + VAR + "http://other/x", endpoint(listed, 0) + endpoint(listed, 1) + endpoint(listed, 2));
	}

	@Test
	void mlRuleIsRefusedInProdWithoutPython() throws Exception {
		// Machine-learning rule with plugin knn and no statement.
		String ml = "[{\"name\":\"Ml\",\"mlConfig\":{\"pluginName\":\"knn\"}}]";
		// MODE is a static global; finally puts DEV back even if the assert fails, so the tests
		// that follow are not affected.
		Configuration.MODE = Configuration.ModeType.PROD;
		try {
			assertEquals(500, send("dave", "POST", R + "addRules", "application/json", ml).statusCode());
		} finally {
			Configuration.MODE = Configuration.ModeType.DEV;
		}
		// The same rule is accepted in DEV mode.
		post("addRules", ml);
		assertTrue(found("Ml"));
	}

	@Test
	void ruleIsAddedFromAFileOfTheResourcesFolderOnly() throws Exception {
		String xml = "<interpretationConfig xmlns=\"http://www.gind.belmerix.fr/model/interpretation/config\"><name>FromUrl</name></interpretationConfig>";
		// Temporary file outside the resources folder; its rule is named Outside.
		Path outside = Files.writeString(Files.createTempFile("rule", ".xml"), xml.replace("FromUrl", "Outside"));
		assertEquals(500, send("dave", "POST", R + "addRulesFromURL", "application/json", "[{\"url\":\"" + outside.toUri() + "\"}]").statusCode());
		assertFalse(found("Outside"));
		// The rules subfolder of the configured resources folder is created if missing; a file
		// written there is accepted.
		Path file = Files.createDirectories(Path.of((String) conf().get("resources-folder"), "rules")).resolve("rule.xml");
		post("addRulesFromURL", "[{\"url\":\"" + Files.writeString(file, xml).toUri() + "\"}]");
		assertTrue(found("FromUrl"));
	}

	@Test
	void deletedRuleIsGone() throws Exception {
		post("addRules", "[" + rule("ToDelete") + "," + rule("ToKeep") + "]");
		assertEquals(200, send("dave", "DELETE", R + "deleteRules", "application/json", "[{\"name\":\"ToDelete\"}]").statusCode());
		assertEquals(null, listed("ToDelete"));
		// Deleting one rule leaves the other in place.
		assertTrue(!found("ToDelete") && found("ToKeep"));
	}

	@Test
	void rulesOfAnotherKnowledgeSpaceAreNotSeen() throws Exception {
		post("addRules", "[" + rule("Mine") + "]");
		// The project lookup moves the user into DaveOther, where the rule added in DaveRules is
		// neither listed nor found.
		call("dave", "GET", "r-ioga/projects/getProjectByNameInCollaboration?projectName=DaveOther&collaborationName=Demo", null);
		try {
			assertTrue(listed("Mine") == null && !found("Mine"));
		} finally {
			call("dave", "GET", "r-ioga/projects/getProjectByNameInCollaboration?projectName=DaveRules&collaborationName=Demo", null);
		}
		assertTrue(found("Mine"));
	}

	@Test
	void scheduledLearningRepeatsAndAnswersItsNextExecution() throws Exception {
		String ask = "{\"pluginName\":\"sched\"," + KS + "}";
		// Before any schedule, the sched plugin has no next execution.
		assertTrue(new JSONObject(post("getScheduledExecutionTime", ask)).isNull("nextExecution"));
		long start = System.currentTimeMillis();
		// Period of 2000 ms; the answer holds the next execution time in epoch milliseconds.
		long first = new JSONObject(post("learnASyncSchedule", "{\"period\":2000,\"request\":{\"pluginName\":\"sched\"," + KS + "," + SAMPLES + "}}")).getLong("nextExecution");
		// The first run falls one period after the call: no earlier than start + 2000 and no later
		// than the end of the call + 2000.
		assertTrue(first >= start + 2000 && first <= System.currentTimeMillis() + 2000, "" + (first - start));
		// 4500 ms lets the runs at about 2000 and 4000 ms pass.
		Thread.sleep(4500);
		long now = System.currentTimeMillis();
		long later = new JSONObject(post("getScheduledExecutionTime", ask)).getLong("nextExecution");
		// The next run lies within one period ahead and a whole number of periods after the first;
		// for example, first + 4000 gives a remainder of 0.
		assertTrue(later > now && later <= now + 2000 && (later - first) % 2000 == 0, "" + (later - now));
	}
}
