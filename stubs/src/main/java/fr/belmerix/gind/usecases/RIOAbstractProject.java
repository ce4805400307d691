// Stand-in for the maker's use case project: a folder holding a use case and its resources by type,
// on the classpath (EMBEDDED) or on disk (DOWNLOADED), in the layout that a project export writes.
// The project of a folder on disk takes the folder's name (models/project.xml is rewritten so).
package fr.belmerix.gind.usecases;

import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.usecase.GJaxbCompleteUsecaseDefinition;
import fr.belmerix.gind.usecase.GJaxbLocationType;
import fr.belmerix.gind.usecase.GJaxbModelURLType;
import fr.belmerix.gind.usecase.GJaxbResourceType;
import fr.belmerix.gind.usecase.GJaxbResourceURLType;
import fr.belmerix.gind.usecase.GJaxbShortUsecaseDefinitionType;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public abstract class RIOAbstractProject {

	/** The resource type of each path of the folder (relative, '/'-separated). */
	private static final Map<String, GJaxbResourceType> LAYOUT = Map.of(
			"metamodel/domain\\.xml", GJaxbResourceType.EFFECTIVE_DOMAIN,
			"metamodel/packages/[^/]+\\.xml", GJaxbResourceType.EFFECTIVE_PACKAGE,
			"models/[^/]+\\.xml", GJaxbResourceType.MODEL,
			"interpretation_rules/cep_rules/[^/]+\\.xml", GJaxbResourceType.CEP_RULE,
			"interpretation_rules/ml_rules/[^/]+/mlconfig_[^/]+\\.xml", GJaxbResourceType.ML_RULE,
			"distance_time_cache_matrix/[^/]+\\.xml", GJaxbResourceType.DISTANCE_TIME_MATRIX,
			"game_scenarios/[^/]+\\.xml", GJaxbResourceType.GAME_SCENARIO,
			"game_scenarios/datasets/[^/]+\\.xml", GJaxbResourceType.DATASET,
			"database/backup/influxdb/[^/]+", GJaxbResourceType.BACKUP_DATABASE);

	private static final String FREEZED_PREFIX = "freezed_";

	protected String rootDirectory = null;

	private GJaxbShortUsecaseDefinitionType usecaseDef = new GJaxbShortUsecaseDefinitionType();
	private GJaxbResourceURLType project = null;
	private Map<GJaxbResourceType, List<GJaxbResourceURLType>> map = new EnumMap<>(GJaxbResourceType.class);

	/** rootDirectory: a folder on disk, else a folder on the classpath. */
	public RIOAbstractProject(String rootDirectory) throws Exception {
		this.rootDirectory = rootDirectory;
		beforeInit();
		for (GJaxbResourceType type : GJaxbResourceType.values()) {
			map.put(type, new ArrayList<>());
		}
		Path root;
		if (new File(rootDirectory).isDirectory()) {
			root = new File(rootDirectory).toPath();
			usecaseDef.setLocation(GJaxbLocationType.DOWNLOADED);
		} else {
			root = toPath(Thread.currentThread().getContextClassLoader().getResource(rootDirectory));
			usecaseDef.setLocation(GJaxbLocationType.EMBEDDED);
		}
		usecaseDef.setFriendlyName(root.getFileName().toString().replace("/", ""));
		usecaseDef.setName(usecaseDef.getFriendlyName());
		try (Stream<Path> walk = Files.walk(root)) {
			for (Path file : walk.filter(Files::isRegularFile).sorted().toList()) {
				String path = root.relativize(file).toString().replace(File.separatorChar, '/');
				String name = file.getFileName().toString().replaceFirst("\\.[^.]*$", "");
				LAYOUT.entrySet().stream().filter(e -> path.matches(e.getKey())).findFirst().ifPresent(e -> addResource(e.getValue(), name, file.toUri().toString()));
			}
		}
		if (project != null) {
			GJaxbGenericModel model = XMLJAXBContext.getInstance().unmarshallDocument(URI.create(project.getUrl()).toURL(), GJaxbGenericModel.class);
			if (usecaseDef.getLocation() == GJaxbLocationType.DOWNLOADED) {
				GenericModelHelper.findProperty("name", model.getNode().get(0).getProperty(), true).setValue(usecaseDef.getFriendlyName());
				Files.writeString(Paths.get(URI.create(project.getUrl())), XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(model)));
			}
			usecaseDef.setName(GenericModelHelper.getName(model.getNode().get(0)));
		}
		afterInit();
	}

	/** The path of a classpath folder, opening the file system of its jar when it is in one. */
	static synchronized Path toPath(URL url) throws Exception {
		URI uri = url.toURI();
		if (uri.getScheme().equals("jar")) {
			try {
				FileSystems.getFileSystem(uri);
			} catch (FileSystemNotFoundException e) {
				FileSystems.newFileSystem(uri, Map.of());
			}
		}
		return Paths.get(uri);
	}

	private void addResource(GJaxbResourceType type, String name, String url) {
		GJaxbResourceURLType rsc = new GJaxbResourceURLType();
		if (type == GJaxbResourceType.MODEL) {
			GJaxbModelURLType model = new GJaxbModelURLType();
			boolean freezed = name.startsWith(FREEZED_PREFIX);
			model.setStatus(freezed ? GJaxbStatusType.FREEZE : GJaxbStatusType.ACTIVE);
			model.setCategory(freezed ? name.substring(FREEZED_PREFIX.length()) : name);
			rsc = model;
			if (name.equals("project")) {
				project = model;
			}
		}
		rsc.setName(name);
		rsc.setUrl(url);
		rsc.setSelected(true);
		map.get(type).add(rsc);
	}

	public abstract void beforeInit() throws Exception;

	public abstract void afterInit() throws Exception;

	public String getRootDirectory() {
		return rootDirectory;
	}

	public GJaxbShortUsecaseDefinitionType getUsecaseDef() {
		return usecaseDef;
	}

	/** The project model (models/project.xml), null when the use case has none. */
	public GJaxbResourceURLType getProject() {
		return project;
	}

	public Map<GJaxbResourceType, List<GJaxbResourceURLType>> getMap() {
		return map;
	}

	public GJaxbResourceURLType findResourceByName(String name, GJaxbResourceType type) {
		return map.get(type).stream().filter(r -> r.getName().equals(name)).findFirst().orElse(null);
	}

	public GJaxbCompleteUsecaseDefinition createCompleteUsecaseDefinition() throws Exception {
		GJaxbCompleteUsecaseDefinition res = new GJaxbCompleteUsecaseDefinition();
		res.setName(usecaseDef.getName());
		res.setFriendlyName(usecaseDef.getFriendlyName());
		res.setDescription(usecaseDef.getDescription());
		res.setVersion(usecaseDef.getVersion());
		res.setUrl(usecaseDef.getUrl());
		res.setLocation(usecaseDef.getLocation());
		map.forEach((type, rscs) -> {
			GJaxbCompleteUsecaseDefinition.ResourcesByType byType = new GJaxbCompleteUsecaseDefinition.ResourcesByType();
			byType.setType(type);
			byType.getResources().addAll(rscs);
			res.getResourcesByType().add(byType);
		});
		return res;
	}
}
