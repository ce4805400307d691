// Stand-in for the maker's Excel export of generic models.
package fr.belmerix.gind.commons.utils.excel;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;

import java.io.ByteArrayOutputStream;

public class ExcelModelWriter {

	private GJaxbEffectiveMetaModel[] metaModels = null;

	public ExcelModelWriter(GJaxbEffectiveMetaModel[] metaModels) {
		this.metaModels = metaModels;
	}

	public ByteArrayOutputStream writeInByteArray(GJaxbGenericModel[] models) throws Exception {
		throw new UnsupportedOperationException("Excel export: issue 'Use cases, project export and import, Excel export and import'");
	}
}
