/*
 * Exposes REST endpoints that deploy, list and undeploy rules on a remote rules manager, always
 * scoped to the caller's current collaboration and knowledge space. At class load, extra JAXB
 * object factories are registered with the shared JSON context. The constructor derives the
 * manager address from the "interpretation-engine" property and keeps the "event-broker" address.
 * On the way in, a rule's subscription endpoints that are empty or hold the
 * "${eventProducerSimulatorBroker}" placeholder get that broker address. On the way out, the
 * reverse swap turns the address back into the placeholder, so listed rules can be posted again
 * unchanged.
 */
package fr.belmerix.gind.r.ioga.resources;

import fr.belmerix.gind.cep.GJaxbDeploy;
import fr.belmerix.gind.cep.GJaxbDeployResult;
import fr.belmerix.gind.cep.GJaxbGetRules;
import fr.belmerix.gind.cep.GJaxbGetRulesResponse;
import fr.belmerix.gind.cep.GJaxbUndeploy;
import fr.belmerix.gind.cep.GJaxbUndeployResponse;
import fr.belmerix.gind.cep.ObjectFactory;
import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.data.ceprules.GJaxbCepRule;
import fr.belmerix.gind.data.ceprules.GJaxbCepRules;
import fr.belmerix.gind.data.ceprules.GJaxbSubscriptionsRequired;
import fr.belmerix.gind.event.cep.client.CepRulesManagerCommandClient;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.r.ioga.resources.bo.CepRuleByUrl;
import fr.belmerix.gind.rio.dw.resources.FileResource;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/{app}/r-ioga/interpretation_rules")
@Api("interpretation_rules")
@Consumes({"application/json"})
@Produces({"application/json"})
public class InterpretationRulesResource {

    
	static {
		try {
			// This registers the cep, generic-model and rules_gov factories so the JSON context
			// can bind those types. A failure here is rethrown unchecked, so the class fails to
			// initialise and cannot be used at all.
			JSONJAXBContext.getInstance().addOtherObjectFactory(new Class[] { ObjectFactory.class,
					fr.belmerix.gind.modeler.genericmodel.ObjectFactory.class,
					fr.belmerix.gind.gov.rules_gov.ObjectFactory.class });
		} catch (SOAException e) {
			throw new RuntimeException(e);
		}
	}

	private static Logger LOG = LoggerFactory.getLogger(InterpretationRulesResource.class.getName());

    // This stays null when the "interpretation-engine" property is missing.
    private CepRulesManagerCommandClient client = null;
    // The value substituted for the broker placeholder. It is null when the property is missing,
    // and then deployed subscriptions get a null endpoint.
    private String eventProducerSimulatorBrokerAddress = null;
    private boolean isAlreadyRegistering = false;

    private Configuration conf = null;

    public InterpretationRulesResource(Configuration conf) throws Exception {
        this.conf = conf;
        if (conf.getProperties().get("interpretation-engine") != null) {
            // Every "/InterpretationEngine" segment is replaced, for example
            // ".../InterpretationEngine" becomes ".../lowLevelInterpretationManager".
            client = new CepRulesManagerCommandClient(((String) conf.getProperties().get("interpretation-engine")).replace("/InterpretationEngine", "/lowLevelInterpretationManager"));
            eventProducerSimulatorBrokerAddress = (String) conf.getProperties().get("event-broker");
        }
    }

    // Each rule is deployed in its own request, in list order. On the first failure the error is
    // logged and an HTTP 500 is thrown. Rules deployed before it stay deployed, and later rules
    // are not attempted. An empty list returns {"message": ""}.
    @POST
    @Path("/addRules")
    public String addRules(@Auth DWUser user, List<GJaxbCepRule> rules) throws Exception {
        String collaborationName = user.getCurrentCollaborationName();
        String knowledgespaceName = user.getCurrentKnowledgeSpaceName();
        String validMessage = "";
        String errorMessage = "";
        for (GJaxbCepRule rule : rules) {
            try {
                // This mutates the caller's rule object in place before it is sent.
                changeBrokerVariableByBrokerAddress(rule);
                GJaxbDeploy request = new GJaxbDeploy();
                request.setCollaborationName(collaborationName);
                request.setKnowledgeSpaceName(knowledgespaceName);
                request.setCepRules(new GJaxbCepRules());
                request.getCepRules().getCepRule().add(rule);

                client.deploy(request);

                // For example, a rule whose name has the local part "alarm" appends "rule 'alarm'
                // loaded!!!\n", so the reply holds one line per deployed rule.
                validMessage += "rule '" + rule.getRuleName().getLocalPart() + "' loaded!!!\n";

            } catch (Exception e) {

                LOG.error("Error on rule '" + rule.getRuleName().getLocalPart() + "' !!!\n" , e);

                throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
            }
        }
        if (!errorMessage.trim().isEmpty()) {
            throw new Exception(errorMessage);
        } else {
            JSONObject resp = new JSONObject();
            resp.put("message", validMessage);
            return resp.toString();
        }
    }


