// Stand-in for the maker's indented XML printer: only the member r-ioga calls.
package fr.belmerix.gind.commons.utils.xml;

import org.w3c.dom.Node;

public class XMLPrettyPrinter {

	private XMLPrettyPrinter() {
	}

	/** The node indented by two spaces; a document starts with its XML declaration. */
	public static String print(Node node) {
		String body = XMLCompactPrinter.write(XMLCompactPrinter.withoutIndentation(node), true, true).strip();
		return node.getNodeType() == Node.DOCUMENT_NODE ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body + "\n" : body;
	}
}
