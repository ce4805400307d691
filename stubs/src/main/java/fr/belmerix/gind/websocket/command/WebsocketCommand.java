// Stand-in for the maker's websocket push service interface: only the operation r-ioga calls.
package fr.belmerix.gind.websocket.command;

import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResultResponse;

public interface WebsocketCommand {

	/** Pushes the JSON result to the clients subscribed to its websocket id. */
	GJaxbGetResultResponse getResult(GJaxbGetResult parameters) throws GetResultFault;
}
