// Stand-in for the maker's sign-in service: checks the users listed in conf/config.properties
// ("users" = logins, "user.<login>" = password;role;collaboration) and answers their user node.
package fr.belmerix.gind.generic.application.users;

import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.rio.dw.resources.gov.SystemResource;

import io.dropwizard.auth.AuthenticationException;
import io.dropwizard.auth.Authenticator;
import io.dropwizard.auth.basic.BasicCredentials;

import java.util.Arrays;
import java.util.Optional;

public class ConfUserAuthenticator implements Authenticator<BasicCredentials, DWUser> {

	private Configuration conf = null;
	private SystemResource system = null;

	public ConfUserAuthenticator(Configuration conf, SystemResource system) {
		this.conf = conf;
		this.system = system;
	}

	@Override
	public Optional<DWUser> authenticate(BasicCredentials credentials) throws AuthenticationException {
		String login = credentials.getUsername();
		Object entry = conf.getProperties().get("user." + login);
		if (entry == null || !Arrays.asList(String.valueOf(conf.getProperties().get("users")).split(",")).contains(login)) {
			return Optional.empty();
		}
		String[] values = entry.toString().split(";");
		if (!values[0].equals(credentials.getPassword())) {
			return Optional.empty();
		}
		try {
			return Optional.of(new DWUser(system.findOrCreateUser(login, values[1], values[2]), false));
		} catch (Exception e) {
			throw new AuthenticationException(e.getMessage(), e);
		}
	}
}
