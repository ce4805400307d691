package fr.belmerix.gind.r.ioga.resources.bo.merge;

import java.util.List;

/**
 * Bean pairing a process merger method with the selected processes. Both fields stay null until
 * set, and the setter stores the caller's list itself, not a copy.
 */
public class MergerParams {
	private String processMergerMethod = null;
	private List<SelectedProcess> selectedProcesses = null;

	/**
	 * @return the processMergerMethod
	 */
	public String getProcessMergerMethod() {
		return processMergerMethod;
	}

	/**
	 * @param processMergerMethod
	 *            the processMergerMethod to set
	 */
	public void setProcessMergerMethod(String processMergerMethod) {
		this.processMergerMethod = processMergerMethod;
	}

	/**
	 * @return the selectedProcesses
	 */
	public List<SelectedProcess> getSelectedProcesses() {
		return selectedProcesses;
	}

	/**
	 * @param selectedProcesses
	 *            the selectedProcesses to set
	 */
	public void setSelectedProcesses(List<SelectedProcess> selectedProcesses) {
		this.selectedProcesses = selectedProcesses;
	}

}
