// Stand-in for the maker's signed-in user: a user node of the system model with its current
// collaboration and knowledge space.
package fr.belmerix.gind.generic.application.users;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.security.Principal;

public class DWUser implements Principal {

	private GJaxbNode user = null;
	private boolean fake = false;

	public DWUser(GJaxbNode user, boolean fake) {
		this.user = user;
		this.fake = fake;
	}

	public GJaxbNode getUser() {
		return user;
	}

	public boolean isFake() {
		return fake;
	}

	public String getUserId() {
		return user.getId();
	}

	@Override
	public String getName() {
		return GenericModelHelper.getName(user);
	}

	public boolean isAdmin() {
		return "admin".equals(value("role"));
	}

	public String getCurrentCollaborationName() {
		return value("currentCollaborationName");
	}

	public String getCurrentKnowledgeSpaceName() {
		return value("currentKnowledgeSpaceName");
	}

	private String value(String property) {
		return GenericModelHelper.findProperty(property, user.getProperty()).getValue();
	}
}
