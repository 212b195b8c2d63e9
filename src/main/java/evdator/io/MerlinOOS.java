/*
 * Writes an Evdator model with Java serialization after a header, written in the constructor, that
 * EvdatorOIS reads back in the same order: the current format number, the TECI version and a fixed
 * revision string.
 */
package evdator.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

import evdator.data.EvdatorData;

public class MerlinOOS extends ObjectOutputStream implements IPropertySet {
	/**
	 * Properties set on the stream live only in this in-memory set; nothing here writes them to
	 * the output.
	 */
	private final PropertySet d_props = new PropertySet();
	
	public MerlinOOS(OutputStream out) throws IOException {
		super(out);
		writeInt(EvdatorIO.Version.curr().num);
		writeInt(EvdatorIO.TECI_VERSION);
		writeObject("2025.1.0728");
	}
	
	public boolean writeModel(EvdatorData md) throws IOException {
		writeObject(md);
		return true;
	}

	@Override
	public <T> void set(Prop<T> prop, T val) {
		d_props.set(prop, val);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		d_props.remove(prop);
	}

	@Override
	public <T> T get(Prop<T> prop) {
		return (T) d_props.get(prop);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		return d_props.isDefined(prop);
	}
}
