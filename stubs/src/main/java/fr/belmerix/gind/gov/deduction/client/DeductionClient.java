// Stand-in for the maker's deduction service client: createClient hands out the in-process deduction service of an address.
package fr.belmerix.gind.gov.deduction.client;

import fr.gind.emac.gov.deduction.Deduction;
import fr.gind.emac.gov.deduction.DeductionStandIn;

public class DeductionClient {

	public static Deduction createClient(String address) throws Exception {
		return DeductionStandIn.get(address);
	}
}
