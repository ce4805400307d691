// Stand-in for the maker's campaign manager client: createClient hands out the in-process campaign manager of an address.
package fr.belmerix.gind.campaign.manager.client;

import fr.belmerix.gind.campaign.manager.CampaignManagerItf;

public class CampaignManagerClient {

	public static CampaignManagerItf createClient(String address) throws Exception {
		throw new UnsupportedOperationException("campaign manager stand-in: issue 'Campaigns, experimental plans and risk treatments'");
	}
}
