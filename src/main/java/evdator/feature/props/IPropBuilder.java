/*
 * Gives a property builder shortcut methods that build the property with attrToProp and pass it
 * straight to one of the PropertyDefs store methods. Each shortcut calls attrToProp again, so with
 * the DisplayProps builder every call creates a new property object.
 */
package evdator.feature.props;

import thunderheadeng.util.TypedProp;

import evdator.data.IMerlinObj;

public interface IPropBuilder<T, PropT extends TypedProp<T>> {
    public default <ObjT extends IMerlinObj> PropertyDefs<ObjT>.AttributeBuilder<T, PropT> attrStoreAsPlainOldData(PropertyDefs<ObjT> props) {
        return props.storeAsPlainOldData(attrToProp());
    }

    public default <ObjT extends IMerlinObj> PropertyDefs<ObjT>.AttributeBuilder<T, PropT> attrStoreAsTopology(PropertyDefs<ObjT> props) {
        return props.storeAsTopology(attrToProp());
    }

    public default <ObjT extends IMerlinObj> PropertyDefs<ObjT>.AttributeBuilder<T, PropT> attrStoreAsWrapper(PropertyDefs<ObjT> props) {
        return props.storeAsWrapper(attrToProp());
    }

    public default <ObjT extends IMerlinObj> PropertyDefs<ObjT>.AttributeBuilder<T, PropT> attrStoreAsReadOnly(PropertyDefs<ObjT> props) {
        return props.storeAsReadOnly(attrToProp());
    }

    public PropT attrToProp();
}
