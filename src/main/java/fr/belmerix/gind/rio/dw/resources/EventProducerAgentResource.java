/*
 * Exposes event-producer-agent operations as authenticated JSON endpoints and forwards each one to
 * a remote manager client. Before forwarding, every handler copies the user's current
 * collaboration and knowledge space onto the request. Starting an agent or playing a dataset
 * subscribes the notification consumer to the agent's topics, and the subscription ids go into a
 * map shared by all requests; stopping an agent removes them again. In SIMULATE mode, create,
 * start and stop also push a success or error notice to a per-workspace websocket channel. Static
 * helpers download XML files through FileResource and unmarshal them into dataset or
 * UI-configuration objects.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.dataset.GJaxbDataset;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.consumer.NotificationConsumerWebService;
import fr.belmerix.gind.event.producer.agent.EventProducerAgentManagerClient;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.RestWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.rio.dw.resources.bo.SendEventToProviderTO;
import fr.gind.emac.event.event_producer_agent.EventProducerAgentManager;
import fr.gind.emac.event.event_producer_agent.data.GJaxbAddBreakpoints;
import fr.gind.emac.event.event_producer_agent.data.GJaxbAddBreakpointsResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbAddDatasetOnProducerAgent;
import fr.gind.emac.event.event_producer_agent.data.GJaxbAddDatasetOnProducerAgentResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbAgentHandler;
import fr.gind.emac.event.event_producer_agent.data.GJaxbCreateEventProducerAgent;
import fr.gind.emac.event.event_producer_agent.data.GJaxbCreateEventProducerAgentResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbDeleteEventProducerAgent;
import fr.gind.emac.event.event_producer_agent.data.GJaxbDeleteEventProducerAgentResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbFindAgentHandlerByInternalUrl;
import fr.gind.emac.event.event_producer_agent.data.GJaxbFindAgentHandlerByInternalUrlResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbFindAgentHandlerByProtocol;
import fr.gind.emac.event.event_producer_agent.data.GJaxbFindAgentHandlerByProtocolResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbGetEventProducerAgentByTopic;
import fr.gind.emac.event.event_producer_agent.data.GJaxbGetEventProducerAgentByTopicResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbGetInformations;
import fr.gind.emac.event.event_producer_agent.data.GJaxbGetInformationsResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbGetXMLDataOfDataset;
import fr.gind.emac.event.event_producer_agent.data.GJaxbGetXMLDataOfDatasetResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbModeType;
import fr.gind.emac.event.event_producer_agent.data.GJaxbPauseDataSetOnTopicOfEventProducerAgent;
import fr.gind.emac.event.event_producer_agent.data.GJaxbPauseDataSetOnTopicOfEventProducerAgentResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbPlayDataSetOnTopicOfEventProducerAgent;
import fr.gind.emac.event.event_producer_agent.data.GJaxbPlayDataSetOnTopicOfEventProducerAgentResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbProducerAgentUIConfiguration;
import fr.gind.emac.event.event_producer_agent.data.GJaxbRemoveBreakpoints;
import fr.gind.emac.event.event_producer_agent.data.GJaxbRemoveBreakpointsResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbRemoveDatasetOnProducerAgent;
import fr.gind.emac.event.event_producer_agent.data.GJaxbRemoveDatasetOnProducerAgentResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbSendEventToProvider;
import fr.gind.emac.event.event_producer_agent.data.GJaxbSendEventToProviderResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbSetLocked;
import fr.gind.emac.event.event_producer_agent.data.GJaxbSetLockedResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbSetStoreMediaOnEventProducerAgent;
import fr.gind.emac.event.event_producer_agent.data.GJaxbSetStoreMediaOnEventProducerAgentResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbStartEventProducerAgent;
import fr.gind.emac.event.event_producer_agent.data.GJaxbStartEventProducerAgentResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbStopDataSetOnTopicOfEventProducerAgent;
import fr.gind.emac.event.event_producer_agent.data.GJaxbStopDataSetOnTopicOfEventProducerAgentResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbStopEventProducerAgent;
import fr.gind.emac.event.event_producer_agent.data.GJaxbStopEventProducerAgentResponse;
import fr.gind.emac.event.event_producer_agent.data.GJaxbUpdateDatasetConfiguration;
import fr.gind.emac.event.event_producer_agent.data.GJaxbUpdateDatasetConfigurationResponse;
import fr.belmerix.gind.websocket.command.GetResultFault;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Root resource under an {app} path template; none of its methods binds {app}, so the segment only
 * shapes the URL, and every response defaults to JSON.
 */
