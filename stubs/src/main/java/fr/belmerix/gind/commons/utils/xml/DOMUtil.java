// Stand-in for the maker's XML DOM helper: only the members r-ioga calls.
package fr.belmerix.gind.commons.utils.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DOMUtil {

	private static final DOMUtil INSTANCE = new DOMUtil();

	private final DocumentBuilderFactory factory;

	private DOMUtil() {
		factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
	}

	public static DOMUtil getInstance() {
		return INSTANCE;
	}

	private synchronized DocumentBuilder newBuilder() throws ParserConfigurationException {
		return factory.newDocumentBuilder();
	}

	/** Parses the stream into a namespace-aware document. */
	public Document parse(InputStream is) throws Exception {
		return newBuilder().parse(is);
	}

	public Document newDocument() {
		try {
			return newBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Descendants of the element with the namespace and local name of the QName, in document order. */
	public List<Element> findElementsByNs(Element element, QName name) {
		String ns = name.getNamespaceURI().isEmpty() ? null : name.getNamespaceURI();
		NodeList nl = element.getElementsByTagNameNS(ns, name.getLocalPart());
		List<Element> res = new ArrayList<>();
		for (int i = 0; i < nl.getLength(); i++) {
			res.add((Element) nl.item(i));
		}
		return res;
	}

	/** First descendant with that name, or null. */
	public Element findFirstElementByNs(Element element, QName name) {
		List<Element> res = findElementsByNs(element, name);
		return res.isEmpty() ? null : res.get(0);
	}
}
