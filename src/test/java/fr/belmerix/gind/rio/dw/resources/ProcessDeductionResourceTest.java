/*
 * Checks the process deduction endpoint as a test user in ErinFlow, reusing the project import and
 * HTTP helpers of ProcessResourceTest. input takes a generator instance from the application
 * context by name and wraps it with the specific data; a name not in the context yields only the
 * name. One test deduces a process and deploys it, and the other checks two refusals. The broken
 * process for the second refusal comes from a test generator that reuses the functions strategy
 * under another name and removes an edge's target.
 */
package fr.belmerix.gind.rio.dw.resources;

import static fr.belmerix.gind.r.ioga.RunningApp.*;
import static fr.belmerix.gind.rio.dw.resources.ProcessResourceTest.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy;
import fr.belmerix.gind.workflow.generator.FunctionsDeductionStrategy;
import fr.belmerix.gind.workflow.generator.FunctionsProcessGenerator;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Process deduction (issue 11) as erin in ErinFlow, whose functions are Pack and Order. */
public class ProcessDeductionResourceTest {

	private static final String D = "r-ioga/processDeduction/deduceProcess";

	/** The instance JSON of the context's strategy of that name, with the specific data, as deduceProcess takes them. */
	private static String input(String strategy, String data) throws Exception {
		// The instance and the data go in as JSON strings, not nested objects.
		for (Object s : get("applicationContext").getJSONObject("processDeductionStrategies").getJSONObject("processGeneratorInstances").getJSONArray("processGeneratorInstance")) {
			if (((JSONObject) s).getString("name").equals(strategy)) {
				return new JSONObject().put("processGeneratorInstance", s.toString()).put("specificInputData", data).toString();
			}
		}
		// Fallback for names absent from the context. It has no specificInputData key; org.json
		// also drops a key that is put with a null value.
		return new JSONObject().put("processGeneratorInstance", "{\"name\":\"" + strategy + "\"}").toString();
	}

	@Test
	void deducedProcessIsMadeOfTheFunctionsPublishedAndDeployable() throws Exception {
		project();
		JSONObject model = new JSONObject(post(D, input("Functions in sequence", "{\"processName\":\"Deduced\"}"))).getJSONArray("report").getJSONObject(0).getJSONObject("result").getJSONObject("genericModel");
		// The regex checks the order of the names in the serialized nodes, not their number.
		assertTrue(model.getJSONArray("node").toString().matches(".*Start.*Order.*Pack.*End.*"), model.toString());
		assertEquals(4, model.getJSONArray("edge").length());
		assertTrue(new JSONObject(post(P + "deploy", "{\"id\":\"Deduced_process\",\"name\":\"Deduced\"}")).getString("endpointAddress").endsWith("/Deduced"));
		// The deployed model is read back under the process name.
		assertEquals(5, get(P + "getProcessModels/Deduced").getJSONArray("process").getJSONObject(0).getJSONArray("node").length());
	}

	@Test
	void unknownStrategyAndProcessWithADanglingEdgeAreRefused() throws Exception {
		project();
		var unknown = send("erin", "POST", D, "application/json", input("Nope", null));
		assertTrue(unknown.statusCode() == 500 && unknown.body().contains("No deduction strategy named Nope"), unknown.body());
		var dangling = send("erin", "POST", D, "application/json", input("Dangling", "{\"processName\":\"Dangled\"}"));
		// refused by validProcess before anything is published
		assertTrue(dangling.statusCode() == 500 && dangling.body().contains("Invalid process !!!"), dangling.body());
		// No node named Dangled reached the graph store.
		assertTrue(ProjectResourceTest.graph("MATCH (n) WHERE n.property_name = $name RETURN n", "name", "Dangled").getNode().isEmpty());
	}

	/** A test plug-in (src/test/resources/META-INF/services): the functions' process with its first edge missing its target. */
	public static class DanglingEdgeGenerator extends FunctionsProcessGenerator {

		/**
		 * The parent's functions strategy under the name Dangling, which the test asks for.
		 */
		@Override
		public AbstractDeductionStrategy getDeductionStrategy() {
			return new FunctionsDeductionStrategy() {
				@Override
				public String getName() {
					return "Dangling";
				}
			};
		}

		/**
		 * Generates as the parent does, then clears the target of the first edge of the first
		 * process; this fails if no process or edge is produced.
		 */
		@Override
		public List<GJaxbGenericModel> generate(ModelsGov models, String collaborationName, String knowledgeSpaceName, Map<String, String> data) throws Exception {
			List<GJaxbGenericModel> processes = super.generate(models, collaborationName, knowledgeSpaceName, data);
			processes.get(0).getEdge().get(0).setTarget(null);
			return processes;
		}
	}
}