    // Every URL is resolved and unmarshalled from XML before anything is deployed, so one
    // unreadable rule means none are deployed. The parsed rules then follow the addRules path,
    // including its broker substitution and stop-on-first-failure behaviour.
    @POST
    @Path("/addRulesFromURL")
    public String addRulesFromURL(@Auth DWUser user, List<CepRuleByUrl> rules) throws Exception {
        List<GJaxbCepRule> cepRules = new ArrayList<GJaxbCepRule>();

        for (CepRuleByUrl _rule : rules) {
            GJaxbCepRule rule = XMLJAXBContext.getInstance().unmarshallDocument(FileResource.resourceURL(_rule.getUrl()), GJaxbCepRule.class);
            cepRules.add(rule);
        }
        return addRules(user, cepRules);
    }

    // This expects each rule to carry a context with a subscriptions-required list. The
    // placeholder is compared after trimming, so " ${eventProducerSimulatorBroker} " also matches.
    // Endpoints holding any other address are left untouched.
    private void changeBrokerVariableByBrokerAddress(GJaxbCepRule rule) throws Exception {
        for (GJaxbSubscriptionsRequired.Entry subs : rule.getContext().getSubscriptionsRequired().getEntry()) {
            if (subs.getEndpointAddressToSubscribe() == null) {
                subs.setEndpointAddressToSubscribe(eventProducerSimulatorBrokerAddress);
            } else if ((subs.getEndpointAddressToSubscribe() != null) && subs.getEndpointAddressToSubscribe().trim().equals("${eventProducerSimulatorBroker}")) {
                subs.setEndpointAddressToSubscribe(eventProducerSimulatorBrokerAddress);
            }
        }
    }

    // This is the inverse of changeBrokerVariableByBrokerAddress. Null endpoints also become the
    // placeholder. When the configured broker address is null, the equals test is never true, so
    // only null endpoints change.
    private void changeBrokerAddressByBrokerVariable(GJaxbCepRule rule) throws Exception {
        for (GJaxbSubscriptionsRequired.Entry subs : rule.getContext().getSubscriptionsRequired().getEntry()) {
            if (subs.getEndpointAddressToSubscribe() == null) {
                subs.setEndpointAddressToSubscribe("${eventProducerSimulatorBroker}");
            } else if ((subs.getEndpointAddressToSubscribe() != null) && subs.getEndpointAddressToSubscribe().trim().equals(eventProducerSimulatorBrokerAddress)) {
                subs.setEndpointAddressToSubscribe("${eventProducerSimulatorBroker}");
            }
        }
    }

    // Returned rules have the broker address replaced by the placeholder, and their collaboration
    // and knowledge space cleared. They therefore carry no scope; addRules sets the scope on the
    // deploy request instead. Any failure is printed and wrapped as an HTTP 500.
    @GET
    @Path("/rules")
    public List<GJaxbCepRule> getRules(@Auth DWUser user) throws Exception {
        List<GJaxbCepRule> rules = new ArrayList<GJaxbCepRule>();
        String collaborationName = user.getCurrentCollaborationName();
        String knowledgespaceName = user.getCurrentKnowledgeSpaceName();
        try {
            GJaxbGetRules request = new GJaxbGetRules();
            request.setCollaborationName(collaborationName);
            request.setKnowledgeSpaceName(knowledgespaceName);
            GJaxbGetRulesResponse response = client.getRules(request);
            for (GJaxbCepRule rule : response.getCepRule()) {
                changeBrokerAddressByBrokerVariable(rule);
                rule.getContext().setCollaborationName(null);
                rule.getContext().setKnowledgeSpaceName(null);
                rules.add(rule);
            }
            return rules;
        } catch (Exception e) {
            e.printStackTrace();
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
    }

    // Only each rule's name is used. All names go in one undeploy request for the caller's scope.
    // Client exceptions propagate without being wrapped.
    @DELETE
    @Path("/deleteRules")
    public GJaxbUndeployResponse deleteRules(@Auth DWUser user, List<GJaxbCepRule> rules) throws Exception {
        String collaborationName = user.getCurrentCollaborationName();
        String knowledgespaceName = user.getCurrentKnowledgeSpaceName();
        GJaxbUndeploy request = new GJaxbUndeploy();
        request.setCollaborationName(collaborationName);
        request.setKnowledgeSpaceName(knowledgespaceName);
        request.setRequest(new GJaxbDeployResult());
        for (GJaxbCepRule rule : rules) {
            request.getRequest().getRuleQName().add(rule.getRuleName());
        }
        GJaxbUndeployResponse response = client.undeploy(request);
        return response;
    }
}
