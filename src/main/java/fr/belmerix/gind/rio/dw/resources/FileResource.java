package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.generic.application.users.DWUser;

/**
 * Files of the resources folder.
 */
public class FileResource {

	public String download(DWUser user, String url) throws Exception {
		throw new UnsupportedOperationException("files: issue 'Event broker and event producer agents'");
	}
}
