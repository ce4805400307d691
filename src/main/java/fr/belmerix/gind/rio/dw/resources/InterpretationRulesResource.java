/*
 * Exposes REST endpoints that manage interpretation rules for the caller's current collaboration
 * and knowledge space, delegating the work to an InterpretationCommand client built from the
 * configuration. Rules enter through addRules, which can be reached directly, from an uploaded XML
 * file or from URLs. On the way in, each rule's broker placeholder becomes the configured broker
 * address and its context is bound to the user's space; getRules and getRule reverse both steps on
 * the way out. Learning and prediction calls pass straight through. learnASyncSchedule repeats
 * learnASync on one daemon Timer per space and plugin, tracked in a shared map that
 * getScheduledExecutionTime reads.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.event.interpretation.config.InterpretationConfigDeployHelper;
import fr.belmerix.gind.event.interpretation.config.InterpretationConfigsManagerCommandClient;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.interpretationconfigs.InterpretationCommand;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbApplyPredefinedLabelMethod;
import fr.belmerix.gind.model.interpretation.config.GJaxbApplyPredefinedLabelMethodResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeployResult;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetAllPredefinedLabelMethods;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetAllPredefinedLabelMethodsResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigs;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigsResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfigs;
import fr.belmerix.gind.model.interpretation.config.GJaxbLearnASync;
import fr.belmerix.gind.model.interpretation.config.GJaxbLearnASyncResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredict;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbSubscriptionRequiredType;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeployResponse;
import fr.belmerix.gind.rio.dw.resources.bo.GetScheduledExecutionTimeRequest;
import fr.belmerix.gind.rio.dw.resources.bo.GetScheduledExecutionTimeResponse;
import fr.belmerix.gind.rio.dw.resources.bo.InterpretationConfigByUrl;
import fr.belmerix.gind.rio.dw.resources.bo.LearnASyncScheduleRequest;
import fr.belmerix.gind.rio.dw.resources.bo.LearnASyncScheduleResponse;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * All requests served by an instance share its client and timer map; the two timer endpoints are
 * synchronized on the instance because they read and change that map.
 */
