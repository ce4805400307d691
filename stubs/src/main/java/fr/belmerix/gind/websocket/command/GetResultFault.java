// Stand-in for the maker's websocket push fault.
package fr.belmerix.gind.websocket.command;

public class GetResultFault extends Exception {

	private static final long serialVersionUID = 1L;

	public GetResultFault(String message, Throwable cause) {
		super(message, cause);
	}
}
