// Stand-in for the maker's use case project: a folder holding a use case and its resources by type.
package fr.belmerix.gind.usecases;

import fr.belmerix.gind.usecase.GJaxbCompleteUsecaseDefinition;
import fr.belmerix.gind.usecase.GJaxbResourceType;
import fr.belmerix.gind.usecase.GJaxbResourceURLType;
import fr.belmerix.gind.usecase.GJaxbShortUsecaseDefinitionType;

import java.util.List;
import java.util.Map;

public abstract class RIOAbstractProject {

	protected String rootDirectory = null;

	public RIOAbstractProject(String rootDirectory) throws Exception {
		this.rootDirectory = rootDirectory;
		throw new UnsupportedOperationException("use case projects: issue 'Start'");
	}

	public abstract void beforeInit() throws Exception;

	public abstract void afterInit() throws Exception;

	public String getRootDirectory() {
		return rootDirectory;
	}

	public GJaxbShortUsecaseDefinitionType getUsecaseDef() {
		throw new UnsupportedOperationException("use case projects: issue 'Start'");
	}

	public GJaxbResourceURLType getProject() {
		throw new UnsupportedOperationException("use case projects: issue 'Start'");
	}

	public Map<GJaxbResourceType, List<GJaxbResourceURLType>> getMap() {
		throw new UnsupportedOperationException("use case projects: issue 'Start'");
	}

	public GJaxbResourceURLType findResourceByName(String name, GJaxbResourceType type) {
		throw new UnsupportedOperationException("use case projects: issue 'Start'");
	}

	public GJaxbCompleteUsecaseDefinition createCompleteUsecaseDefinition() throws Exception {
		throw new UnsupportedOperationException("use case projects: issue 'Start'");
	}
}
