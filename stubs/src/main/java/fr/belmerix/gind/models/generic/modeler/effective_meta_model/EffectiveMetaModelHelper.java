// Stand-in for the maker's effective metamodel helper.
package fr.belmerix.gind.models.generic.modeler.effective_meta_model;

import fr.belmerix.gind.modeler.metamodel.GJaxbConcept;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConcept;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaModel;

public class EffectiveMetaModelHelper {

	/** The metamodel with each concept made an effective (modifiable) concept. */
	public static GJaxbEffectiveMetaModel generateEffectiveMetaModelFromMetaModel(GJaxbMetaModel metaModel) {
		GJaxbEffectiveMetaModel res = new GJaxbEffectiveMetaModel();
		res.setName(metaModel.getName());
		res.setTargetNamespace(metaModel.getTargetNamespace());
		for (GJaxbConcept c : metaModel.getConcept()) {
			GJaxbEffectiveConcept ec = new GJaxbEffectiveConcept();
			ec.setType(c.getType());
			ec.setName(c.getName());
			ec.getMetaProperty().addAll(c.getMetaProperty());
			ec.setReadonly(false);
			res.getEffectiveConcept().add(ec);
		}
		res.getRelation().addAll(metaModel.getRelation());
		return res;
	}
}
