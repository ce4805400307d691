// Stand-in for the maker's use case catalogue: the use cases found for a version.
package fr.belmerix.gind.usecases;

import fr.belmerix.gind.usecase.GJaxbShortUsecaseDefinitionType;

import java.util.List;

public class RIOUsecasesManager {

	public static RIOUsecasesManager getInstance(String version) throws Exception {
		throw new UnsupportedOperationException("use case catalogue: issue 'Start'");
	}

	public List<GJaxbShortUsecaseDefinitionType> getFoundUsecases() throws Exception {
		throw new UnsupportedOperationException("use case catalogue: issue 'Start'");
	}

	public RIOAbstractProject findAvailableUsecaseByFriendlyName(String friendlyName) throws Exception {
		throw new UnsupportedOperationException("use case catalogue: issue 'Use cases, project export and import'");
	}

	public RIOAbstractProject download(GJaxbShortUsecaseDefinitionType definition) throws Exception {
		throw new UnsupportedOperationException("use case catalogue: issue 'Use cases, project export and import'");
	}
}
