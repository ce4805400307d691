// Stand-in for the maker's WS-Notification consumer base class: its address, the Notify callback
// and the subscriptions it takes at notification producers.
package fr.belmerix.gind.event.consumer;

import fr.belmerix.gind.notifier.NotifierClient;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import javax.xml.namespace.QName;

public abstract class AbstractNotifierClient implements NotifierClient {

	private String address = null;

	public AbstractNotifierClient(String address) throws Exception {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public abstract void notify(GJaxbNotify notify);

	/** Subscribes this consumer to the topic at the producer of that address; answers the subscription id. */
	public String subscribeOn(String producerAddress, QName topic) throws Exception {
		throw new UnsupportedOperationException("notification producers: issue 'Event broker and event producer agents'");
	}

	public void unsubscribeOn(String producerAddress, String subscriptionId) throws Exception {
		throw new UnsupportedOperationException("notification producers: issue 'Event broker and event producer agents'");
	}
}
