// Stand-in for the maker's compact XML printer: only the member r-ioga calls.
package fr.belmerix.gind.commons.utils.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class XMLCompactPrinter {

	private XMLCompactPrinter() {
	}

	/** The node on one line, without XML declaration and without the whitespace between elements. */
	public static String print(Node node) {
		return write(withoutIndentation(node), false, true);
	}

	/** A deep copy of the node without the whitespace-only text nodes that sit between elements. */
	static Node withoutIndentation(Node node) {
		Node copy = node.cloneNode(true);
		strip(copy);
		return copy;
	}

	private static void strip(Node node) {
		boolean hasElementChild = false;
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			hasElementChild |= c.getNodeType() == Node.ELEMENT_NODE;
		}
		Node c = node.getFirstChild();
		while (c != null) {
			Node next = c.getNextSibling();
			if (c.getNodeType() == Node.TEXT_NODE && (hasElementChild || node.getNodeType() == Node.DOCUMENT_NODE) && c.getNodeValue().isBlank()) {
				node.removeChild(c);
			} else if (c.getNodeType() == Node.ELEMENT_NODE) {
				strip(c);
			}
			c = next;
		}
	}

	/** Serializes the node as it is, indented or not, with or without XML declaration. */
	static String write(Node node, boolean indent, boolean omitDeclaration) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			if (indent) {
				t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(sw));
			return sw.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}
}
