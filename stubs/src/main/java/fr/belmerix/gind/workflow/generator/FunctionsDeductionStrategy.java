// Deduction strategy of FunctionsProcessGenerator (a process generator plug-in of the stand-in deduction service).
package fr.belmerix.gind.workflow.generator;

import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy;

public class FunctionsDeductionStrategy extends AbstractDeductionStrategy {

	@Override
	public String getName() {
		return "Functions in sequence";
	}

	@Override
	public String getDescription() {
		return "A process whose tasks are the functions of the context partners, one after the other in the order of their names. Specific data: processName.";
	}

	@Override
	public String getJavascriptFunction() {
		return "function(processName) { return { processName: processName }; }";
	}

	@Override
	public String getFavoriteDomains() {
		return "Collaborative";
	}
}
