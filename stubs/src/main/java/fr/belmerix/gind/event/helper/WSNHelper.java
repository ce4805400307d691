// Stand-in for the maker's WS-Notification helper: reads the first message and the additional
// information (the Notify's extra elements, by name) of a notification.
package fr.belmerix.gind.event.helper;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSNHelper {

	private static final WSNHelper INSTANCE = new WSNHelper();

	public static WSNHelper getInstance() {
		return INSTANCE;
	}

	/** The payload of the first notification message, as a document of its own. */
	public Document getFirstMessageInNotification(GJaxbNotify notify) throws Exception {
		Element payload = (Element) notify.getNotificationMessage().get(0).getMessage().getAny();
		Document doc = DOMUtil.getInstance().newDocument();
		doc.appendChild(doc.importNode(payload, true));
		return doc;
	}

	public Map<QName, Element> getAdditionalInformationInNotification(GJaxbNotify notify) {
		Map<QName, Element> res = new HashMap<>();
		for (Object o : notify.getAny()) {
			if (o instanceof Element) {
				Element e = (Element) o;
				res.put(new QName(e.getNamespaceURI(), e.getLocalName()), e);
			}
		}
		return res;
	}
}
