// Stand-in for the maker's game master interface: only the operations r-ioga calls.
package fr.gind.emac.game_master;

import fr.gind.emac.game_master.data.GJaxbCreateGameScenario;
import fr.gind.emac.game_master.data.GJaxbCreateGameScenarioResponse;
import fr.gind.emac.game_master.data.GJaxbDeleteGameScenarios;
import fr.gind.emac.game_master.data.GJaxbDeleteGameScenariosResponse;
import fr.gind.emac.game_master.data.GJaxbExportGameScenarios;
import fr.gind.emac.game_master.data.GJaxbExportGameScenariosResponse;

public interface GameMasterApi {

	GJaxbCreateGameScenarioResponse createGameScenario(GJaxbCreateGameScenario parameters) throws Exception;

	GJaxbDeleteGameScenariosResponse deleteGameScenarios(GJaxbDeleteGameScenarios parameters) throws Exception;

	GJaxbExportGameScenariosResponse exportGameScenarios(GJaxbExportGameScenarios parameters) throws Exception;
}
