// Stand-in for the maker's process generator plug-in base class, found through ServiceLoader.
package fr.belmerix.gind.workflow.generator;

import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy;

public abstract class AbstractProcessGenerator {

	public abstract AbstractDeductionStrategy getDeductionStrategy();
}
