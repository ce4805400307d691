// Stand-in for the maker's campaign manager client: createClient hands out the in-process campaign manager of an address.
package fr.belmerix.gind.campaign.manager.client;

import fr.belmerix.gind.campaign.manager.CampaignManagerItf;
import fr.belmerix.gind.campaign.manager.server.CampaignManagerServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CampaignManagerClient {

	private static final Map<String, CampaignManagerItf> SERVERS = new ConcurrentHashMap<>();

	public static CampaignManagerItf createClient(String address) throws Exception {
		return SERVERS.computeIfAbsent(address, a -> new CampaignManagerServer());
	}
}
