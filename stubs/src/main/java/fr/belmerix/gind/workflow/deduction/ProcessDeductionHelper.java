// Stand-in for the maker's process deduction helper: finds projects and process models in the
// governance stand-in.
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import javax.xml.namespace.QName;

public class ProcessDeductionHelper {

	private static final ProcessDeductionHelper INSTANCE = new ProcessDeductionHelper();

	public static ProcessDeductionHelper getInstance() {
		return INSTANCE;
	}

	public GJaxbGenericModel extractProcess(ModelsGov modelsClient, String processId, QName processPackage, String collaborationName, String knowledgeSpaceName) throws Exception {
		throw new UnsupportedOperationException("process models: issue 'Processes'");
	}

	public GJaxbNode findProcess(GJaxbGenericModel processModel) throws Exception {
		throw new UnsupportedOperationException("process models: issue 'Processes'");
	}

	public GJaxbNode findProject(String collaborationName, String knowledgeSpaceName, CoreGov coreClient) throws Exception {
		throw new UnsupportedOperationException("projects: issue 'Campaigns, experimental plans and risk treatments'");
	}
}
