// Process generator plug-in of the stand-in deduction service (registered in META-INF/services): one
// process made of the active Function nodes of the knowledge space's context partners.
package fr.belmerix.gind.workflow.generator;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class FunctionsProcessGenerator extends AbstractProcessGenerator {

	private static final String PROCESS_NS = "http://fr.belmerix.gind/collaborative-model/process";

	private final AbstractDeductionStrategy strategy = new FunctionsDeductionStrategy();

	@Override
	public AbstractDeductionStrategy getDeductionStrategy() {
		return strategy;
	}

	/**
	 * A Process node named after the data's processName ("Functions process" when none) leading to a
	 * Start_Event, then one Task per function, then an End_Event, all linked by Sequence_Flow edges;
	 * the ids start with the regex-friendly process name.
	 */
	@Override
	public List<GJaxbGenericModel> generate(ModelsGov models, String collaborationName, String knowledgeSpaceName, Map<String, String> data) throws Exception {
		List<GJaxbNode> functions = models.extract(collaborationName, knowledgeSpaceName, GJaxbStatusType.ACTIVE, null, List.of(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Function")), List.of()).getNode();
		functions.sort(Comparator.comparing(GenericModelHelper::getName, Comparator.nullsLast(Comparator.naturalOrder())));
		String name = data.getOrDefault("processName", "Functions process");
		String prefix = RegExpHelper.toRegexFriendlyName(name);
		GJaxbGenericModel process = new GJaxbGenericModel();
		process.setName(name);
		process.setPackage(PluginCollaborativeModel.PROCESS_PACKAGE_NAME.toLowerCase());
		GJaxbNode previous = node(process, prefix + "_process", "Process", name);
		previous = flow(process, previous, node(process, prefix + "_start", "Start_Event", "Start"));
		for (int i = 0; i < functions.size(); i++) {
			previous = flow(process, previous, node(process, prefix + "_task_" + i, "Task", GenericModelHelper.getName(functions.get(i))));
		}
		flow(process, previous, node(process, prefix + "_end", "End_Event", "End"));
		return List.of(process);
	}

	private static GJaxbNode node(GJaxbGenericModel process, String id, String type, String name) {
		GJaxbNode node = new GJaxbNode();
		node.setId(id);
		node.setType(new QName(PROCESS_NS, type));
		node.getProperty().add(GenericModelHelper.createProperty("name", name));
		process.getNode().add(node);
		return node;
	}

	private static GJaxbNode flow(GJaxbGenericModel process, GJaxbNode source, GJaxbNode target) {
		GJaxbEdge edge = new GJaxbEdge();
		edge.setId(target.getId() + "_flow");
		edge.setType(new QName(PROCESS_NS, "Sequence_Flow"));
		edge.setSource(source);
		edge.setTarget(target);
		process.getEdge().add(edge);
		return target;
	}
}
