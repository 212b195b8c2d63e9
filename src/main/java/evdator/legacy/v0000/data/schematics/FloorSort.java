/*
 * Legacy serialized floor settings kept as a property map. On deserialization, readObject first
 * normalizes the minimum auto floor distance. Java serialization then calls readResolve, which
 * substitutes a FloorOptions holding the auto-select, auto-create and distance values, so callers
 * receive a FloorOptions rather than a FloorSort.
 */
package evdator.legacy.v0000.data.schematics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

import evdator.data.AMerlinObj;
import evdator.data.IMerlinObj;
import evdator.data.schematics.FloorOptions;
import evdator.feature.props.PropertyDefs;

public class FloorSort extends AMerlinObj implements Serializable {
	static final long serialVersionUID = 1L;
	
	private Map<Object,Object> d_props = new HashMap<>();
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		UnitDouble floorDist = get(FloorOptions.MIN_AUTO_FLOOR_DIST);
		// Negative distances are flipped, so -0.5 becomes 0.5. A distance of exactly zero is reset
		// to the property default, and positive values stay as read.
		if (floorDist.getValueNoUnit() < 0) {
			set(FloorOptions.MIN_AUTO_FLOOR_DIST, floorDist.abs());
		} else if (floorDist.getValueNoUnit() == 0.0){
			set(FloorOptions.MIN_AUTO_FLOOR_DIST, (UnitDouble) FloorOptions.MIN_AUTO_FLOOR_DIST.defVal);
		}
	}
	
	@Override
	protected PropertyDefs<? extends IMerlinObj> getPropertyDefs() {
		return null;
	}
	
	@Override
	public <T> void set(TypedProp<T> prop, T value) {
		Object oldVal = d_props.put(prop.key, value);
		if (!Objects.equals(oldVal, value)) {
			changedEvt();
		}
	}
	
	@Override
	public <T> T get(TypedProp<T> prop) {
		// Keys absent from the map yield the property's default, so properties that were never
		// stored still read as defaults.
		if (!d_props.containsKey(prop.key)) {
			return (T) prop.defVal;
		}
		return (T) d_props.get(prop.key);
	}
	
	private Object readResolve() throws ObjectStreamException {
		FloorOptions result = new FloorOptions();
		result.set(FloorOptions.AUTO_SELECT_FLOOR, get(FloorOptions.AUTO_SELECT_FLOOR));
		result.set(FloorOptions.AUTO_CREATE_FLOOR, get(FloorOptions.AUTO_CREATE_FLOOR));
		result.set(FloorOptions.MIN_AUTO_FLOOR_DIST, get(FloorOptions.MIN_AUTO_FLOOR_DIST));		
		return result;
	}
	
	@Override
	public void restoreFrom(Object o) {
		// NOP
	}
}
