/*
 * Serves as the root of the flow-path tree, holding FlowPath members and FlowPathNode groups, and
 * owns the generator that hands out flow path names. Serialization writes the default fields and
 * then each deep ISchematicObj member's topology in traversal order. Reading consumes them in the
 * same order, so both methods must visit members identically.
 */
package evdator.feature.flowpaths;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.schematics.ISchematicObj;

public class FlowPathRoot extends Composite<FlowPath> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Tracks the names already issued. It is replaced wholesale by restoreFrom and emptied by
	 * reset.
	 */
	private NameGenerator d_nameGen = new NameGenerator(Intl.intl("flowpath"));
	
	public FlowPathRoot() {
		super(Intl.intl("Flow Paths"));
	}
	
	/** Get a new name for a new flow path member */
	public String nextName() {
		String name = d_nameGen.generateName();
		// Registering the generated name makes the next call produce a different one.
		d_nameGen.registerName(name);
		return name;
	}
	
	/** Remove all flow paths and reset the name generator */
	public void reset() {
		clear();
		// After clearing the members, the generator is reset so name numbering starts over.
		d_nameGen.reset();
	}
	
	@Override
	public void restoreFrom(Object obj) {
		super.restoreFrom(obj);
		// For a non-root object only the base restore runs, and the current generator is kept.
		if(!(obj instanceof FlowPathRoot)) {
			return;
		}
		
		FlowPathRoot root = (FlowPathRoot) obj;
		
		// The generator instance is shared with obj by reference, not copied.
		d_nameGen = root.d_nameGen;
	}
	
	@Override
	public Composite<FlowPath> newGroup(String name) {
		return new FlowPathNode(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Flow Path Group");
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Topology is read only after the default fields, in the same member order writeObject
		// used.
		in.defaultReadObject();
		for(ISchematicObj obj : getDeepMembers(ISchematicObj.class))
			obj.readTopology(in);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		for(ISchematicObj obj : getDeepMembers(ISchematicObj.class))
			obj.writeTopology(out);
	}
	
	/**
	 * A nested group that creates further FlowPathNode groups, so every level of the tree has the
	 * same group type and serialization.
	 */
	static class FlowPathNode extends Composite<FlowPath> {
		public FlowPathNode(String name) {super(name);}

		@Override
		public String getNewGroupName() {
			return Intl.intl("Flow Path Group");
		}

		@Override
		public Composite<FlowPath> newGroup(String name) {
			return new FlowPathNode(name);
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			for(ISchematicObj obj : getDeepMembers(ISchematicObj.class))
				obj.readTopology(in);
		}
		
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			for(ISchematicObj obj : getDeepMembers(ISchematicObj.class))
				obj.writeTopology(out);
		}
	}
}
