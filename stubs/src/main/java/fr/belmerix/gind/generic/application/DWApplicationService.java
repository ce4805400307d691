// Stand-in for the maker's Dropwizard application framework: boot, the shared resources, the
// sign-in and the websocket push.
package fr.belmerix.gind.generic.application;

import fr.belmerix.gind.generic.application.configuration.GenericConfiguration;
import fr.belmerix.gind.generic.application.utils.RestResourceManager;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.rio.dw.resources.FileResource;
import fr.belmerix.gind.rio.dw.resources.gov.CoreResource;
import fr.belmerix.gind.rio.dw.resources.gov.MetaModelsResource;
import fr.belmerix.gind.rio.dw.resources.gov.ModelsResource;
import fr.belmerix.gind.rio.dw.resources.gov.SystemResource;
import fr.belmerix.gind.websocket.command.WebsocketCommand;

import io.dropwizard.core.Application;
import io.dropwizard.core.setup.Environment;

import java.util.Map;

public abstract class DWApplicationService extends Application<GenericConfiguration> {

	protected Map<String, Object> context = null;
	protected Configuration conf = null;
	protected ApplicationContext applicationContext = null;
	protected WebsocketCommand WEB_SOCKET_COMMAND = null;
	protected FileResource fileResource = null;
	protected CoreResource coreResource = null;
	protected ModelsResource modelsResource = null;
	protected SystemResource systemResource = null;
	protected MetaModelsResource metaModelsResource = null;

	public DWApplicationService(Map<String, Object> context) throws Exception {
		this.context = context;
	}

	public abstract ApplicationContext createApplicationContext() throws Exception;

	public <T extends ApplicationContext> void initializeApplicationContext(T applicationContext) throws Exception {
		this.applicationContext = applicationContext;
	}

	public Configuration getConfiguration() {
		return conf;
	}

	public void boot(Configuration conf) throws Exception {
		throw new UnsupportedOperationException("framework boot: issue 'Start'");
	}

	@Override
	public void run(GenericConfiguration configuration, Environment environment) throws Exception {
		throw new UnsupportedOperationException("framework run: issue 'Start'");
	}

	public abstract void doRun(io.dropwizard.core.Configuration configuration, Environment environment, RestResourceManager resourcesManager) throws Exception;

	public void activatePubSubServerServlet(Environment environment) {
		throw new UnsupportedOperationException("websocket push: issue 'Start'");
	}

	public void stop() throws Exception {
		throw new UnsupportedOperationException("framework stop: issue 'Start'");
	}
}
