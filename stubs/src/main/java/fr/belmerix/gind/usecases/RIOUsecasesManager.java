// Stand-in for the maker's use case catalogue: the use cases found for a version, i.e. every folder
// under META-INF/resources/webjars/gind/usecases/ on the classpath and the use cases downloaded since.
package fr.belmerix.gind.usecases;

import fr.belmerix.gind.commons.utils.io.ZipUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.usecase.GJaxbShortUsecaseDefinitionType;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

public class RIOUsecasesManager {

	private static final String USECASES_FOLDER = "META-INF/resources/webjars/gind/usecases/";

	private static final Map<String, RIOUsecasesManager> INSTANCES = new HashMap<>();

	private List<RIOAbstractProject> usecases = new ArrayList<>();

	private RIOUsecasesManager() throws Exception {
		Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources(USECASES_FOLDER);
		while (roots.hasMoreElements()) {
			try (Stream<Path> folders = Files.list(RIOAbstractProject.toPath(roots.nextElement()))) {
				for (Path folder : folders.filter(Files::isDirectory).sorted().toList()) {
					usecases.add(open(USECASES_FOLDER + folder.getFileName().toString().replace("/", "")));
				}
			}
		}
	}

	public static synchronized RIOUsecasesManager getInstance(String version) throws Exception {
		RIOUsecasesManager manager = INSTANCES.get(version);
		if (manager == null) {
			manager = new RIOUsecasesManager();
			INSTANCES.put(version, manager);
		}
		return manager;
	}

	private static RIOAbstractProject open(String rootDirectory) throws Exception {
		return new RIOAbstractProject(rootDirectory) {

			@Override
			public void beforeInit() throws Exception {
			}

			@Override
			public void afterInit() throws Exception {
			}
		};
	}

	public synchronized List<GJaxbShortUsecaseDefinitionType> getFoundUsecases() throws Exception {
		return usecases.stream().map(RIOAbstractProject::getUsecaseDef).toList();
	}

	public synchronized RIOAbstractProject findAvailableUsecaseByFriendlyName(String friendlyName) throws Exception {
		return usecases.stream().filter(u -> u.getUsecaseDef().getFriendlyName().equals(friendlyName)).findFirst().orElse(null);
	}

	/**
	 * Unzips the use case that the definition's url points at under the resources folder, in the
	 * layout of a use case resources jar (META-INF/resources/<name>-uc-resources/gind/usecases/<name>/),
	 * and adds it to the found ones.
	 */
	public synchronized RIOAbstractProject download(GJaxbShortUsecaseDefinitionType definition) throws Exception {
		String friendlyName = RegExpHelper.toRegexFriendlyName(definition.getFriendlyName());
		File folder = new File(Configuration.RESOURCES_FOLDER + "/usecases/META-INF/resources/" + friendlyName + "-uc-resources/gind/usecases/" + friendlyName);
		FileUtils.deleteDirectory(folder);
		try (InputStream is = URI.create(definition.getUrl()).toURL().openStream()) {
			ZipUtil.unZip(is, folder);
		}
		RIOAbstractProject project = open(folder.getPath());
		project.getUsecaseDef().setUrl(definition.getUrl());
		usecases.removeIf(u -> u.getUsecaseDef().getFriendlyName().equals(project.getUsecaseDef().getFriendlyName()));
		usecases.add(project);
		return project;
	}
}
