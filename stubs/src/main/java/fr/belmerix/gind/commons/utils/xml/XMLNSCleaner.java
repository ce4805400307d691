// Stand-in for the maker's namespace cleaner: only the member r-ioga calls.
package fr.belmerix.gind.commons.utils.xml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLNSCleaner {

	private XMLNSCleaner() {
	}

	/**
	 * Parses the XML and writes it back without the namespace declarations whose namespace no
	 * element, attribute or prefixed attribute value or text (such as xsi:type="p:T", a QName
	 * content) uses.
	 */
	public static String clean(String xml) throws Exception {
		Document doc = DOMUtil.getInstance().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Set<String> used = new HashSet<>();
		collectUsed(doc.getDocumentElement(), used);
		removeUnused(doc.getDocumentElement(), used);
		return XMLCompactPrinter.write(doc, false, true);
	}

	private static void collectUsed(Element e, Set<String> used) {
		used.add(e.getNamespaceURI() == null ? "" : e.getNamespaceURI());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())) {
				continue;
			}
			if (a.getNamespaceURI() != null) {
				used.add(a.getNamespaceURI());
			}
			collectPrefixed(e, a.getValue(), used);
		}
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				collectUsed((Element) c, used);
			} else if (c.getNodeType() == Node.TEXT_NODE) {
				collectPrefixed(e, c.getNodeValue(), used);
			}
		}
	}

	private static void collectPrefixed(Element e, String text, Set<String> used) {
		String value = text.trim();
		int colon = value.indexOf(':');
		if (colon > 0 && value.indexOf(':', colon + 1) < 0 && !value.contains(" ")) {
			String ns = e.lookupNamespaceURI(value.substring(0, colon));
			if (ns != null) {
				used.add(ns);
			}
		}
	}

	private static void removeUnused(Element e, Set<String> used) {
		NamedNodeMap attrs = e.getAttributes();
		List<Attr> unused = new ArrayList<>();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && !used.contains(a.getValue())) {
				unused.add(a);
			}
		}
		for (Attr a : unused) {
			e.removeAttributeNode(a);
		}
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				removeUnused((Element) c, used);
			}
		}
	}
}
