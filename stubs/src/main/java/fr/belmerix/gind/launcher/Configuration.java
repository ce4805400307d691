// Stand-in for the maker's launcher configuration: the properties of conf/config.properties.
package fr.belmerix.gind.launcher;

import java.util.HashMap;
import java.util.Map;

public class Configuration {

	public enum ModeType {
		DEV, PROD
	}

	public static String RESOURCES_FOLDER = "./target/resourcesFolder";
	public static ModeType MODE = ModeType.DEV;
	public static boolean PYTHON_ACTIVATED = false;

	private Map<String, Object> properties = null;
	private Map<String, Object> mapObjects = null;

	public Configuration(Map<String, Object> properties) {
		this.properties = properties;
		this.mapObjects = new HashMap<>(properties);
		if (properties.get("resources-folder") != null) {
			RESOURCES_FOLDER = properties.get("resources-folder").toString();
		}
		if (properties.get("mode") != null) {
			MODE = ModeType.valueOf(properties.get("mode").toString().toUpperCase());
		}
		if (properties.get("python-activated") != null) {
			PYTHON_ACTIVATED = Boolean.parseBoolean(properties.get("python-activated").toString());
		}
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public Map<String, Object> getMapObjects() {
		return mapObjects;
	}

	public String getHost() {
		return (String) properties.get("host");
	}

	public String getVersion() {
		return (String) properties.get("version");
	}
}
