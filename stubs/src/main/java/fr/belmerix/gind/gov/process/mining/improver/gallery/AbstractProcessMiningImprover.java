// Stand-in for the maker's process mining improver base class.
package fr.belmerix.gind.gov.process.mining.improver.gallery;

import java.util.List;

public abstract class AbstractProcessMiningImprover {

	/** The domains this improver applies to. */
	public abstract List<String> domains();
}
