package fr.belmerix.gind.r.ioga.resources.bo;

/**
 * Bean pairing a process generator instance with specific input data, both kept as strings. Each
 * field stays null until its setter is called.
 */
public class DeduceInput {
	private String processGeneratorInstance = null;
	private String specificInputData = null;

	/**
	 * @return the processGeneratorInstance
	 */
	public String getProcessGeneratorInstance() {
		return processGeneratorInstance;
	}

	/**
	 * @param processGeneratorInstance
	 *            the processGeneratorInstance to set
	 */
	public void setProcessGeneratorInstance(String processGeneratorInstance) {
		this.processGeneratorInstance = processGeneratorInstance;
	}

	/**
	 * @return the specificInputData
	 */
	public String getSpecificInputData() {
		return specificInputData;
	}

	/**
	 * @param specificInputData
	 *            the specificInputData to set
	 */
	public void setSpecificInputData(String specificInputData) {
		this.specificInputData = specificInputData;
	}

}