@Path("/{app}/eventProducerAgent")
@Produces(MediaType.APPLICATION_JSON)
public class EventProducerAgentResource {

	/**
	 * Class-wide logger, used for debug traces of start, play and dataset injection.
	 */
	private static Logger LOG = LoggerFactory.getLogger(EventProducerAgentResource.class);

	/**
	 * Remote client for the event producer agent manager; every endpoint delegates its real work
	 * to it.
	 */
	private EventProducerAgentManager epsClient = null;
	private FileResource fileResource = null;
	private NotificationConsumerWebService logConsumer = null;
	/**
	 * Maps a provided topic to the id returned when the consumer subscribed to it. The map is
	 * shared by all requests to this instance and wrapped as synchronized so that concurrent
	 * single puts and removes don't corrupt it. It is keyed by topic alone, so a second
	 * subscription on the same topic replaces the earlier id.
	 */
	private Map<QName, String> subscriptionIds = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Used here only through getClass(), as the key that selects the matching implementation from
	 * the notification consumer.
	 */
	private AbstractNotifierClient notifier = null;
	private WebsocketCommand webSocketCommand = null;

	/**** Constructors ****/
	public EventProducerAgentResource(Configuration conf, FileResource fileResource, NotificationConsumerWebService consumer, AbstractNotifierClient notifier, WebsocketCommand command) throws Exception {
		// The manager address is read from the launcher configuration key
		// "event-producer-agent-manager-server" and cast to String; the client is built once, when
		// the resource is constructed.
		this.epsClient = EventProducerAgentManagerClient.createClient((String) conf.getProperties().get("event-producer-agent-manager-server"));
		this.fileResource = fileResource;
		this.logConsumer = consumer;
		this.notifier = notifier;
		this.webSocketCommand = command;
	}

