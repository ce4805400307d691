/*
 * Tests the campaign endpoints as erin: publishing campaigns by upload and reading them back, the
 * split between erin's and admin's listings, metric queries, plan estimates, uploads and loads,
 * test campaigns and risk strategies. publish builds a three-solution campaign JSON and uploads it
 * as a file; find turns metric and threshold pairs into less-than comparisons, and names reduces
 * each answer to its solution names in order. post, get, project and P come from
 * ProcessResourceTest.
 */
package fr.belmerix.gind.rio.dw.resources;

import static fr.belmerix.gind.r.ioga.RunningApp.*;
import static fr.belmerix.gind.rio.dw.resources.ProcessResourceTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Campaigns, experimental plans and risk treatments (issue 10) as erin in ErinFlow. */
class CampaignResourceTest {

	private static final String C = "r-iosepe/campaign/";
	private static final String PLAN = "{\"selectedProcess\":[{\"id\":\"flow\",\"name\":\"Flow\"}]}";

	/** Publishes a running campaign of that user: fast (time 10, cost 50), cheap (30, 20), broken (5, 90) failed. */
	private static String publish(String userId) throws Exception {
		project();
		StringBuilder b = new StringBuilder("{\"globalCampaign\":{\"campaign\":{\"name\":\"c\",\"status\":\"RUNNING\",\"userId\":\"" + userId + "\"},\"campaignSolution\":[");
		String[][] solutions = {{"s1", "fast", "true", "10", "50"}, {"s2", "cheap", "true", "30", "20"}, {"s3", "broken", "false", "5", "90"}};
		for (String[] s : solutions) {
			// Only s1 gets no leading comma; the cast spreads the five strings into the format, so
			// s2 gives name cheap, success true, time 30 and cost 20.
			b.append(s[0].equals("s1") ? "" : ",").append(String.format("{\"campaignSolutionId\":\"%s\",\"name\":\"%s\",\"success\":%s,\"metric\":[{\"name\":\"time\",\"value\":%s},{\"name\":\"cost\",\"value\":%s}]}", (Object[]) s));
		}
		var r = upload("erin", C + "publishCampaign", "campaign.json", b.append("]}}").toString().getBytes());
		// The new id is read from getCampaignResponse.campaign.campaignId in the upload answer.
		return new JSONObject(r.body()).getJSONObject("getCampaignResponse").getJSONObject("campaign").getString("campaignId");
	}

	private static String names(String solutions) {
		StringBuilder b = new StringBuilder();
		// Joins the names with commas in array order; an empty array gives an empty string.
		new JSONArray(solutions).forEach(s -> b.append(b.length() > 0 ? "," : "").append(((JSONObject) s).getString("name")));
		return b.toString();
	}

	private static String find(String id, String limit, String... lessThan) throws Exception {
		StringBuilder b = new StringBuilder();
		// Reads pairs of metric and threshold, so time and 40 give metricName time, comparator <
		// and value 40; an odd count throws on the last index.
		for (int i = 0; i < lessThan.length; i += 2) {
			b.append(i > 0 ? "," : "").append("{\"metricName\":\"" + lessThan[i] + "\",\"comparator\":\"<\",\"value\":" + lessThan[i + 1] + "}");
		}
		// limit is raw JSON placed after metrics: either empty or starting with a comma.
		return names(post(C + "findSolutionsByMetrics", "{\"campaignId\":\"" + id + "\",\"metrics\":[" + b + "]" + limit + "}"));
	}

	@Test
	void publishedCampaignReadsBackWithItsSolutionsAndOwner() throws Exception {
		// other is owned by another user, so erin's listings must leave it out while admin's
		// include it.
		String id = publish("user_node_erin"), other = publish("user_node_somebody");
		JSONObject campaign = get(C + "campaigns/" + id);
		assertEquals(3, campaign.getInt("numberOfSolutionAchieved"));
		assertEquals(1, campaign.getInt("numberOfFailureSolution"));
		assertEquals("fast,cheap,broken", names(call("erin", "GET", C + "scenariosFromCampaign/" + id, null)));
		assertEquals("broken", names(post(C + "getFailureSolutions", id)));
		assertEquals("cheap", get(C + "campaigns/" + id + "/s2").getString("name"));
		assertTrue(post(C + "getAllCampaigns", null).contains(id) && !post(C + "getAllCampaigns", null).contains(other));
		assertTrue(call("admin", "POST", C + "getAllCampaigns", null).contains(other));
		// Deleting another user's campaign answers 500.
		assertEquals(500, send("erin", "POST", C + "deleteCampaign", "application/json", other).statusCode());
		String erins = call("erin", "GET", C + "getCampaignsByUser", null), all = call("admin", "GET", C + "getCampaignsByUser", null);
		assertTrue(erins.contains(id) && !erins.contains(other) && all.contains(id) && all.contains(other));
		// a campaign with no owner is no other user's: erin lists and deletes it
		String picnic = new JSONObject(post(C + "createCampaign", "Picnic")).getJSONObject("createCampaignResponse").getString("campaignId");
		assertTrue(post(C + "getAllCampaigns", null).contains(picnic));
		post(C + "deleteCampaign", picnic);
		assertFalse(call("admin", "POST", C + "getAllCampaigns", null).contains(picnic));
	}

