// Stand-in for the maker's scenario analyzer: the scenarios an experimental plan opens over the
// risks of an objectives model.
package fr.belmerix.gind.campaign.manager.server;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.rio.PluginCollaborativeModel;

import javax.xml.namespace.QName;

/**
 * The rule: the risks are the Potentiality nodes of the objectives model; a scenario is one process
 * selected in the plan run under one combination of those risks occurring or not (none occurring is
 * the nominal run). So a plan of p selected processes over r risks opens p * 2^r scenarios.
 */
public class ScenarioAnalyzer {

	public static class ScenarioAnalyzerResult {

		private long numberOfScenarioFound = 0;

		public long getNumberOfScenarioFound() {
			return numberOfScenarioFound;
		}
	}

	private static final QName RISK = new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Potentiality");

	private long risks = 0;
	private long processes = 0;

	public ScenarioAnalyzer(GJaxbGenericModel objectivesModel, GJaxbGenericModel contextModel, GJaxbCampaign campaign, boolean verbose, Object listener) throws Exception {
		this.risks = objectivesModel == null ? 0 : objectivesModel.getNode().stream().filter(n -> RISK.equals(n.getType())).count();
		this.processes = campaign.getExperimentalPlan() == null ? 0 : campaign.getExperimentalPlan().getSelectedProcess().size();
	}

	/** Counts the scenarios; the stand-in keeps no list of them (keepScenarios), none of its callers reads one. */
	public ScenarioAnalyzerResult generateAllScenarioFromRiskManagement(boolean keepScenarios) throws Exception {
		ScenarioAnalyzerResult res = new ScenarioAnalyzerResult();
		res.numberOfScenarioFound = processes * (1L << risks);
		return res;
	}
}