@Path("/{app}/r-ioga/interpretation_rules")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class InterpretationRulesResource {

    private static Logger LOG = LoggerFactory.getLogger(InterpretationRulesResource.class.getName());

    /**
     * The outer key is "<collaboration>::<knowledge space>" and the inner key is the plugin name;
     * each pair holds at most one scheduler, and a newer one replaces the older.
     */
    private Map<String, Map<String, TimerScheduler>> timersMapByPluginNameByKey = new HashMap<>();

    /**
     * Stays null when the configuration has no interpretation-engine property.
     */
    private InterpretationCommand client = null;

    /**
     * Address substituted for the ${eventProducerAgentBroker} placeholder in rule subscriptions,
     * and turned back into it on export.
     */
    private String eventProducerAgentBrokerAddress = null;

    private boolean isAlreadyRegistering = false;

    private Configuration conf = null;

    public InterpretationRulesResource(Configuration conf) throws Exception {
        this.conf = conf;
        if (conf.getProperties().get("interpretation-engine") != null) {
            // The manager address is derived by replacing /InterpretationEngine in the engine
            // address, so x/InterpretationEngine becomes x/LowLevelInterpretationManager; replace
            // changes every occurrence.
            client = InterpretationConfigsManagerCommandClient.createClient(((String) conf.getProperties().get("interpretation-engine")).replace("/InterpretationEngine", "/LowLevelInterpretationManager"));
            eventProducerAgentBrokerAddress = (String) conf.getProperties().get("event-broker");
        }
    }

    /**
     * Parses the uploaded part as XML holding one interpretation config, deploys it through
     * addRules and returns addRules' JSON text after reparsing it. If a step fails and manageError
     * returns, the still-empty object yields "{}".
     */
    @POST
    @Path("/importRule")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public String importRule(@Auth DWUser user,
                                     @FormDataParam("file") InputStream is,
                                     @FormDataParam("file") FormDataContentDisposition fileDetail,
                                     @QueryParam(value = "data") String data) throws Exception {
        JSONObject response = new JSONObject();
        try {
            Document doc = DOMUtil.getInstance().parse(is);
            GJaxbInterpretationConfig cep = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbInterpretationConfig.class);
            // Wrapped as a one-element list so that an upload follows the same path as a batch.
            List<GJaxbInterpretationConfig> rules = Arrays.asList(new GJaxbInterpretationConfig[]{cep});
            response = new JSONObject(addRules(user,rules));
        } catch (Exception e) {
            e.printStackTrace();
            GindWebApplicationException.manageError(e, this);
        }
        return response.toString();
    }


    /**
     * Deploys each rule with its own request, so one failing rule does not stop the rest when
     * manageError returns. Each success appends "rule 'name' loaded!!!" and a newline to the
     * message. The result is {"message": ...}; an empty list gives an empty message, and an outer
     * failure gives null if manageError returns.
     */
    @POST
    @Path("/addRules")
    public String addRules(@Auth DWUser user, List<GJaxbInterpretationConfig> rules) throws Exception {
        String res = null;
        try {
            String validMessage = "";
            String errorMessage = "";
            for (GJaxbInterpretationConfig rule : rules) {
                try {
                    // In PROD mode a rule with an ML config is refused unless PYTHON_ACTIVATED is
                    // set; the exception goes to the per-rule handler below.
                    if(Configuration.MODE.equals(Configuration.ModeType.PROD) && rule.isSetMlConfig() && !Configuration.PYTHON_ACTIVATED) {
                        throw new Exception("Impossible to install rule '" + rule.getName() + "'\n. Python is not activated. Please set python-activated at true in config.properties !!!");
                    }
                    changeBrokerVariableByBrokerAddress(rule);
                    GJaxbInterpretationConfigs configs = new GJaxbInterpretationConfigs();
                    // The context is created if missing, and its names are then overwritten with
                    // the user's current ones, so names sent by the client never choose the target
                    // space.
                    if(!rule.isSetContext()) {
                        rule.setContext(new GJaxbContext());
                    }
                    rule.getContext().setCollaborationName(user.getCurrentCollaborationName());
                    rule.getContext().setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
                    configs.getInterpretationConfig().add(rule);
                    GJaxbDeploy request = InterpretationConfigDeployHelper.buildRequest(configs, new File[]{});
                    client.deploy(request);
                    validMessage += "rule '" + rule.getName() + "' loaded!!!\n";
                } catch (Exception e) {
                    e.printStackTrace();
                    LOG.error("Error on rule '" + rule.getName() + "' !!!\n", e);
                    GindWebApplicationException.manageError(e,this);
                }
            }
            if (!errorMessage.trim().isEmpty()) {
                throw new Exception(errorMessage);
            }
            JSONObject resp = new JSONObject();
            resp.put("message", validMessage);
            res = resp.toString();
        } catch (Exception e) {
            e.printStackTrace();
            GindWebApplicationException.manageError(e, this);
        }
        return res;
    }

    /**
     * Loads and unmarshals every URL before deploying anything, so an unreadable or invalid one
     * throws here and no rule of the batch is deployed. A null list deploys nothing and yields an
     * empty message.
     */
    @POST
    @Path("/addRulesFromURL")
    public String addRulesFromURL(@Auth DWUser user, List<InterpretationConfigByUrl> rules) throws Exception {
        List<GJaxbInterpretationConfig> resRules = new ArrayList<GJaxbInterpretationConfig>();
        if(rules != null) {
            for(InterpretationConfigByUrl _rule : rules) {
                GJaxbInterpretationConfig rule = XMLJAXBContext.getInstance().unmarshallDocument(FileResource.resourceURL(_rule.getUrl()), GJaxbInterpretationConfig.class);
                resRules.add(rule);
            }
        }
        return addRules(user, resRules);
    }

    /**
     * Sets a subscription endpoint to the configured broker address when it is null, or when it
     * equals the placeholder exactly after trimming; any other explicit address is kept. Rules
     * without a context or subscription list are left unchanged.
     */
    private void changeBrokerVariableByBrokerAddress(GJaxbInterpretationConfig rule) throws Exception {
        if(rule.getContext() != null && rule.getContext().getSubscriptionsRequired() != null) {
            for(GJaxbSubscriptionRequiredType subs : rule.getContext().getSubscriptionsRequired().getEntry()) {
                if(subs.getEndpointAddressToSubscribe() == null) {
                    subs.setEndpointAddressToSubscribe(eventProducerAgentBrokerAddress);
                } else if(subs.getEndpointAddressToSubscribe() != null && subs.getEndpointAddressToSubscribe().trim().equals("${eventProducerAgentBroker}")) {
                    subs.setEndpointAddressToSubscribe(eventProducerAgentBrokerAddress);
                }
            }
        }
    }


    /**
     * Reverse of the previous method, used for export: a null endpoint, or one equal to the
     * configured broker address after trimming, becomes the placeholder. Other addresses are kept.
     */
    private void changeBrokerAddressByBrokerVariable(GJaxbInterpretationConfig rule) throws Exception {
        if(rule.getContext() != null && rule.getContext().getSubscriptionsRequired() != null) {
            for(GJaxbSubscriptionRequiredType subs : rule.getContext().getSubscriptionsRequired().getEntry()) {
                if(subs.getEndpointAddressToSubscribe() == null) {
                    subs.setEndpointAddressToSubscribe("${eventProducerAgentBroker}");
                } else if(subs.getEndpointAddressToSubscribe() != null && subs.getEndpointAddressToSubscribe().trim().equals(eventProducerAgentBrokerAddress)) {
                    subs.setEndpointAddressToSubscribe("${eventProducerAgentBroker}");
                }
            }
        }
    }

    /**
     * Lists the rules of the user's current space as the client returns them. Each has its broker
     * address turned back into the placeholder and its context names cleared, and addRules fills
     * those names in again on redeploy. If a call fails and manageError returns, the rules
     * gathered so far are returned.
     */
    @GET
    @Path("/rules")
    public List<GJaxbInterpretationConfig> getRules(@Auth DWUser user) throws Exception {
        List<GJaxbInterpretationConfig> rules = new ArrayList<GJaxbInterpretationConfig>();
        String collaborationName = user.getCurrentCollaborationName();
        String knowledgespaceName = user.getCurrentKnowledgeSpaceName();
        try {
            GJaxbGetInterpretationConfigs request = new GJaxbGetInterpretationConfigs();
            request.setCollaborationName(collaborationName);
            request.setKnowledgeSpaceName(knowledgespaceName);
            GJaxbGetInterpretationConfigsResponse response = client.getInterpretationConfigs(request);
            for(GJaxbInterpretationConfig rule : response.getInterpretationConfig()) {
                changeBrokerAddressByBrokerVariable(rule);
                rule.getContext().setCollaborationName(null);
                rule.getContext().setKnowledgeSpaceName(null);
                rules.add(rule);
            }
        } catch (Exception e) {
            e.printStackTrace();
            GindWebApplicationException.manageError(e, this);
        }
        return rules;
    }

    /**
     * Applies the same export steps to one named rule. They change the rule object held inside the
     * response, so the returned response carries the cleared names. A response without a rule is
     * returned as is; null is returned if the call fails and manageError returns.
     */
    @GET
    @Path("/rule")
    public GJaxbGetInterpretationConfigResponse getRule(@Auth DWUser user, @QueryParam("name") String name) throws Exception {
        GJaxbGetInterpretationConfigResponse response = null;
        GJaxbInterpretationConfig rule = null;
        String collaborationName = user.getCurrentCollaborationName();
        String knowledgespaceName = user.getCurrentKnowledgeSpaceName();
        try {
            GJaxbGetInterpretationConfig request = new GJaxbGetInterpretationConfig();
            request.setCollaborationName(collaborationName);
            request.setKnowledgeSpaceName(knowledgespaceName);
            request.setName(name);
            response = client.getInterpretationConfig(request);
            rule = response.getInterpretationConfig();
            if(rule != null) {
                changeBrokerAddressByBrokerVariable(rule);
                rule.getContext().setCollaborationName(null);
                rule.getContext().setKnowledgeSpaceName(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }

    /**
     * Only the names of the given rules are used. All of them go into one undeploy request scoped
     * to the user's current space, whatever contexts the rules carry.
     */
    @DELETE
    @Path("/deleteRules")
    public GJaxbUndeployResponse deleteRules(@Auth DWUser user, List<GJaxbInterpretationConfig> rules) throws Exception {
        GJaxbUndeployResponse response = null;
        try {
            String collaborationName = user.getCurrentCollaborationName();
            String knowledgespaceName = user.getCurrentKnowledgeSpaceName();
            GJaxbUndeploy request = new GJaxbUndeploy();
            request.setCollaborationName(collaborationName);
            request.setKnowledgeSpaceName(knowledgespaceName);
            request.setRequest(new GJaxbDeployResult());
            for(GJaxbInterpretationConfig rule : rules) {
                request.getRequest().getName().add(rule.getName());
            }
            response = client.undeploy(request);
        } catch (Exception e) {
            e.printStackTrace();
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }


    /**
     * Passes the request to the client unchanged. The user check is an assert, which runs only
     * when assertions are enabled. Scheduled tasks also call this method.
     */
    @POST
    @Path("/learnASync")
    public GJaxbLearnASyncResponse learnASync(@Auth DWUser user, GJaxbLearnASync request) throws Exception {
        assert (user != null);
        GJaxbLearnASyncResponse response = null;
        try {
            response = client.learnASync(request);
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }

    /**
     * Replaces any schedule for the same space and plugin: the old timer is cancelled and purged.
     * A new daemon Timer named "<key>_<plugin>" then runs learnASync at a fixed rate, first after
     * one period and then once every period, so a period of 60000 ms gives a first run about a
     * minute after the call. A period of zero or less makes scheduleAtFixedRate throw
     * IllegalArgumentException to the caller.
     */
    @POST
    @Path("/learnASyncSchedule")
    public synchronized LearnASyncScheduleResponse learnASyncSchedule(@Auth DWUser user, LearnASyncScheduleRequest request) throws Exception {
        assert (user != null);
        LearnASyncScheduleResponse response = null;
        // The key comes from the user's current space; collaboration "c" and space "k" give
        // "c::k".
        String key = user.getCurrentCollaborationName() + "::" + user.getCurrentKnowledgeSpaceName();
        if(timersMapByPluginNameByKey.get(key) == null) {
            timersMapByPluginNameByKey.put(key, new HashMap<String, TimerScheduler>());
        }
        TimerScheduler timerScheduler = timersMapByPluginNameByKey.get(key).get(request.getRequest().getPluginName().toString());

        if(timerScheduler != null) {
            // Cancelling stops the old task from running again, but a run already in progress is
            // not interrupted.
            timerScheduler.getTimer().cancel();
            timerScheduler.getTimer().purge();
        }

        Timer timer = new Timer(key + "_" + request.getRequest().getPluginName().toString(),true);
        timerScheduler = new TimerScheduler(timer);
        timersMapByPluginNameByKey.get(key).put(request.getRequest().getPluginName().toString(), timerScheduler);
        TimerTask tt = createTimeTask(user, request);
        timerScheduler.setTimerTask(tt);
        timerScheduler.setRequestId(request.getRequest().getRequestId());
        timerScheduler.setPeriod(request.getPeriod());
        timerScheduler.getTimer().scheduleAtFixedRate(tt, request.getPeriod(), request.getPeriod());
        response = new LearnASyncScheduleResponse();
        // Uses the same formula as getScheduledExecutionTime: scheduledExecutionTime() plus one
        // period.
        response.setNextExecution(timerScheduler.getTimerTask().scheduledExecutionTime() + request.getPeriod());
        return response;
    }

    /**
     * Looks up the scheduler by the collaboration and knowledge space named in the request, not
     * the user's, and creates an empty inner map for that key if none exists. The request id is
     * returned whenever a scheduler exists. The next execution is the last scheduled run plus the
     * period, and it is set only if still in the future: a last run at 1000 with period 500 gives
     * 1500, which is left out if the clock already reads 1600.
     */
    @POST
    @Path("/getScheduledExecutionTime")
    public synchronized GetScheduledExecutionTimeResponse getScheduledExecutionTime(@Auth DWUser user, GetScheduledExecutionTimeRequest request) throws Exception {
        assert (user != null);
        GetScheduledExecutionTimeResponse response = new GetScheduledExecutionTimeResponse();
        String key = request.getCollaborationName() + "::" + request.getKnowledgeSpaceName();
        if(timersMapByPluginNameByKey.get(key) == null) {
            timersMapByPluginNameByKey.put(key, new HashMap<String, TimerScheduler>());
        }
        TimerScheduler timerScheduler = timersMapByPluginNameByKey.get(key).get(request.getPluginName());
        if(timerScheduler != null) {
            response.setRequestId(timerScheduler.getRequestId());
            long futureExecution = timerScheduler.getTimerTask().scheduledExecutionTime() + timerScheduler.getPeriod();
            long currentDate = System.currentTimeMillis();
            if(futureExecution > currentDate) {
                response.setNextExecution(futureExecution);
            }
        }
        return response;
    }

    /**
     * Forwards the prediction request to the client unchanged; null is returned if the call fails
     * and manageError returns.
     */
    @POST
    @Path("/predict")
    public GJaxbPredictResponse predict(@Auth DWUser user, GJaxbPredict request) throws Exception {
        assert (user != null);
        GJaxbPredictResponse response = null;
        try {
            response = client.predict(request);
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }

    /**
     * Builds the periodic task, which calls learnASync with the user and request captured when the
     * schedule was made. If learnASync throws, the task cancels itself and rethrows the error as a
     * RuntimeException; by Timer's rules an exception escaping a task also ends that timer's
     * thread.
     */
    private TimerTask createTimeTask(DWUser user, LearnASyncScheduleRequest request) {
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    learnASync(user,request.getRequest());
                } catch (Exception e) {
                    this.cancel();
                    e.printStackTrace();
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        };
    }

    /**
     * Holds what getScheduledExecutionTime needs about one scheduled learning job: its timer,
     * task, request id and period. Being a non-static inner class, each instance keeps a reference
     * to the enclosing resource.
     */
    public class TimerScheduler {
        private Timer timer = null;
        private TimerTask timerTask = null;
        private String requestId = null;
        private Long period = null;

        public TimerScheduler(Timer timer) {
            this.timer = timer;
        }

        public Timer getTimer() {
            return timer;
        }

        public TimerTask getTimerTask() {
            return timerTask;
        }

        public void setTimerTask(TimerTask timerTask) {
            this.timerTask = timerTask;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public Long getPeriod() {
            return period;
        }

        public void setPeriod(Long period) {
            this.period = period;
        }
    }

    /**
     * Returns the client's response to the request as is; null if the call fails and manageError
     * returns.
     */
    @POST
    @Path("/getAllPredefinedLabelMethods")
    public GJaxbGetAllPredefinedLabelMethodsResponse getAllPredefinedLabelMethods(@Auth DWUser user, GJaxbGetAllPredefinedLabelMethods request) throws Exception {
        assert (user != null);
        GJaxbGetAllPredefinedLabelMethodsResponse response = null;
        try {
            response = client.getAllPredefinedLabelMethods(request);
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }

    /**
     * Passes the request to the client's applyPredefinedLabelMethod unchanged; null if the call
     * fails and manageError returns.
     */
    @POST
    @Path("/applyPredefinedLabelMethod")
    public GJaxbApplyPredefinedLabelMethodResponse applyPredefinedLabelMethod(@Auth DWUser user, GJaxbApplyPredefinedLabelMethod request) throws Exception {
        assert (user != null);
        GJaxbApplyPredefinedLabelMethodResponse response = null;
        try {
            response = client.applyPredefinedLabelMethod(request);
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }

}
