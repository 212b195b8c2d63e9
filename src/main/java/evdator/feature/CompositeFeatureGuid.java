/*
 * Extends the feature lookup key with the class of the objects held inside a composite root, kept
 * alongside the root type.
 */
package evdator.feature;

import evdator.data.Composite;
import evdator.data.IMerlinObj;

public class CompositeFeatureGuid<RootT extends Composite<ObjT>,ObjT extends IMerlinObj>
    extends FeatureGuid<RootT> {
    public final Class<ObjT> objType;

    public CompositeFeatureGuid(final String id,final Class<RootT> rootType,final Class<ObjT> objType) {
        super(id,rootType);
        this.objType=objType;
    }
}