	/**
	 * Creates an agent from a data source model, adding credentials for the twitter protocol, and
	 * can start it straight away, which subscribes its topics and may emit a simulation notice.
	 */
	@POST
	@Path("/createEventProducer")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbCreateEventProducerAgentResponse createEventProducer(@Auth DWUser user, GJaxbCreateEventProducerAgent req) throws Exception {
		GJaxbCreateEventProducerAgentResponse response = null;
		try {
			// Overwrites whatever collaboration and knowledge space the client sent, so the agent
			// is always created in the caller's current workspace.
			req.setCollaborationName(user.getCurrentCollaborationName());
			req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			// The protocol is read from the "protocol" property of the data source node; the
			// comparison below is case-insensitive, so "Twitter" and "TWITTER" both take the
			// credential branch.
			String protocol = GenericModelHelper.findProperty("protocol", req.getDataSourceModel().getNode().getProperty()).getValue();
			// Getting twitterKey before contact the epsClient
			if (protocol.toLowerCase().equals("twitter")) {
				String twitterKey = null;

				// Extract from account if exist
				GJaxbProperty twitterAPIProperty = GenericModelHelper.findProperty("Twitter API", user.getUser().getProperty());
				// The account property holds a JSON array whose first element is itself an array
				// of properties. A missing property or a null value becomes "[]", which has length
				// 0, so the environment branch is tried instead.
				JSONArray twitterAPI = new JSONArray(twitterAPIProperty != null && twitterAPIProperty.getValue() != null ? twitterAPIProperty.getValue() : "[]");
				if (twitterAPI.length() > 0) {
					List<GJaxbProperty> tweetProps = GenericModelHelper.convertJSONArrayToPropertyList(twitterAPI.getJSONArray(0));
					String consumer_key = GenericModelHelper.findProperty("consumer key", tweetProps).getValue();
					String consumer_secret = GenericModelHelper.findProperty("consumer secret", tweetProps).getValue();
					String token = GenericModelHelper.findProperty("token", tweetProps).getValue();
					String token_secret = GenericModelHelper.findProperty("token secret", tweetProps).getValue();
					// All four credential values must be present. Because the environment check is
					// an else-if, a non-empty account entry with one value missing leaves
					// twitterKey null instead of falling back to the environment.
					if (consumer_key != null && consumer_secret != null && token != null && token_secret != null)
						twitterKey = Base64.getEncoder().encodeToString((consumer_key + "@@@" + consumer_secret + "@@@" + token + "@@@" + token_secret).getBytes());
				}
				// Extract from env
				else if (System.getenv("TWITTER_CONSUMER_KEY") != null && System.getenv("TWITTER_CONSUMER_SECRET") != null && System.getenv("TWITTER_TOKEN") != null
						&& System.getenv("TWITTER_TOKEN_SECRET") != null) {
					// Same "@@@" joining and Base64 encoding as the account branch, using the four
					// TWITTER_* environment variables, which must all be set.
					twitterKey = Base64.getEncoder()
							.encodeToString((System.getenv("TWITTER_CONSUMER_KEY") + "@@@" + System.getenv("TWITTER_CONSUMER_SECRET") + "@@@" + System.getenv("TWITTER_TOKEN") + "@@@"
									+ System.getenv("TWITTER_TOKEN_SECRET")).getBytes());
				}

				// Neither source gave a complete set of four values, so creation is refused before
				// the manager is contacted.
				if (twitterKey == null) {
					throw new Exception("twitterKey cannot be null. Add twitter informations in your r-io account or in environment variable");
				}

				// A fresh Context replaces any context the client sent, so twitterKey is its only
				// property.
				req.setContext(new GJaxbCreateEventProducerAgent.Context());
				req.getContext().getProperty().add(GenericModelHelper.createProperty("twitterKey", twitterKey));

			}

			// Delegates to the static helper, which also resolves the UI configuration file before
			// calling the manager.
			response = createEventProvider(epsClient, fileResource, user, req);

			// isSet is checked first, so a request that omits the start flag is treated as "do not
			// start".
			if (req.isSetStartEventProducerAgent() && req.isStartEventProducerAgent()) {
				// TODO: warning if the topic provided list is empty
				for (QName topicProvided : response.getAgentHandler().getTopicsProvided()) {
					// Subscribes on the internal URL that the manager returned for the new agent,
					// one subscription per provided topic. An empty topic list subscribes nothing.
					String subscriptionId = logConsumer.getImplementation(notifier.getClass()).subscribeOn(response.getAgentHandler().getInternalUrl(), topicProvided);
					subscriptionIds.put(topicProvided, subscriptionId);
				}

				// The success notice is sent only after every topic subscription has succeeded.
				if (req.getMode().equals(GJaxbModeType.SIMULATE)) {
					JSONObject method = new JSONObject();
					method.put("method_name", "startEventProducer");
					method.put("method_status", "SUCCESSFUL");
					sendEventOnRiosemit(user, response.getAgentHandler(), method);
				}
			}
		} catch (Exception e) {
			// Event simulation
			if (req.isSetStartEventProducerAgent() && req.isStartEventProducerAgent() && req.getMode().equals(GJaxbModeType.SIMULATE)) {
				JSONObject method = new JSONObject();
				method.put("method_name", "startEventProducer");
				method.put("method_status", "ERROR");
				GJaxbAgentHandler agent = new GJaxbAgentHandler();
				agent.setName(GenericModelHelper.findProperty("name", req.getDataSourceModel().getNode().getProperty()).getValue());
				agent.setStatus(null);
				sendEventOnRiosemit(user, agent, method);
			}

			// Every failure, including the missing-credential exception above, is passed to the
			// shared error handler with this resource as context.
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	/**
	 * Static so that other code holding its own client and FileResource can create an agent the
	 * same way. It fills in the UI configuration, calls the manager, and tags the response with
	 * the node's name under the user data key "input_request".
	 */
	public static GJaxbCreateEventProducerAgentResponse createEventProvider(EventProducerAgentManager epsClient, FileResource fileResource, DWUser user, GJaxbCreateEventProducerAgent req)
			throws Exception {
		// The "ui configuration" property is optional in effect: a null value skips the download
		// entirely.
		String uiConfigurationURL = GenericModelHelper.findProperty("ui configuration", req.getDataSourceModel().getNode().getProperty()).getValue();

		// The URL is made workspace-specific by inserting the collaboration's regex-friendly name
		// after every "resourcesFolder/" segment; for example "resourcesFolder/ui.xml" becomes
		// "resourcesFolder/<friendly name>/ui.xml".
		if (uiConfigurationURL != null) {
			// SPECIFIC depending Client //
			uiConfigurationURL = uiConfigurationURL.replace("resourcesFolder/", "resourcesFolder/" + RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName()) + "/");

			// The download happens with the caller's rights, and a missing file raises an
			// exception, so creation fails instead of going ahead without a UI configuration.
			GJaxbProducerAgentUIConfiguration uiConfiguration = getUIConfiguration(fileResource, user, uiConfigurationURL);
			req.setProducerAgentUIConfiguration(uiConfiguration);
		}

		GJaxbCreateEventProducerAgentResponse response = epsClient.createEventProducerAgent(req);
		response.setUserData("input_request", GenericModelHelper.getName(req.getDataSourceModel().getNode()));
		return response;
	}

	/**
	 * Starts an existing agent, subscribes the consumer to each provided topic, and in SIMULATE
	 * mode reports the outcome over the websocket channel.
	 */
	@POST
	@Path("/startEventProducer")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbStartEventProducerAgentResponse startEventProducer(@Auth DWUser user, GJaxbStartEventProducerAgent req) throws Exception {
		GJaxbStartEventProducerAgentResponse response = null;
		try {
			req.setCollaborationName(user.getCurrentCollaborationName());
			req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());

			response = epsClient.startEventProducerAgent(req);

			// TODO: warning if the topic provided list is empty
			for (QName topicProvided : response.getAgentHandler().getTopicsProvided()) {
				// Unlike create, the subscription uses the URL from the request, not the handler's
				// internal URL.
				String subscriptionId = logConsumer.getImplementation(notifier.getClass()).subscribeOn(req.getUrl(), topicProvided);
				subscriptionIds.put(topicProvided, subscriptionId);
			}

			// Event simulation
			if (req.getMode().equals(GJaxbModeType.SIMULATE)) {
				JSONObject method = new JSONObject();
				method.put("method_name", "startEventProducer");
				method.put("method_status", "SUCCESSFUL");
				sendEventOnRiosemit(user, response.getAgentHandler(), method);
			}
		} catch (Exception e) {

			// Event simulation
			if (req.getMode().equals(GJaxbModeType.SIMULATE)) {
				// The start failed, so the handler is fetched from the manager by URL to give the
				// error notice the agent's current state. It reuses the workspace fields stamped
				// on req above.
				GJaxbFindAgentHandlerByInternalUrl find = new GJaxbFindAgentHandlerByInternalUrl();
				find.setUrl(req.getUrl());
				find.setCollaborationName(req.getCollaborationName());
				find.setKnowledgeSpaceName(req.getKnowledgeSpaceName());
				GJaxbFindAgentHandlerByInternalUrlResponse findResp = epsClient.findAgentHandlerByInternalUrl(find);

				JSONObject method = new JSONObject();
				method.put("method_name", "startEventProducer");
				method.put("method_status", "ERROR");
				sendEventOnRiosemit(user, findResp.getAgentHandler(), method);
			}

			GindWebApplicationException.manageError(e, this);
		}
		LOG.debug("Start event producer at url: " + req.getUrl());
		return response;
	}

