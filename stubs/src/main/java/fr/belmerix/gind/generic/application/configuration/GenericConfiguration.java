// Stand-in for the maker's Dropwizard configuration class: the YAML of conf/ (server and logging).
package fr.belmerix.gind.generic.application.configuration;

public class GenericConfiguration extends io.dropwizard.core.Configuration {
}
