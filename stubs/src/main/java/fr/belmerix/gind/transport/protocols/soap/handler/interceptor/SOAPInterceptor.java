// Stand-in for the maker's SOAP interceptor type: r-ioga hands none to the sender.
package fr.belmerix.gind.transport.protocols.soap.handler.interceptor;

public interface SOAPInterceptor {
}