	/**
	 * Builds {"eventsFromRiose": {"agentHandler": …, "additionalInfos": …, "user": {"id",
	 * "name"}}} and pushes it through the websocket command on a channel named after the current
	 * workspace.
	 */
	private void sendEventOnRiosemit(DWUser user, GJaxbAgentHandler agentHandler, JSONObject additionalInfos) throws Exception, GetResultFault {
		GJaxbGetResult request = new GJaxbGetResult();
		// The channel id is built from the hash codes of the two names; for example, a
		// collaboration "a" and a space "b" give "riosemit/97/98". Hash codes can be negative,
		// which adds a minus sign.
		request.setWebsocketId("riosemit/" + user.getCurrentCollaborationName().hashCode() + "/" +  user.getCurrentKnowledgeSpaceName().hashCode());

		JSONObject json = new JSONObject();
		JSONObject eventsFromRiose = new JSONObject();
		JSONObject userJson = new JSONObject();
		userJson.put("id", user.getUser().getId());
		userJson.put("name", user.getName());
		if (agentHandler != null) {
			// The handler is marshalled to JSON and then unwrapped from its "agentHandler" root
			// key, so the notice holds the handler's fields directly. A null handler leaves the
			// key out.
			eventsFromRiose.put("agentHandler",
					new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(agentHandler)).getJSONObject("agentHandler"));
		}
		eventsFromRiose.put("additionalInfos", additionalInfos);
		eventsFromRiose.put("user", userJson);
		json.put("eventsFromRiose", eventsFromRiose);
		request.setJsonResult(json.toString());
		// getResult is used here to deliver the prepared JSON to whoever listens on that websocket
		// id.
		webSocketCommand.getResult(request);
	}

	@POST
	@Path("/stopEventProducer")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbStopEventProducerAgentResponse stopEventProducer(@Auth DWUser user, GJaxbStopEventProducerAgent req) throws Exception {
		GJaxbStopEventProducerAgentResponse response = null;
		try {
			req.setCollaborationName(user.getCurrentCollaborationName());
			req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());

			response = epsClient.stopEventProducerAgent(req);
			// The subscriptions of the agent's topics are unsubscribed against this request's url
			// and removed from the map, so a later start or launchDataSetOnTopic subscribes again.
			for (QName topicProvided : response.getAgentHandler().getTopicsProvided()) {
				String subscriptionId = subscriptionIds.remove(topicProvided);
				// Topics with no recorded id, for example ones never started through this
				// resource, are skipped without an unsubscribe call.
				if (subscriptionId != null) {
					logConsumer.getImplementation(notifier.getClass()).unsubscribeOn(req.getUrl(), subscriptionId);
				}
			}

			// Event simulation
			if (req.getMode().equals(GJaxbModeType.SIMULATE)) {
				JSONObject method = new JSONObject();
				method.put("method_name", "stopEventProducer");
				method.put("method_status", "SUCCESSFUL");
				sendEventOnRiosemit(user, response.getAgentHandler(), method);
			}
		} catch (Exception e) {
			// Event simulation
			if (req.getMode().equals(GJaxbModeType.SIMULATE)) {
				// Same recovery as in start: the handler is looked up by URL so the error notice
				// still carries the agent's data.
				GJaxbFindAgentHandlerByInternalUrl find = new GJaxbFindAgentHandlerByInternalUrl();
				find.setUrl(req.getUrl());
				find.setCollaborationName(req.getCollaborationName());
				find.setKnowledgeSpaceName(req.getKnowledgeSpaceName());
				GJaxbFindAgentHandlerByInternalUrlResponse findResp = epsClient.findAgentHandlerByInternalUrl(find);

				JSONObject method = new JSONObject();
				method.put("method_name", "stopEventProducer");
				method.put("method_status", "ERROR");
				sendEventOnRiosemit(user, findResp.getAgentHandler(), method);
			}

			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/deleteEventProducer")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbDeleteEventProducerAgentResponse deleteEventProducer(@Auth DWUser user, GJaxbDeleteEventProducerAgent req) throws Exception {
		GJaxbDeleteEventProducerAgentResponse response = null;
		try {
			req.setCollaborationName(user.getCurrentCollaborationName());
			req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());

			response = epsClient.deleteEventProducerAgent(req);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		LOG.debug("Start event producer at url: " + req.getUrl());
		return response;
	}

	@POST
	@Path("/launchDataSetOnTopic")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public synchronized GJaxbPlayDataSetOnTopicOfEventProducerAgentResponse launchDataSetOnTopic(@Auth DWUser user, GJaxbPlayDataSetOnTopicOfEventProducerAgent req) throws Exception {
		LOG.debug("play dataset on topic: " + req.getDatasetHandler().getName());
		GJaxbPlayDataSetOnTopicOfEventProducerAgentResponse response = null;
		try {
			// A topic already present in the map is not subscribed again, so replaying a dataset
			// doesn't create duplicate subscriptions.
			if (subscriptionIds.get(req.getDatasetHandler().getTopicToSubscribe()) == null) {
				// The subscription is made before the play request is sent to the manager, and
				// before the workspace fields are stamped.
				String subscriptionId = logConsumer.getImplementation(notifier.getClass()).subscribeOn(req.getUrl(), req.getDatasetHandler().getTopicToSubscribe());
				subscriptionIds.put(req.getDatasetHandler().getTopicToSubscribe(), subscriptionId);
			}

			req.setCollaborationName(user.getCurrentCollaborationName());
			req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			response = epsClient.playDataSetOnTopicOfEventProducerAgent(req);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/pauseDataSetOnTopic")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbPauseDataSetOnTopicOfEventProducerAgentResponse pauseDataSetOnTopic(@Auth DWUser user, GJaxbPauseDataSetOnTopicOfEventProducerAgent req) throws Exception {
		GJaxbPauseDataSetOnTopicOfEventProducerAgentResponse response = null;
		try {
			req.setCollaborationName(user.getCurrentCollaborationName());
			req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			response = epsClient.pauseDataSetOnTopicOfEventProducerAgent(req);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/stopDataSetOnTopic")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbStopDataSetOnTopicOfEventProducerAgentResponse stopDataSetOnTopic(@Auth DWUser user, GJaxbStopDataSetOnTopicOfEventProducerAgent req) throws Exception {
		GJaxbStopDataSetOnTopicOfEventProducerAgentResponse response = null;
		try {
			req.setCollaborationName(user.getCurrentCollaborationName());
			req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			response = epsClient.stopDataSetOnTopicOfEventProducerAgent(req);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/addBreakpoints")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbAddBreakpointsResponse addBreakpoints(@Auth DWUser user, GJaxbAddBreakpoints req) throws Exception {
		GJaxbAddBreakpointsResponse response = null;
		try {
			req.setCollaborationName(user.getCurrentCollaborationName());
			req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			response = epsClient.addBreakpoints(req);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/removeBreakpoints")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbRemoveBreakpointsResponse removeBreakpoints(@Auth DWUser user, GJaxbRemoveBreakpoints req) throws Exception {
		GJaxbRemoveBreakpointsResponse response = null;
		try {
			req.setCollaborationName(user.getCurrentCollaborationName());
			req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			response = epsClient.removeBreakpoints(req);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/sendEventToProvider")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbSendEventToProviderResponse sendEventToProvider(@Auth DWUser user, SendEventToProviderTO parameters) {
		GJaxbSendEventToProviderResponse res = null;
		try {
			GJaxbSendEventToProvider request = new GJaxbSendEventToProvider();
			request.setCollaborationName(user.getCurrentCollaborationName());
			request.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			request.setDataSourceId(parameters.getDataSourceId());
			// The payload is turned into bytes with the platform default charset before parsing.
			// Input that is not well-formed XML throws here, and the request is never sent.
			Document payload = DOMUtil.getInstance().parse(new ByteArrayInputStream(parameters.getPayload().getBytes()));
			request.setPayload(new GJaxbSendEventToProvider.Payload());
			// Only the document's root element is attached as the payload's content.
			request.getPayload().setAny(payload.getDocumentElement());
			request.setStatus(parameters.getStatus());
			// Labels are appended to the request's own list, which starts empty for a new request.
			request.getLabel().addAll(parameters.getLabel());
			res = epsClient.sendEventToProvider(request);
			return res;
		} catch (Exception e) {
			throw new RestWebApplicationException(e);
		}
	}

	@GET
	@Path("/findAgentHandlerByProtocol/{protocol}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbFindAgentHandlerByProtocolResponse findAgentHandlerByProtocol(@Auth DWUser user, @PathParam("protocol") String protocol) throws Exception {
		GJaxbFindAgentHandlerByProtocolResponse response = null;
		try {
			GJaxbFindAgentHandlerByProtocol request = new GJaxbFindAgentHandlerByProtocol();
			request.setCollaborationName(user.getCurrentCollaborationName());
			request.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			request.setProtocol(protocol);
			response = epsClient.findAgentHandlerByProtocol(request);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@GET
	@Path("/getInformations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbGetInformationsResponse getInformations(@Auth DWUser user) throws Exception {
		GJaxbGetInformationsResponse response = null;
		try {
			GJaxbGetInformations request = new GJaxbGetInformations();
			request.setCollaborationName(user.getCurrentCollaborationName());
			request.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			response = epsClient.getInformations(request);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/setLocked")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbSetLockedResponse setLocked(@Auth DWUser user, GJaxbSetLocked request) {
		GJaxbSetLockedResponse response = null;
		try {
			request.setCollaborationName(user.getCurrentCollaborationName());
			request.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			response = epsClient.setLocked(request);
			return response;
		} catch (Exception e) {
			throw new RestWebApplicationException(e);
		}
	}

	/**
	 * Downloads a dataset file with the user's rights and unmarshals it. A null or blank URL
	 * returns null without a download, while a null download result throws "EMPTY PATH to Dataset
	 * file".
	 */
	public static GJaxbDataset getDataset(FileResource fileResource, DWUser user, String datasetURL) throws Exception {
		GJaxbDataset dataset = null;
		if (datasetURL != null && !datasetURL.isBlank()) {

			String buffer = fileResource.download(user, datasetURL);
			if (buffer != null) {
				// The downloaded text is turned into bytes with the platform default charset and
				// parsed as DOM before JAXB unmarshalling.
				Document doc = DOMUtil.getInstance().parse(new ByteArrayInputStream(buffer.getBytes()));
				dataset = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbDataset.class);
			} else {
				throw new Exception("EMPTY PATH to Dataset file");
			}
		}
		return dataset;
	}

	/**
	 * Same contract as getDataset, but for the UI configuration type. Its error message includes
	 * the failing URL.
	 */
	public static GJaxbProducerAgentUIConfiguration getUIConfiguration(FileResource fileResource, DWUser user, String uiConfigurationURL) throws Exception {
		GJaxbProducerAgentUIConfiguration uiConfiguration = null;
		if (uiConfigurationURL != null && !uiConfigurationURL.isBlank()) {

			String buffer = fileResource.download(user, uiConfigurationURL);
			if (buffer != null) {
				Document doc = DOMUtil.getInstance().parse(new ByteArrayInputStream(buffer.getBytes()));
				uiConfiguration = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbProducerAgentUIConfiguration.class);
			} else
				throw new Exception("Cannot Open URL PATH: " + uiConfigurationURL);
		}
		return uiConfiguration;
	}

	@POST
	@Path("/addDatasetOnProducerAgent")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public GJaxbAddDatasetOnProducerAgentResponse addDatasetOnProducerAgent(@Auth DWUser user, @FormDataParam("file") InputStream is, @FormDataParam("file") FormDataContentDisposition fileDetail,
			@QueryParam("data") String data) throws Exception {
		GJaxbAddDatasetOnProducerAgentResponse res = null;
		LOG.debug("\n\n*************************** injectDataset *******************\n\n");
		try {
			// The whole stream is parsed before the JSON is read, so a malformed file fails first.
			Document doc = DOMUtil.getInstance().parse(is);

			GJaxbDataset dataset = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbDataset.class);
			JSONObject params = new JSONObject(data);
			LOG.debug("");

			GJaxbAddDatasetOnProducerAgent request = new GJaxbAddDatasetOnProducerAgent();
			request.setCollaborationName(user.getCurrentCollaborationName());
			request.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			request.setDataset(dataset);
			// org.json's getString throws if "sensorUrl" is absent or not a string; that exception
			// is caught below and passed to manageError.
			String sensorUrl = params.getString("sensorUrl");
			request.setUrl(sensorUrl);
			res = epsClient.addDatasetOnProducerAgent(request);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}

		return res;
	}

	@POST
	@Path("/removeDatasetOnProducerAgent")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbRemoveDatasetOnProducerAgentResponse removeDatasetOnProducerAgent(@Auth DWUser user, GJaxbRemoveDatasetOnProducerAgent req) throws Exception {
		GJaxbRemoveDatasetOnProducerAgentResponse response = null;
		try {
			req.setCollaborationName(user.getCurrentCollaborationName());
			req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			response = epsClient.removeDatasetOnProducerAgent(req);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/getXMLDataOfDataset")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbGetXMLDataOfDatasetResponse getDataOfDataset(@Auth DWUser user, GJaxbGetXMLDataOfDataset req) throws Exception {
		GJaxbGetXMLDataOfDatasetResponse response = null;
		try {
			req.setCollaborationName(user.getCurrentCollaborationName());
			req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			response = epsClient.getXMLDataOfDataset(req);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/updateDatasetConfiguration")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbUpdateDatasetConfigurationResponse updateDatasetConfiguration(@Auth DWUser user, GJaxbUpdateDatasetConfiguration req) throws Exception {
		GJaxbUpdateDatasetConfigurationResponse response = null;
		try {
			req.setCollaborationName(user.getCurrentCollaborationName());
			req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			response = epsClient.updateDatasetConfiguration(req);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/setStoreMediaOnEventProducer")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbSetStoreMediaOnEventProducerAgentResponse setStoreMediaOnEventProducer(@Auth DWUser user, GJaxbSetStoreMediaOnEventProducerAgent parameters) {
		GJaxbSetStoreMediaOnEventProducerAgentResponse res = null;
		try {
			parameters.setCollaborationName(user.getCurrentCollaborationName());
			parameters.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			res = epsClient.setStoreMediaOnEventProducerAgent(parameters);
			return res;
		} catch (Exception e) {
			throw new RestWebApplicationException(e);
		}
	}

	@POST
	@Path("/getEventProducerAgentByTopic")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbGetEventProducerAgentByTopicResponse getEventProducerAgentByTopic(@Auth DWUser user, GJaxbGetEventProducerAgentByTopic req) throws Exception {
		GJaxbGetEventProducerAgentByTopicResponse response = null;
		try {
			req.setCollaborationName(user.getCurrentCollaborationName());
			req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			response = epsClient.getEventProducerAgentByTopic(req);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}
}
