// Stand-in for the maker's WS-Notification consumer base class: its address, the Notify callback
// and the subscriptions it takes at notification producers (the in-process producers by address).
package fr.belmerix.gind.event.consumer;

import fr.belmerix.gind.event.producer.NotificationProducer;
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
		return NotificationProducer.get(producerAddress).subscribe(address, topic);
	}

	public void unsubscribeOn(String producerAddress, String subscriptionId) throws Exception {
		NotificationProducer.get(producerAddress).unsubscribe(subscriptionId);
	}
}
