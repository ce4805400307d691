/*
 * Runs the "r-ioga" service. main loads a properties file and boots the service. doRun registers
 * the REST resources and starts the SOAP notification consumers and async callback endpoints on
 * ports read from the configuration. stop tears all of these down. Consumers and endpoints live in
 * static fields, so there is at most one set per JVM: each create method does nothing when its
 * field is already set, and stop resets the fields to null so a later run recreates them. init
 * also rewrites the application-name placeholder in the shared domain icon URLs.
 */
package fr.belmerix.gind.r.ioga;

import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.commons.utils.ws.StaticJettyServer;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.consumer.NotificationConsumerWebService;
import fr.belmerix.gind.generic.application.ApplicationContext;
import fr.belmerix.gind.generic.application.DWApplicationService;
import fr.belmerix.gind.generic.application.RIODataSourceSensorNotifierClient;
import fr.belmerix.gind.generic.application.configuration.GenericConfiguration;
import fr.belmerix.gind.generic.application.utils.RestResourceManager;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.modeler.metamodel.GJaxbDomainDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.svg.SVGGenerator;
import fr.belmerix.gind.rio.dw.resources.EventBrokerResource;
import fr.belmerix.gind.rio.dw.resources.CampaignResource;
import fr.belmerix.gind.rio.dw.resources.InterpretationRulesResource;
import fr.belmerix.gind.rio.dw.resources.ProcessResource;
import fr.belmerix.gind.rio.dw.resources.ProjectResource;
import fr.belmerix.gind.rio.dw.resources.EventProducerAgentResource;
import fr.belmerix.gind.rio.dw.resources.ProcessDeductionResource;
import fr.belmerix.gind.rio.dw.resources.TimeSeriesResource;
import fr.belmerix.gind.usecases.RIOAbstractProject;

import io.dropwizard.core.setup.Bootstrap;
import io.dropwizard.core.setup.Environment;

