// Stand-in for the maker's collaborative model plug-in: the names of its packages.
package fr.belmerix.gind.rio;

public class PluginCollaborativeModel {

	public static final String COLLABORATIVE_NAMESPACE = "http://fr.belmerix.gind/collaborative-model";
	public static final String OBJECTIVES_PACKAGE_NAME = "Objectives";
	public static final String CONTEXT_PARTNERS_PACKAGE_NAME = "Context partners";
	public static final String PROCESS_PACKAGE_NAME = "Process";
}
