// Stand-in for the maker's process deduction helper: finds projects and process models in the
// governance stand-in.
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.gov.server.GovServer;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import java.util.Map;

import javax.xml.namespace.QName;

public class ProcessDeductionHelper {

	private static final QName PROCESS = new QName("http://fr.belmerix.gind/collaborative-model/process", "Process");
	private static final ProcessDeductionHelper INSTANCE = new ProcessDeductionHelper();

	public static ProcessDeductionHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * The active process node of that id (plain or qualified) with the nodes and edges of the
	 * process package's namespace reachable from it, named after the process.
	 */
	public GJaxbGenericModel extractProcess(ModelsGov modelsClient, String processId, QName processPackage, String collaborationName, String knowledgeSpaceName) throws Exception {
		GJaxbGenericModel model = modelsClient.query("MATCH path = (p:ACTIVE)-[*0..]-() WHERE p.modelNodeId = $id AND p.type = $type AND all(x IN nodes(path) WHERE x.type STARTS WITH $ns) UNWIND nodes(path) + relationships(path) AS x RETURN DISTINCT x",
				Map.of("id", GovServer.modelNodeId(processId, collaborationName, knowledgeSpaceName), "type", PROCESS.toString(), "ns", "{" + processPackage.getNamespaceURI() + "}"), null);
		GJaxbNode process = findProcess(model);
		model.setName(process == null ? null : GenericModelHelper.getName(process));
		return model;
	}

	public GJaxbNode findProcess(GJaxbGenericModel processModel) throws Exception {
		return processModel.getNode().stream().filter(n -> PROCESS.equals(n.getType())).findFirst().orElse(null);
	}

	/** The project node of the knowledge space. */
	public GJaxbNode findProject(String collaborationName, String knowledgeSpaceName, CoreGov coreClient) throws Exception {
		GJaxbGenericModel model = coreClient.query("MATCH (n:ACTIVE:" + Neo4JReqConstant.system("Project") + ") WHERE $c IN labels(n) AND $k IN labels(n) RETURN n",
				Map.of("c", RegExpHelper.toRegexFriendlyName(collaborationName), "k", RegExpHelper.toRegexFriendlyName(knowledgeSpaceName)), null);
		return model.getNode().isEmpty() ? null : model.getNode().get(0);
	}
}