import jakarta.xml.ws.Endpoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RIOGAService extends DWApplicationService {

    private static Logger LOG = LoggerFactory.getLogger(RIOGAService.class.getName());
    protected InterpretationRulesResource interpretationRules = null;
    protected EventBrokerResource eventBrokerResource = null;
    protected EventProducerAgentResource eventProducerAgentResource = null;
    protected ProcessResource processResource = null;
    protected CampaignResource campaignResource = null;
    protected ProjectResource projectResource = null;
    protected static RIOAbstractProject REFERENCE_BASE = null;

    // NOTIFIER: PROCESS
    public static NotificationConsumerWebService PROCESS_DEPLOYER_CONSUMER = null;
    public static NotificationConsumerWebService MONITORING_ADD_NEW_PROCESS_INSTANCE_CONSUMER = null;
    public static NotificationConsumerWebService MONITORING_EXCHANGES_CONSUMER = null;

    // NOTIFIER: SENSOR MANAGER
    public static NotificationConsumerWebService SENSOR_MANAGER_CONSUMER = null;
    /**
     * Set together with SENSOR_MANAGER_CONSUMER. It is passed both to that consumer and to
     * EventProducerAgentResource.
     */
    public static AbstractNotifierClient SENSOR_MANAGER_NOTIFIER = null;

    // ASYNCH ACTIVITY EXECUTION RESULT
    protected static Endpoint PROCESS_ASYNC_RESPONSE_CALLBACK = null;
    protected static Endpoint DEDUCTION_ASYNC_RESPONSE_CALLBACK = null;

    public RIOGAService() throws Exception {
        // Starts with an empty, mutable context map.
        this(new HashMap<>());
    }

    public RIOGAService(Map<String, Object> context) throws Exception {
        super(context);
    }

    @Override
    public String getName() {
        return "r-ioga";
    }

    public String getRedirection() {
        return "/rioga";
    }

    @Override
    public RIOGAApplicationContext createApplicationContext() throws Exception {
        return new RIOGAApplicationContext(this);
    }

    @Override
    public <T extends ApplicationContext> void initializeApplicationContext(T applicationContext) throws Exception {
        super.initializeApplicationContext(applicationContext);
    }

    @Override
    public void boot(Configuration conf) throws Exception {
        super.boot(conf);

        // Initialize configuration
        init(getName(), conf, (RIOGAApplicationContext) applicationContext);
    }

    /**
     * Edits the definitions held by the plugin-manager singleton in place. Once the placeholder is
     * replaced, later calls find nothing to change. For example, with name "r-ioga",
     * "/##application_name##/icons/a.svg" becomes "/r-ioga/icons/a.svg". Null URLs are skipped,
     * but getModeling() is used without a null check.
     */
    public static void init(String name, Configuration conf, RIOGAApplicationContext context) throws Exception {
        // Replace the application name placeholder in domain and package icon urls
        for (GJaxbDomainDefinition domainDef : EffectiveMetaModelPluginManager.getInstance().getDomainsDefinition()) {
            if (domainDef.getPictureUrl() != null) {
                domainDef.setPictureUrl(domainDef.getPictureUrl().replace("##application_name##", name));
            }
            for (GJaxbDomainDefinition.PackageDefinition cd : domainDef.getPackageDefinition()) {
                if (cd.getModeling().getIconUrl() != null) {
                    cd.getModeling().setIconUrl(cd.getModeling().getIconUrl().replace("##application_name##", name));
                }
                for (GJaxbDomainDefinition.PackageDefinition.AdditionalPackageDetected apd : cd.getAdditionalPackageDetected()) {
                    if (apd.getPackageIconUrl() != null) {
                        apd.setPackageIconUrl(apd.getPackageIconUrl().replace("##application_name##", name));
                    }
                }
            }
        }
    }

    /**
     * Writes the SVG icon of the relation into the resources folder, under the collaboration and
     * project when they are given, and points the relation's icon URL at it.
     */
    public static void generateIcon(SVGGenerator svgGenerator, GJaxbRelation relation, String collaborationName, String projectName) throws Exception {
        // With collaboration "c" and project "p" the folder is "c/p/icons/"; with a null project
        // it is "c/icons/".
        String folder = collaborationName + (projectName != null ? "/" + projectName : "") + "/icons/";
        // The relation's type local part is preferred, and its name is used only when the type is
        // null.
        String fileName = RegExpHelper.toRegexFriendlyName(relation.getType() != null ? relation.getType().getLocalPart() : relation.getName()) + ".svg";
        // Any existing file of the same name is overwritten. FileUtils creates missing parent
        // folders.
        FileUtils.writeStringToFile(new File(Configuration.RESOURCES_FOLDER, folder + fileName), svgGenerator.generateRelationIcon(relation), StandardCharsets.UTF_8);
        // This relative URL mirrors the file's path under RESOURCES_FOLDER.
        relation.setIconUrl("resourcesFolder/" + folder + fileName);
    }

    /**
     * Starts r-ioga with the configuration file given, conf/config.properties by default.
     */
    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        // A missing file throws here and stops startup before anything is booted.
        try (InputStream is = new FileInputStream(args.length > 0 ? args[0] : "conf/config.properties")) {
            properties.load(is);
        }
        Map<String, Object> map = new HashMap<>();
        // Values stay as the strings read from the file, which is why the create methods cast
        // properties to String and parse the ports.
        properties.forEach((k, v) -> map.put((String) k, v));
        RIOGAService service = new RIOGAService();
        // Registered before boot, so consumers and endpoints are released on JVM exit even if boot
        // fails part way. Errors during stop are only logged.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                service.stop();
            } catch (Exception e) {
                LOG.warn(e.getMessage(), e);
            }
        }));
        service.boot(new Configuration(map));
    }

    /**
     * The order matters. Each consumer must exist before the resource that takes it as a
     * constructor argument, because the static field is read at that moment. ProcessResource must
     * exist before the project; the deduction strategies come from ProcessDeductionResource. The
     * project is then handed back to ProcessResource through a setter.
     */
    public void doRun(io.dropwizard.core.Configuration configuration, Environment environment, RestResourceManager resourcesManager) throws Exception {
        // Create and publish web-resources
        eventBrokerResource = new EventBrokerResource(conf, WEB_SOCKET_COMMAND);
        resourcesManager.addResource(eventBrokerResource);
        interpretationRules = new InterpretationRulesResource(conf);
        resourcesManager.addResource(interpretationRules);

        // Notifier for sensor manager
        createEventSensorNotifierToReceiveLog();
        // Reads the sensor consumer and notifier that createEventSensorNotifierToReceiveLog has
        // just set; reversing these steps would pass nulls.
        eventProducerAgentResource = new EventProducerAgentResource(conf, fileResource, SENSOR_MANAGER_CONSUMER, SENSOR_MANAGER_NOTIFIER, WEB_SOCKET_COMMAND);
        resourcesManager.addResource(eventProducerAgentResource);

        // Notifier for process
        createNotifierForDeployProcessEvent();
        // Of the three process consumers, only MONITORING_EXCHANGES_CONSUMER is handed to a
        // resource here. The other two only push events to web-socket clients through their
        // notifier clients.
        createNotifierForMonitoringAddProcessInstanceEvent();
        createNotifierForMonitoringExchangeEvent();

        // Must run after the three consumers are created, because MONITORING_EXCHANGES_CONSUMER is
        // read as an argument at this point.
        processResource = new ProcessResource(conf, coreResource, modelsResource, null, ((RIOGAApplicationContext) applicationContext).getProcessEffectiveMetaModel(), MONITORING_EXCHANGES_CONSUMER);
        resourcesManager.addResource(processResource);

        // RIOGA CONTEXT
        ProcessDeductionResource processDeductionResource = new ProcessDeductionResource(conf, coreResource, modelsResource);
        resourcesManager.addResource(processDeductionResource);
        ((RIOGAApplicationContext) applicationContext).setProcessDeductionStrategies(processDeductionResource.getProcessDeductionStrategies());

        // Needs processResource and interpretationRules, both created above, plus the project from
        // the application context.
        projectResource = new ProjectResource(conf, getName(), systemResource, metaModelsResource, modelsResource, processResource, interpretationRules, ((RIOGAApplicationContext) applicationContext).getProject());
        resourcesManager.addResource(projectResource);
        // Closes the cycle: ProcessResource could not receive the project in its constructor
        // because ProjectResource did not exist yet.
        processResource.setProject(projectResource);
        campaignResource = new CampaignResource(conf, coreResource);
        resourcesManager.addResource(campaignResource);
        resourcesManager.addResource(new TimeSeriesResource(conf));

        // Published after every resource is registered. Each call is skipped if its endpoint
        // already exists in this JVM.
        createProcessAsyncResponseServer();
        createDeductionAsyncResponseServer();

        // Activate PubSub server
        activatePubSubServerServlet(environment);
    }

    @Override
    public void initialize(Bootstrap<GenericConfiguration> bootstrap) {
        super.initialize(bootstrap);
    }

    public ProcessResource getProcessResource() {
        return processResource;
    }

    public ProjectResource getProjectResource() {
        return projectResource;
    }

    /**
     * The address is built from the configured host, "process-async-response-callback-port" and
     * "proxy-port". If either property is missing, Integer.parseInt(null) throws
     * NumberFormatException and doRun aborts.
     */
    private void createProcessAsyncResponseServer() throws Exception {
        if (PROCESS_ASYNC_RESPONSE_CALLBACK == null) {
            // The published implementation is given the web socket command.
            PROCESS_ASYNC_RESPONSE_CALLBACK = StaticJettyServer.getInstance().publishJAXWSEndpoint(SPIWebServicePrimitives.createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, conf.getHost(), Integer.parseInt((String) conf.getProperties().get("process-async-response-callback-port")), Integer.parseInt((String) conf.getProperties().get("proxy-port")), "/ProcessAsyncResponseCallBack"), new ProcessInstanceASyncCallBackSOAPImpl(WEB_SOCKET_COMMAND));
        }
    }

    /**
     * Same pattern as the process callback, on "deduction-solution-async-response-callback-port"
     * and path "/DeductionAsyncResponseCallBack".
     */
    private void createDeductionAsyncResponseServer() throws Exception {
        if (DEDUCTION_ASYNC_RESPONSE_CALLBACK == null) {
            DEDUCTION_ASYNC_RESPONSE_CALLBACK = StaticJettyServer.getInstance().publishJAXWSEndpoint(SPIWebServicePrimitives.createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, conf.getHost(), Integer.parseInt((String) conf.getProperties().get("deduction-solution-async-response-callback-port")), Integer.parseInt((String) conf.getProperties().get("proxy-port")), "/DeductionAsyncResponseCallBack"), new DeductionSolutionASyncCallBackSOAPImpl(WEB_SOCKET_COMMAND));
        }
    }

    /**
     * Starts the consumer that receives sensor notifications on "notifier-for-sensors-port".
     */
    private void createEventSensorNotifierToReceiveLog() throws Exception {
        if (SENSOR_MANAGER_CONSUMER == null) {
            // Create notifier to listen sensor from log
            String logNotifierClientAddress = SPIWebServicePrimitives.createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, conf.getHost(), Integer.parseInt((String) conf.getProperties().get("notifier-for-sensors-port")), Integer.parseInt((String) conf.getProperties().get("proxy-port")), "/RIOSENotifierForSensors");
            // The notifier is assigned to the static field first, because the consumer's start map
            // below reads that field.
            SENSOR_MANAGER_NOTIFIER = new RIODataSourceSensorNotifierClient(logNotifierClientAddress, WEB_SOCKET_COMMAND);
            SENSOR_MANAGER_CONSUMER = new NotificationConsumerWebService();
            SENSOR_MANAGER_CONSUMER.start(new HashMap<String, Object>() {{
                // Binds on every interface. The other consumers bind on the "host" property
                // instead.
                put("host", "0.0.0.0");
                // The raw property string is passed, while the address above uses the parsed
                // integer.
                put("port", conf.getProperties().get("notifier-for-sensors-port"));
                put("serviceName", "RIOSENotifierForSensors");
                put("notifierClient", SENSOR_MANAGER_NOTIFIER);
            }});
        }
    }

    /**
     * Starts the consumer for process exchange monitoring. The address path and the service name
     * are both "MonitoringExchangeNotifierClient".
     */
    private void createNotifierForMonitoringExchangeEvent() throws Exception {
        if (MONITORING_EXCHANGES_CONSUMER == null) {
            // Create Notifier
            String notifierClientAddress = SPIWebServicePrimitives.createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, conf.getHost(), Integer.parseInt((String) conf.getProperties().get("monitoring-exchanges-notifier-port")), Integer.parseInt((String) conf.getProperties().get("proxy-port")), "/MonitoringExchangeNotifierClient");
            AbstractNotifierClient notifier = new RIOGAMonitoringProcessExchangeNotifierClient(notifierClientAddress, WEB_SOCKET_COMMAND);
            MONITORING_EXCHANGES_CONSUMER = new NotificationConsumerWebService();
            MONITORING_EXCHANGES_CONSUMER.start(new HashMap<String, Object>() {{
                // Bind host comes from the "host" property, while the advertised address uses
                // conf.getHost().
                put("host", conf.getProperties().get("host"));
                put("port", conf.getProperties().get("monitoring-exchanges-notifier-port"));
                put("serviceName", "MonitoringExchangeNotifierClient");
                put("notifierClient", notifier);
            }});
        }
    }

    /**
     * Same pattern, on "monitoring-add-process-instance-notifier-port", for process-instance
     * creation events.
     */
    private void createNotifierForMonitoringAddProcessInstanceEvent() throws Exception {
        if (MONITORING_ADD_NEW_PROCESS_INSTANCE_CONSUMER == null) {
            // Create Notifier
            String notifierClientAddress = SPIWebServicePrimitives.createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, conf.getHost(), Integer.parseInt((String) conf.getProperties().get("monitoring-add-process-instance-notifier-port")), Integer.parseInt((String) conf.getProperties().get("proxy-port")), "/MonitoringAddProcessInstanceNotifierClient");
            AbstractNotifierClient notifier = new RIOGAMonitoringProcessInstanceEventNotifierClient(notifierClientAddress, WEB_SOCKET_COMMAND);
            MONITORING_ADD_NEW_PROCESS_INSTANCE_CONSUMER = new NotificationConsumerWebService();
            MONITORING_ADD_NEW_PROCESS_INSTANCE_CONSUMER.start(new HashMap<String, Object>() {{
                put("host", conf.getProperties().get("host"));
                put("port", conf.getProperties().get("monitoring-add-process-instance-notifier-port"));
                put("serviceName", "MonitoringAddProcessInstanceNotifierClient");
                put("notifierClient", notifier);
            }});
        }
    }

    /**
     * Same pattern, on "process-deployer-notifier-port". Its notifier forwards deploy events to
     * web sockets through RIOGAProcessDeployerNotifierClient.
     */
    private void createNotifierForDeployProcessEvent() throws Exception {
        if (PROCESS_DEPLOYER_CONSUMER == null) {
            // Create Notifier
            String notifierClientAddress = SPIWebServicePrimitives.createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, conf.getHost(), Integer.parseInt((String) conf.getProperties().get("process-deployer-notifier-port")), Integer.parseInt((String) conf.getProperties().get("proxy-port")), "/ProcessDeployerNotifierClient");
            AbstractNotifierClient notifier = new RIOGAProcessDeployerNotifierClient(notifierClientAddress, WEB_SOCKET_COMMAND);
            PROCESS_DEPLOYER_CONSUMER = new NotificationConsumerWebService();
            PROCESS_DEPLOYER_CONSUMER.start(new HashMap<String, Object>() {{
                put("host", conf.getProperties().get("host"));
                put("port", conf.getProperties().get("process-deployer-notifier-port"));
                put("serviceName", "ProcessDeployerNotifierClient");
                put("notifierClient", notifier);
            }});
        }
    }

    @Override
    public void stop() throws Exception {
        // Runs after the base service stops. Each static field is checked for null, so stop can be
        // called again, or before doRun, without failing.
        super.stop();

        if (PROCESS_DEPLOYER_CONSUMER != null) {
            PROCESS_DEPLOYER_CONSUMER.stop();
            // Reset to null so that a later doRun in the same JVM creates a new consumer instead
            // of skipping creation.
            PROCESS_DEPLOYER_CONSUMER = null;
        }

        if (MONITORING_EXCHANGES_CONSUMER != null) {
            MONITORING_EXCHANGES_CONSUMER.stop();
            MONITORING_EXCHANGES_CONSUMER = null;
        }

        if (MONITORING_ADD_NEW_PROCESS_INSTANCE_CONSUMER != null) {
            MONITORING_ADD_NEW_PROCESS_INSTANCE_CONSUMER.stop();
            MONITORING_ADD_NEW_PROCESS_INSTANCE_CONSUMER = null;
        }

        if (SENSOR_MANAGER_CONSUMER != null) {
            SENSOR_MANAGER_CONSUMER.stop();
            SENSOR_MANAGER_CONSUMER = null;
        }

        if (PROCESS_ASYNC_RESPONSE_CALLBACK != null) {
            // Removed from the shared Jetty server before the endpoint itself is stopped.
            StaticJettyServer.getInstance().unPublishJAXWSEndpoint(PROCESS_ASYNC_RESPONSE_CALLBACK);
            PROCESS_ASYNC_RESPONSE_CALLBACK.stop();
            PROCESS_ASYNC_RESPONSE_CALLBACK = null;
        }

        if (DEDUCTION_ASYNC_RESPONSE_CALLBACK != null) {
            StaticJettyServer.getInstance().unPublishJAXWSEndpoint(DEDUCTION_ASYNC_RESPONSE_CALLBACK);
            DEDUCTION_ASYNC_RESPONSE_CALLBACK.stop();
            DEDUCTION_ASYNC_RESPONSE_CALLBACK = null;
        }
    }
}
