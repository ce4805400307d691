package fr.belmerix.gind.rio.dw.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignSolution;
import fr.belmerix.gind.marshaller.JSONJAXBContext;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** CampaignResource unwraps the JSON of campaigns and solutions by the root names of their global elements. */
class JsonRootTest {

	@Test
	void campaignAndSolutionMarshalUnderTheRootsCampaignResourceUnwraps() throws Exception {
		GJaxbCampaign campaign = new GJaxbCampaign();
		campaign.setName("c1");
		GJaxbCampaignSolution solution = new GJaxbCampaignSolution();
		solution.setCampaignId("id1");

		assertEquals("c1", new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(campaign)).getJSONObject("campaign").getString("name"));
		assertEquals("id1", new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(solution)).getJSONObject("scenario").getString("campaignId"));
	}
}
