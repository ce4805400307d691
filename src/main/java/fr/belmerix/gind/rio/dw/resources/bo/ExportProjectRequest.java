/*
 * Plain bean for the exportProject body: the project, named by both its id and its name, plus the
 * export options; every field stays null until its setter runs, as when a JSON body omits it.
 */
package fr.belmerix.gind.rio.dw.resources.bo;

/**
 * Body of exportProject: the project to export and the export options.
 */
public class ExportProjectRequest {

	private String projectId;
	private String projectName;
	private ExportProjectOptions options;

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public ExportProjectOptions getOptions() {
		return options;
	}

	public void setOptions(ExportProjectOptions options) {
		this.options = options;
	}
}
