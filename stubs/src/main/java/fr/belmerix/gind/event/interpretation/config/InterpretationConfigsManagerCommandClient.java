// Stand-in for the maker's interpretation engine client: createClient hands out the in-process engine of an address.
package fr.belmerix.gind.event.interpretation.config;

import fr.belmerix.gind.interpretationconfigs.InterpretationCommand;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InterpretationConfigsManagerCommandClient {

	private static final Map<String, InterpretationCommand> SERVERS = new ConcurrentHashMap<>();

	public static InterpretationCommand createClient(String address) throws Exception {
		return SERVERS.computeIfAbsent(address, a -> new InterpretationEngineServer());
	}
}
