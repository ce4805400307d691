// Stand-in for the maker's Excel import of generic models.
package fr.belmerix.gind.commons.utils.excel;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;

import java.io.InputStream;
import java.util.Map;

public class ExcelModelReader {

	private GJaxbEffectiveMetaModel[] metaModels = null;

	public ExcelModelReader(GJaxbEffectiveMetaModel[] metaModels) {
		this.metaModels = metaModels;
	}

	public Map<String, GJaxbGenericModel> read(InputStream is) throws Exception {
		throw new UnsupportedOperationException("Excel import: issue 'Use cases, project export and import, Excel export and import'");
	}
}
