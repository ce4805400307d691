// Stand-in for the maker's game master client: createClient hands out the in-process game master of an address.
package fr.belmerix.gind.game_master;

import fr.gind.emac.game_master.GameMasterApi;

public class GameMasterManagerClient {

	public static GameMasterApi createClient(String address) throws Exception {
		return GameMasterStandIn.get(address);
	}
}
