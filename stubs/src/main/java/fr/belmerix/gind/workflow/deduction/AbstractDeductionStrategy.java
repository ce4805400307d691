// Stand-in for the maker's process deduction strategy base class.
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.campaign.manager.CampaignManagerItf;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

public abstract class AbstractDeductionStrategy {

	public abstract String getName();

	public abstract String getDescription();

	public abstract String getJavascriptFunction();

	public abstract String getFavoriteDomains();

	/** The campaign of that name in the project, created when there is none yet. */
	public static GJaxbCampaign createCampaignIfNotExist(CampaignManagerItf campaignClient, String campaignName, GJaxbNode project, long numberOfScenarios, String collaborationName, String knowledgeSpaceName) throws Exception {
		throw new UnsupportedOperationException("campaigns: issue 'Campaigns, experimental plans and risk treatments'");
	}
}
