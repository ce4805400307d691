// Stand-in for the maker's websocket push service: a client opens the /pubsub websocket and sends
// the websocket ids it subscribes to, one per text message; each result is logged and sent to the
// clients subscribed to its websocket id.
package fr.belmerix.gind.websocket.command;

import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResultResponse;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubSubWebsocketCommand implements WebsocketCommand {

	private static final Logger LOG = LoggerFactory.getLogger(PubSubWebsocketCommand.class);

	private final Map<String, Set<Session>> subscribers = new ConcurrentHashMap<>();

	@Override
	public GJaxbGetResultResponse getResult(GJaxbGetResult parameters) throws GetResultFault {
		LOG.info("websocket result on '{}': {}", parameters.getWebsocketId(), parameters.getJsonResult());
		for (Session session : subscribers.getOrDefault(parameters.getWebsocketId(), Set.of())) {
			try {
				session.getRemote().sendString(parameters.getJsonResult());
			} catch (Exception e) {
				throw new GetResultFault(e.getMessage(), e);
			}
		}
		return new GJaxbGetResultResponse();
	}

	public JettyWebSocketServlet servlet() {
		return new JettyWebSocketServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void configure(JettyWebSocketServletFactory factory) {
				factory.setCreator((req, resp) -> new WebSocketAdapter() {
					@Override
					public void onWebSocketText(String websocketId) {
						subscribers.computeIfAbsent(websocketId.trim(), k -> ConcurrentHashMap.newKeySet()).add(getSession());
					}

					@Override
					public void onWebSocketClose(int statusCode, String reason) {
						subscribers.values().forEach(s -> s.remove(getSession()));
					}
				});
			}
		};
	}
}
