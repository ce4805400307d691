// Stand-in for the maker's zip entry holder: a name and the stream of its content.
package fr.belmerix.gind.commons.utils.io;

import java.io.InputStream;

public class InputZip {

	private final String name;
	private final InputStream inputStream;

	public InputZip(String name, InputStream inputStream) {
		this.name = name;
		this.inputStream = inputStream;
	}

	public String getName() {
		return name;
	}

	public InputStream getInputStream() {
		return inputStream;
	}
}
