// Stand-in for the maker's interpretation engine client: createClient hands out the in-process engine of an address.
package fr.belmerix.gind.event.interpretation.config;

import fr.belmerix.gind.interpretationconfigs.InterpretationCommand;

public class InterpretationConfigsManagerCommandClient {

	public static InterpretationCommand createClient(String address) throws Exception {
		throw new UnsupportedOperationException("interpretation engine stand-in: issue 'Interpretation rules and learning'");
	}
}
