// Stand-in for the maker's process improvers manager: the improvers by name.
package fr.belmerix.gind.gov.process.mining.improver;

import fr.belmerix.gind.gov.process.mining.improver.gallery.AbstractProcessMiningImprover;
import fr.belmerix.gind.gov.process.mining.improver.gallery.RemoveUnreachableTasksImprover;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProcessImproversManager {

	private Map<String, AbstractProcessMiningImprover> improvers = new LinkedHashMap<>();

	public ProcessImproversManager(Object coreClient, Object modelsClient, String collaborationName, String knowledgeSpaceName) {
		improvers.put("removeUnreachableTasks", new RemoveUnreachableTasksImprover());
	}

	public Map<String, AbstractProcessMiningImprover> getImprovers() {
		return improvers;
	}
}