	@Test
	void metricComparisonsAreAndedTwoByTwoThenLimited() throws Exception {
		String id = publish("user_node_erin");
		// fast (10, 50) and cheap (30, 20) pass time < 40 and cost < 60; broken fails on cost with
		// 90.
		assertEquals("fast,cheap", find(id, "", "time", "40", "cost", "60"));
		// A limit of 1 keeps the first match, fast.
		assertEquals("fast", find(id, ",\"limit\":1", "time", "40", "cost", "60"));
		// a third comparison, alone in its pair, still applies; a second pair is anded with the first
		assertEquals("cheap", find(id, "", "time", "40", "cost", "60", "cost", "30"));
		// The second pair, time < 20 and cost < 100, drops cheap with its time of 30, leaving
		// fast.
		assertEquals("fast", find(id, "", "time", "40", "cost", "60", "time", "20", "cost", "100"));
	}

	@Test
	void estimateCountsThePlanScenariosOverTheRisksAndPlansComeBack() throws Exception {
		project();
		String report = new JSONObject(post(P + "estimate", PLAN)).getString("report");
		// The report is checked as text for four scenarios and an estimated two seconds; it is
		// also the failure message.
		assertTrue(report.contains("Number of Scenario found: 4") && report.contains("(hh:mm:ss): 00:00:02"), report);
		String plan = "{\"globalCampaign\":{\"campaign\":{\"name\":\"plan\",\"experimentalPlan\":" + PLAN + "}}}";
		String uploaded = upload("erin", P + "uploadExperimentalPlan", "plan.json", plan.getBytes()).body();
		// Both sides are reprinted by org.json, so whitespace in the answer does not matter.
		assertEquals(new JSONObject(plan).toString(), new JSONObject(uploaded).toString());
		String outside = Files.writeString(Files.createTempFile("plan", ".json"), plan).toUri().toString();
		// A temporary file outside the resources folder is refused with 500.
		assertEquals(500, send("erin", "POST", P + "loadPredefinedExperimentalPlan", "application/json", "{\"url\":\"" + outside + "\"}").statusCode());
		// The same plan written inside the configured resources folder loads and equals the
		// uploaded answer.
		String url = Files.writeString(Files.createDirectories(Path.of((String) conf().get("resources-folder"))).resolve("plan.json"), plan).toUri().toString();
		assertEquals(uploaded, post(P + "loadPredefinedExperimentalPlan", "{\"url\":\"" + url + "\"}"));
	}

	@Test
	void testCampaignStartsACampaignOfThePlanProcessesWithTheProjectModels() throws Exception {
		project();
		JSONObject res = new JSONObject(post(P + "testCampaign", "{\"name\":\"T1\",\"experimentalPlan\":" + PLAN + "}"));
		// One scenario for the single process of the plan.
		assertEquals(1, res.getInt("numberOfScenario"));
		JSONObject campaign = get(C + "campaigns/" + res.getString("campaignId"));
		assertEquals("RUNNING", campaign.getString("status"));
		String toDeploy = campaign.getJSONObject("processesToDeploy").toString();
		// The process id comes back qualified with _c__Demo_k__ErinFlow, its collaboration and
		// knowledge space.
		assertTrue(toDeploy.contains("flow_c__Demo_k__ErinFlow") && toDeploy.contains("Flood") && toDeploy.contains("Order"));
		assertTrue(call("erin", "GET", C + "getCampaignsByUser", null).contains(res.getString("campaignId")));
	}

	@Test
	void strategiesOfARiskAreTheProceduresTreatingItsObjective() throws Exception {
		project();
		String ks = "\"collaborationName\":\"Demo\",\"knowledgeSpaceName\":\"ErinFlow\"}";
		JSONArray procedures = new JSONObject(post(P + "findAssociatedStrategiesToRisk", "{\"riskId\":\"risk1\"," + ks)).getJSONArray("node");
		// supervise may have cloned them: every node found is proc1
		procedures.forEach(n -> assertEquals("proc1_c__Demo_k__ErinFlow", ((JSONObject) n).getString("id")));
		assertTrue(procedures.length() > 0);
		// isNull holds whether node is missing or JSON null: risk2 has no treating procedure.
		assertTrue(new JSONObject(post(P + "findAssociatedStrategiesToRisk", "{\"riskId\":\"risk2\"," + ks)).isNull("node"));
	}
}
