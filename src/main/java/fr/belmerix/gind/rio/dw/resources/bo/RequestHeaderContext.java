/*
 * Two request flags, both false by default; the second is read through withoutThread() rather than
 * an is-prefixed getter.
 */
package fr.belmerix.gind.rio.dw.resources.bo;

public class RequestHeaderContext {
	/**
	 * Package-private, so classes in this package can read or set it without the accessors.
	 */
	boolean onlyCurrentUser = false;
	boolean withoutThread = false;

	public boolean isOnlyCurrentUser() {
		return onlyCurrentUser;
	}

	public void setOnlyCurrentUser(boolean onlyCurrentUser) {
		this.onlyCurrentUser = onlyCurrentUser;
	}

	public boolean withoutThread() {
		return withoutThread;
	}

	public void setWithoutThread(boolean withoutThread) {
		this.withoutThread = withoutThread;
	}

}
