// Stand-in for the maker's REST resource registry: registers resources with Jersey.
package fr.belmerix.gind.generic.application.utils;

import io.dropwizard.core.setup.Environment;

public class RestResourceManager {

	private Environment environment = null;

	public RestResourceManager(Environment environment) {
		this.environment = environment;
	}

	public void addResource(Object resource) {
		environment.jersey().register(resource);
	}
}
