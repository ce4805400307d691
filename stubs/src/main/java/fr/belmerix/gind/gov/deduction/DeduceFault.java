// Stand-in for the maker's deduction fault.
package fr.belmerix.gind.gov.deduction;

public class DeduceFault extends Exception {

	private static final long serialVersionUID = 1L;

	public DeduceFault(String message) {
		super(message);
	}
}
