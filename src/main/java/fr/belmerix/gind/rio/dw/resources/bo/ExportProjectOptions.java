/*
 * Export options with a single Boolean flag, saveInfluxDb, reachable both as a public field and
 * through accessors; it stays null unless set.
 */
package fr.belmerix.gind.rio.dw.resources.bo;

public class ExportProjectOptions {

	public Boolean saveInfluxDb;

	public ExportProjectOptions() {
	}

	public Boolean getSaveInfluxDb() {
		return saveInfluxDb;
	}

	public void setSaveInfluxDb(Boolean saveInfluxDb) {
		this.saveInfluxDb = saveInfluxDb;
	}

}
