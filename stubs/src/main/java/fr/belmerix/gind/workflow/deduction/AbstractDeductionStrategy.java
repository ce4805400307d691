// Stand-in for the maker's process deduction strategy base class.
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.campaign.manager.CampaignManagerItf;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbCreateCampaign;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetAllCampaignsWithoutResources;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.Objects;

public abstract class AbstractDeductionStrategy {

	public abstract String getName();

	public abstract String getDescription();

	public abstract String getJavascriptFunction();

	public abstract String getFavoriteDomains();

	/**
	 * The campaign of that name in the project, created when there is none yet. A project is the
	 * knowledge space of its collaboration, so the campaign is looked up by name, collaboration and
	 * knowledge space; the number of scenarios is not kept (a campaign has no field for it).
	 */
	public static GJaxbCampaign createCampaignIfNotExist(CampaignManagerItf campaignClient, String campaignName, GJaxbNode project, long numberOfScenarios, String collaborationName, String knowledgeSpaceName) throws Exception {
		for (GJaxbCampaign c : campaignClient.getAllCampaignsWithoutResources(new GJaxbGetAllCampaignsWithoutResources()).getCampaign()) {
			if (campaignName.equals(c.getName()) && Objects.equals(collaborationName, c.getCollaborationName()) && Objects.equals(knowledgeSpaceName, c.getKnowledgeSpaceName())) {
				return c;
			}
		}
		GJaxbCreateCampaign request = new GJaxbCreateCampaign();
		request.setCampaign(new GJaxbCampaign());
		request.getCampaign().setName(campaignName);
		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		GJaxbGetCampaign get = new GJaxbGetCampaign();
		get.setCampaignId(campaignClient.createCampaign(request).getCampaignId());
		return campaignClient.getCampaign(get).getCampaign();
	}
}
