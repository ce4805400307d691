// Stand-in for the maker's scenario analyzer: the scenarios an experimental plan opens over the
// risks of an objectives model.
package fr.belmerix.gind.campaign.manager.server;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

public class ScenarioAnalyzer {

	public static class ScenarioAnalyzerResult {

		private long numberOfScenarioFound = 0;

		public long getNumberOfScenarioFound() {
			return numberOfScenarioFound;
		}
	}

	public ScenarioAnalyzer(GJaxbGenericModel objectivesModel, GJaxbGenericModel contextModel, GJaxbCampaign campaign, boolean verbose, Object listener) throws Exception {
		throw new UnsupportedOperationException("scenarios: issue 'Campaigns, experimental plans and risk treatments'");
	}

	public ScenarioAnalyzerResult generateAllScenarioFromRiskManagement(boolean keepScenarios) throws Exception {
		throw new UnsupportedOperationException("scenarios: issue 'Campaigns, experimental plans and risk treatments'");
	}
}
