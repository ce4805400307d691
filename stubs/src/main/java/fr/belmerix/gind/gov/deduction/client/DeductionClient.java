// Stand-in for the maker's deduction service client: createClient hands out the in-process deduction service of an address.
package fr.belmerix.gind.gov.deduction.client;

import fr.gind.emac.gov.deduction.Deduction;

public class DeductionClient {

	public static Deduction createClient(String address) throws Exception {
		throw new UnsupportedOperationException("deduction service stand-in: issue 'Process deduction'");
	}
}
