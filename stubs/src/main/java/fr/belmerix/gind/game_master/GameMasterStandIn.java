// Stand-in for the maker's game master: one per address, it keeps the game scenarios of each
// collaboration and knowledge space as the XML they were given (datasets gzipped inside) and
// exports copies of them.
package fr.belmerix.gind.game_master;

import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.gind.emac.game_master.GameMasterApi;
import fr.gind.emac.game_master.data.*;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;

public class GameMasterStandIn implements GameMasterApi {

	private static final Map<String, GameMasterStandIn> INSTANCES = new ConcurrentHashMap<>();

	/** Scenarios by "collaboration::knowledge space". */
	private final Map<String, List<Document>> scenarios = new ConcurrentHashMap<>();

	public static GameMasterStandIn get(String address) {
		return INSTANCES.computeIfAbsent(address, a -> new GameMasterStandIn());
	}

	/** Keeps the scenario under a new id. */
	@Override
	public GJaxbCreateGameScenarioResponse createGameScenario(GJaxbCreateGameScenario parameters) throws Exception {
		GJaxbGameScenario gs = parameters.getGameScenario();
		gs.setId(UUID.randomUUID().toString());
		scenarios.computeIfAbsent(parameters.getCollaborationName() + "::" + parameters.getKnowledgeSpaceName(), k -> new CopyOnWriteArrayList<>())
				.add(XMLJAXBContext.getInstance().marshallAnyElement(gs));
		GJaxbCreateGameScenarioResponse res = new GJaxbCreateGameScenarioResponse();
		res.setId(gs.getId());
		return res;
	}

	@Override
	public GJaxbDeleteGameScenariosResponse deleteGameScenarios(GJaxbDeleteGameScenarios parameters) throws Exception {
		scenarios.remove(parameters.getCollaborationName() + "::" + parameters.getKnowledgeSpaceName());
		return new GJaxbDeleteGameScenariosResponse();
	}

	@Override
	public GJaxbExportGameScenariosResponse exportGameScenarios(GJaxbExportGameScenarios parameters) throws Exception {
		GJaxbExportGameScenariosResponse res = new GJaxbExportGameScenariosResponse();
		for (Document doc : scenarios.getOrDefault(parameters.getCollaborationName() + "::" + parameters.getKnowledgeSpaceName(), List.of())) {
			synchronized (doc) {
				res.getGameScenario().add(XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbGameScenario.class));
			}
		}
		return res;
	}
}
