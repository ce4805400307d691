// Stand-in for one of the maker's process mining improvers, as the improvers manager lists it.
package fr.belmerix.gind.gov.process.mining.improver.gallery;

import java.util.List;

public class RemoveUnreachableTasksImprover extends AbstractProcessMiningImprover {

	@Override
	public List<String> domains() {
		return List.of("collaborative");
	}
}
