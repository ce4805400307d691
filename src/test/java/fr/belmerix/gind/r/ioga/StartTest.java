/*
 * Checks the context served after boot: alice gets JSON whose use cases mention RealWorld, whose
 * project mentions Project and which has domain, deduction strategy and improver keys, while the
 * unknown user nobody gets 401.
 */
package fr.belmerix.gind.r.ioga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void startedContextHoldsRealWorldAndTheProjectMetamodel() throws Exception {
		JSONObject context = new JSONObject(RunningApp.call("alice", "GET", "applicationContext", null));
		assertTrue(context.getJSONArray("usecases").toString().contains("RealWorld"));
		assertTrue(context.getJSONObject("project").toString().contains("Project"));
		assertTrue(context.has("domainDefinitions") && context.has("processDeductionStrategies") && context.has("improvers"));
		assertEquals(401, RunningApp.send("nobody", "GET", "applicationContext", null, null).statusCode());
	}
}
