// Stand-in for the maker's governance core service interface.
package fr.belmerix.gind.gov.core_gov;

public interface CoreGov {
}
