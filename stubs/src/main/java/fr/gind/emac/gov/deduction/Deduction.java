// Stand-in for the maker's deduction service interface: only the operation r-ioga calls.
package fr.gind.emac.gov.deduction;

import fr.belmerix.gind.gov.deduction.GJaxbDeduce;
import fr.belmerix.gind.gov.deduction.GJaxbDeduceResponse;

public interface Deduction {

	GJaxbDeduceResponse deduce(GJaxbDeduce parameters) throws Exception;
}
