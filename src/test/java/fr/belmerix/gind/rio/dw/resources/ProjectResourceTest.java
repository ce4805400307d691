/*
 * Drives the project endpoints of a running service over HTTP as one user and checks each outcome
 * twice: in the JSON answers and directly in the graph store, queried with Cypher through a
 * GovServer client. Helpers build a Project node as JSON, post it, query the graph and read which
 * knowledge space the user's node names as current. All tests share one running application and
 * its data, so each test uses project names of its own, since the service refuses a name twice.
 * The reset test carries the highest @Order value because it removes every project.
 */
package fr.belmerix.gind.rio.dw.resources;

import static fr.belmerix.gind.r.ioga.RunningApp.call;
import static fr.belmerix.gind.r.ioga.RunningApp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.server.GovServer;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.r.ioga.RunningApp;

import java.net.http.HttpResponse;
import java.util.Map;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Projects (issue 4) through the running service, as bob in the collaboration Demo. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProjectResourceTest {

	/**
	 * Path prefix of every project endpoint; UsecaseProjectTest imports it too.
	 */
	static final String P = "r-ioga/projects/";

	/**
	 * Builds the JSON of a Project node whose type is the {namespace}local form of its QName, with
	 * a name property and a domains property that switches the collaborative domain on; that value
	 * is itself JSON, escaped into the string. extra is inserted raw at the end of the property
	 * array, so it must be empty or start with a comma, as in ",{...}".
	 */
	static String node(String name, String extra) {
		return "{\"type\":\"{http://fr.belmerix.gind/system}Project\",\"property\":[{\"name\":\"name\",\"value\":\"" + name
				+ "\"},{\"name\":\"domains\",\"value\":\"{\\\"collaborative\\\":{\\\"checked\\\":true}}\"}" + extra + "]}";
	}

	static JSONObject add(String name, String extra) throws Exception {
		// The answer is a node with an id and a property array; later requests pass that id as qid
		// or projectId.
		return new JSONObject(call("bob", "POST", P + "projects", node(name, extra)));
	}

	static GJaxbGenericModel graph(String cypher, Object... kv) throws Exception {
		// Only the first key and value of kv are used, and the key is cast to String; no pairs
		// gives an empty parameter map. Map.of rejects a null key or value.
		Map<String, Object> params = kv.length == 0 ? Map.of() : Map.of((String) kv[0], kv[1]);
		// Creates a new client from the running application's configuration on every call.
		return GovServer.createClient(RunningApp.start().getConfiguration()).query(cypher, params, null);
	}

	static String current() throws Exception {
		// The user node is found by its modelNodeId; get(0) throws when the query returns no node.
		return GenericModelHelper.findProperty("currentKnowledgeSpaceName", graph("MATCH (n) WHERE n.modelNodeId = 'user_node_bob' RETURN n").getNode().get(0).getProperty()).getValue();
	}

	static String listedNames() throws Exception {
		// Answers raw JSON text. Tests look for a name together with its quotes, so a longer name
		// that starts with it does not match.
		return call("bob", "GET", P + "findProjectsByUserAndCollaboration", null);
	}

	/** Publishes two nodes and an edge between them into the project (the Cypher of reset needs one). */
	static void withEdge(String project) throws Exception {
		GJaxbGenericModel m = new GJaxbGenericModel();
		GJaxbEdge e = new GJaxbEdge();
		e.setId("ab");
		e.setType(new QName("c", "Concerns"));
		e.setSource(new GJaxbNode());
		e.setTarget(new GJaxbNode());
		// Each id comes from the node count before that node is added, so the source gets n0 and
		// the target n1.
		for (GJaxbNode n : new GJaxbNode[] {e.getSource(), e.getTarget()}) {
			n.setId("n" + m.getNode().size());
			n.setType(new QName("c", "Objective"));
			m.getNode().add(n);
		}
		m.getEdge().add(e);
		// Publishes into the collaboration Demo, with the project name as the knowledge space.
		GovServer.createClient(RunningApp.start().getConfiguration()).publish("Demo", project, m, null, null);
	}

	@Test
	void addedProjectsAreListedAndCurrentAndANameIsRefusedTwice() throws Exception {
		// The indicators property is sent with a delay entry that holds only a unit.
		JSONObject a = add("BobA", ",{\"name\":\"indicators\",\"value\":\"{\\\"delay\\\":{\\\"unit\\\":\\\"h\\\"}}\"}");
		// The id ends with the collaboration and the project name, joined by the _c__ and _k__
		// markers.
		assertTrue(a.getString("id").endsWith("_c__Demo_k__BobA"));
		// Takes the value string of the property named indicators from the answer; get() fails if
		// the answer lacks it.
		String indicators = a.getJSONArray("property").toList().stream().map(o -> (Map<?, ?>) o).filter(m -> m.get("name").equals("indicators")).findFirst().get().get("value").toString();
		// The service adds a name equal to the indicator's key, so delay comes back with the name
		// delay.
		assertEquals("delay", new JSONObject(indicators).getJSONObject("delay").getString("name"), "indicators recorded as JSON");
		add("BobB", "");
		// BobB, the most recently added project, is the current one.
		assertEquals("BobB", current());
		assertTrue(listedNames().contains("\"BobA\"") && listedNames().contains("\"BobB\""));

		// send returns the whole response, status included, whereas call's answer is read only as
		// text.
		HttpResponse<String> r = send("bob", "POST", P + "projects", "application/json", node("BobA", ""));
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("'BobA' already exist"), r.body());
	}

	@Test
	void updatedProjectReadsBackByIdAndByNameEachBecomingCurrent() throws Exception {
		JSONObject u = add("BobU", "");
		add("BobV", "");
		// Turns the node into an update by inserting the id as its first field. The replace hits
		// only the node's opening, the one place where the text {"type" occurs; the extra property
		// adds a description of v2.
		call("bob", "PUT", P + "projects", node("BobU", ",{\"name\":\"description\",\"value\":\"v2\"}").replace("{\"type\"", "{\"id\":\"" + u.getString("id") + "\",\"type\""));

		// The qid parameter chooses the project; the same x path segment serves every project.
		JSONObject got = new JSONObject(call("bob", "GET", P + "projects/x?qid=" + u.getString("id"), null));
		assertTrue(got.toString().contains("\"v2\""), got.toString());
		// Reading by id made BobU current again, although BobV was added after it.
		assertEquals("BobU", current());
		call("bob", "GET", P + "getProjectByNameInCollaboration?projectName=BobV&collaborationName=Demo", null);
		// Reading by name and collaboration makes BobV current.
		assertEquals("BobV", current());
	}

	@Test
	void effectiveDomainHasItsPackagesAndAnUnknownPackageIsAnError() throws Exception {
		String id = add("BobD", "").getString("id");
		String domain = call("bob", "GET", P + "findEffectiveDomainByProjectId?projectId=" + id, null);
		// The effective domain of a collaborative project lists the Objectives and Process
		// packages.
		assertTrue(domain.contains("\"Objectives\"") && domain.contains("\"Process\""));
		// The category is given in lower case, yet it finds the package named Process.
		assertEquals("Process", new JSONObject(call("bob", "GET", P + "findEffectivePackageByNameByProjectId?projectId=" + id + "&category=process", null)).getString("name"));

		// An unknown category answers 500 with the service's message.
		HttpResponse<String> r = send("bob", "GET", P + "findEffectivePackageByNameByProjectId?projectId=" + id + "&category=nopkg", null, null);
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("Impossible to find effectiveMetaModel"), r.body());
	}

	@Test
	void rangesOnAMetricPropertyAreFound() throws Exception {
		String plain = add("BobR0", "").getString("id");
		// The cost property carries a ranges list with one range, from 0 to 5.
		String ranged = add("BobR1", ",{\"name\":\"cost\",\"value\":\"{\\\"ranges\\\":[{\\\"min\\\":0,\\\"max\\\":5}]}\"}").getString("id");
		assertTrue(new JSONObject(call("bob", "GET", P + "containsRangeOnMetricsOrIndicators/x?qid=" + ranged, null)).getBoolean("hasRanges"));
		// Reading plain by id makes it the current project, as the update test shows, before its
		// ranges are checked.
		call("bob", "GET", P + "projects/x?qid=" + plain, null);
		assertFalse(new JSONObject(call("bob", "GET", P + "containsRangeOnMetricsOrIndicators/x?qid=" + plain, null)).getBoolean("hasRanges"));
		// Replacing collaborative with uml gives a project whose only domain is uml.
		String uml = new JSONObject(call("bob", "POST", P + "projects", node("BobR2", "").replace("collaborative", "uml"))).getString("id");
		assertFalse(new JSONObject(call("bob", "GET", P + "containsRangeOnMetricsOrIndicators/x?qid=" + uml, null)).getBoolean("hasRanges"), "no metric nor indicator");
	}

	@Test
	void deletedProjectIsUnlistedAndItsNodesGone() throws Exception {
		String id = add("BobDel", "").getString("id");
		// Gives BobDel two nodes and an edge, so the delete has graph content to remove.
		withEdge("BobDel");
		String keep = add("BobK", "").getString("id");
		// BobK was added last, so it is current and the rule is added to BobK.
		call("bob", "POST", "r-ioga/interpretation_rules/addRules", "[{\"name\":\"BobKRule\"}]");
		// The delete answers the name of the deleted project.
		assertEquals("{\"projectName\":\"BobDel\"}", call("bob", "DELETE", P + "projects/x?qid=" + id, null));
		assertFalse(listedNames().contains("\"BobDel\""));
		assertTrue(graph("MATCH (n:BobDel) RETURN n").getNode().isEmpty());
		// The other project's node is still there, exactly once.
		assertEquals(1, graph("MATCH (n) WHERE n.modelNodeId = $id RETURN n", "id", keep).getNode().size());
		assertTrue(call("bob", "GET", "r-ioga/interpretation_rules/rules", null).contains("BobKRule"), "the current project keeps its rules");
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void resetAllLeavesNoProjectButUsersAndCollaborations() throws Exception {
		add("BobZ", "");
		withEdge("BobZ");
		assertEquals("{\"result\":true}", call("bob", "DELETE", P + "resetAll", null));
		assertEquals(0, new JSONArray(listedNames()).length());
		// The label is the full {namespace}local type, in backquotes because it contains braces,
		// slashes and a colon.
		assertTrue(graph("MATCH (n:`{http://fr.belmerix.gind/system}Project`) RETURN n").getNode().isEmpty());
		// Users and collaborations survive the reset.
		assertFalse(graph("MATCH (n:`{http://fr.belmerix.gind/system}User`) RETURN n").getNode().isEmpty());
		assertFalse(graph("MATCH (n:`{http://fr.belmerix.gind/system}Collaboration`) RETURN n").getNode().isEmpty());
	}
}
