// Stand-in for the maker's Dropwizard application framework: boot, the shared resources, the
// sign-in and the websocket push.
package fr.belmerix.gind.generic.application;

import fr.belmerix.gind.commons.utils.ws.StaticJettyServer;
import fr.belmerix.gind.generic.application.configuration.GenericConfiguration;
import fr.belmerix.gind.generic.application.users.ConfUserAuthenticator;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.generic.application.utils.RestResourceManager;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.rio.dw.resources.DWApplicationContextResource;
import fr.belmerix.gind.rio.dw.resources.FileResource;
import fr.belmerix.gind.rio.dw.resources.gov.CoreResource;
import fr.belmerix.gind.rio.dw.resources.gov.MetaModelsResource;
import fr.belmerix.gind.rio.dw.resources.gov.ModelsResource;
import fr.belmerix.gind.rio.dw.resources.gov.SystemResource;
import fr.belmerix.gind.websocket.command.PubSubWebsocketCommand;
import fr.belmerix.gind.websocket.command.WebsocketCommand;

import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.fasterxml.jackson.annotation.SimpleObjectIdResolver;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.ObjectIdInfo;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationIntrospector;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;

import io.dropwizard.auth.AuthDynamicFeature;
import io.dropwizard.auth.AuthValueFactoryProvider;
import io.dropwizard.auth.basic.BasicCredentialAuthFilter;
import io.dropwizard.core.Application;
import io.dropwizard.core.setup.Bootstrap;
import io.dropwizard.core.setup.Environment;
import io.dropwizard.forms.MultiPartBundle;

import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;

public abstract class DWApplicationService extends Application<GenericConfiguration> {

	protected Configuration conf = null;
	protected ApplicationContext applicationContext = null;
	protected WebsocketCommand WEB_SOCKET_COMMAND = null;
	protected FileResource fileResource = null;
	protected CoreResource coreResource = null;
	protected ModelsResource modelsResource = null;
	protected SystemResource systemResource = null;
	protected MetaModelsResource metaModelsResource = null;
	private Server server = null;

	/** The context map of the launcher; the stand-in keeps its state in conf. */
	public DWApplicationService(Map<String, Object> context) throws Exception {
	}

	public abstract ApplicationContext createApplicationContext() throws Exception;

	public <T extends ApplicationContext> void initializeApplicationContext(T applicationContext) throws Exception {
		this.applicationContext = applicationContext;
	}

	public Configuration getConfiguration() {
		return conf;
	}

	/** Creates the application context and runs the server with the YAML that conf names. */
	public void boot(Configuration conf) throws Exception {
		this.conf = conf;
		initializeApplicationContext(createApplicationContext());
		run("server", (String) conf.getProperties().get("dropwizard-configuration"));
	}

	@Override
	public void initialize(Bootstrap<GenericConfiguration> bootstrap) {
		bootstrap.addBundle(new MultiPartBundle());
	}

	@Override
	public void run(GenericConfiguration configuration, Environment environment) throws Exception {
		environment.getObjectMapper().registerModule(new JakartaXmlBindAnnotationModule(new IdRefIntrospector(environment.getObjectMapper().getTypeFactory())));
		environment.lifecycle().addServerLifecycleListener(s -> server = s);
		WEB_SOCKET_COMMAND = new PubSubWebsocketCommand();
		fileResource = new FileResource();
		coreResource = new CoreResource(conf);
		modelsResource = new ModelsResource(conf);
		systemResource = new SystemResource(conf);
		metaModelsResource = new MetaModelsResource(conf);
		environment.jersey().register(new AuthDynamicFeature(new BasicCredentialAuthFilter.Builder<DWUser>()
				.setAuthenticator(new ConfUserAuthenticator(conf, systemResource)).setRealm(getName()).buildAuthFilter()));
		environment.jersey().register(new AuthValueFactoryProvider.Binder<>(DWUser.class));
		environment.jersey().register(new DWApplicationContextResource(applicationContext));
		doRun(configuration, environment, new RestResourceManager(environment));
	}

	/**
	 * The module's introspector, which also reads the generated types' IDs: a field marked @XmlID
	 * (with no @XmlElement, so the module skips it) is the object id, and an @XmlIDREF that xjc types
	 * as Object keeps its declared type, so an edge's source and target map to a node's id.
	 */
	private static class IdRefIntrospector extends JakartaXmlBindAnnotationIntrospector {

		private static final long serialVersionUID = 1L;

		IdRefIntrospector(TypeFactory typeFactory) {
			super(typeFactory);
		}

		@Override
		public ObjectIdInfo findObjectIdInfo(Annotated ann) {
			if (ann instanceof AnnotatedClass) {
				for (AnnotatedField f : ((AnnotatedClass) ann).fields()) {
					if (f.hasAnnotation(jakarta.xml.bind.annotation.XmlID.class)) {
						return new ObjectIdInfo(PropertyName.construct(f.getName()), Object.class, ObjectIdGenerators.PropertyGenerator.class, SimpleObjectIdResolver.class);
					}
				}
			}
			return super.findObjectIdInfo(ann);
		}

		@Override
		public JavaType refineSerializationType(MapperConfig<?> config, Annotated a, JavaType baseType) throws com.fasterxml.jackson.databind.JsonMappingException {
			JavaType t = super.refineSerializationType(config, a, baseType);
			return t.hasRawClass(Object.class) ? baseType : t;
		}

		@Override
		public JavaType refineDeserializationType(MapperConfig<?> config, Annotated a, JavaType baseType) throws com.fasterxml.jackson.databind.JsonMappingException {
			JavaType t = super.refineDeserializationType(config, a, baseType);
			return t.hasRawClass(Object.class) ? baseType : t;
		}
	}

	public abstract void doRun(io.dropwizard.core.Configuration configuration, Environment environment, RestResourceManager resourcesManager) throws Exception;

	/** Registers at /pubsub the websocket through which WEB_SOCKET_COMMAND reaches its subscribers. */
	public void activatePubSubServerServlet(Environment environment) {
		JettyWebSocketServletContainerInitializer.configure(environment.getApplicationContext(), null);
		environment.servlets().addServlet("pubsub", ((PubSubWebsocketCommand) WEB_SOCKET_COMMAND).servlet()).addMapping("/pubsub");
	}

	/** Stops the HTTP server and every SOAP endpoint published through the shared server. */
	public void stop() throws Exception {
		if (server != null) {
			server.stop();
			server = null;
		}
		StaticJettyServer.getInstance().unPublishAll();
	}
}
