// Stand-in for the maker's time-series store interface: only the operations r-ioga calls.
package fr.belmerix.gind.timeseries;

public interface Timeseries {

	void write(GJaxbWrite parameters) throws Exception;

	void update(GJaxbUpdate parameters) throws Exception;

	GJaxbQueryResponse query(GJaxbQuery parameters) throws Exception;

	void delete(GJaxbDelete parameters) throws Exception;

	void deleteAll(GJaxbDeleteAll parameters) throws Exception;
}
