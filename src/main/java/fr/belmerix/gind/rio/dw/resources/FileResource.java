package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.launcher.Configuration;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * Files of the resources folder: a URL holding "resourcesFolder/" names the file under the
 * configured resources folder; any other URL is read when resourceURL accepts it.
 */
public class FileResource {

	private static final String RESOURCES_FOLDER = "resourcesFolder/";

	/** The content of the file, or null when there is none. */
	public String download(DWUser user, String url) throws Exception {
		if (url.contains(RESOURCES_FOLDER)) {
			File file = new File(Configuration.RESOURCES_FOLDER, url.substring(url.indexOf(RESOURCES_FOLDER) + RESOURCES_FOLDER.length()));
			return file.isFile() ? FileUtil.getContents(resourceURL(file.toURI().toString()).openStream()) : null;
		}
		return FileUtil.getContents(resourceURL(url).openStream());
	}

	/**
	 * The URL of a resource of the application: a file of the resources folder or a resource under
	 * META-INF/resources/ of the class path (the use cases); any other URL is refused.
	 */
	public static URL resourceURL(String url) throws Exception {
		URI uri = URI.create(url);
		List<URL> roots = Collections.list(Thread.currentThread().getContextClassLoader().getResources("META-INF/resources/"));
		roots.add(new File(Configuration.RESOURCES_FOLDER).getAbsoluteFile().toURI().toURL());
		for (URL root : roots) {
			if ("file".equals(uri.getScheme()) && "file".equals(root.getProtocol()) ? Paths.get(uri).normalize().startsWith(Paths.get(root.toURI()).normalize()) : uri.toString().startsWith(root.toString())) {
				return uri.toURL();
			}
		}
		throw new Exception("The url " + url + " names no resource of the application");
	}
}
