/*
 * Holds source/sink elements and their groups in a composite tree and keeps a name generator in
 * step with it. Every add registers the added object's name with the generator, and reset clears
 * both, so the generator knows each name in use. Groups created anywhere in the tree are
 * SourceSinkElementNode instances.
 */
package evdator.feature.sourcesink;

import java.util.Collection;

import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.util.MerlinUtil;

public class SourceSinkElementRoot extends Composite<SourceSinkElement> {

	static final long serialVersionUID = 1L;

	private NameGenerator d_nameGen = new NameGenerator(Intl.intl("SourceSinkElement"));

	public SourceSinkElementRoot() {
		super(Intl.intl("Source/Sink Elements"));
	}

	public void reset() {
		clear();
		d_nameGen.reset();
	}
	
	@Override
	public void restoreFrom(Object obj) {
		super.restoreFrom(obj);
		if (obj instanceof SourceSinkElementRoot) {
			SourceSinkElementRoot root = (SourceSinkElementRoot) obj;
			// Takes over the other root's generator object itself, so both roots share its
			// registered names afterwards.
			d_nameGen = root.d_nameGen;
		}
	}

	public String nextName() {
		String name = d_nameGen.generateName();
		// The returned name is registered, so the generator counts it as used even before an
		// element carries it.
		d_nameGen.registerName(name);
		return name;
	}

	public NameGenerator getNameGenerator() {
		return d_nameGen;
	}

	@Override
	public void add(IMerlinObj elem) {
		super.add(elem);
		d_nameGen.registerName(MerlinUtil.getName(elem));
	}
	
	public SourceSinkElement getDefault() {
		Collection<SourceSinkElement> elements = getDeepMembers(SourceSinkElement.class);
		// Returns the first element found through the whole tree, or null when there is none.
		if (!elements.isEmpty())
			return elements.iterator().next(); // return the first element
		return null;
	}

	@Override
	public Composite<SourceSinkElement> newGroup(String name) {
		return new SourceSinkElementNode(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Source/Sink Element Group");
	}
	
	/**
	 * <p>Composite type specialized for Source Sink Elements.</p>
	 * <p>Groups can only contain other Groups, or Source Sink Elements.</p>
	 */
	static class SourceSinkElementNode extends Composite<SourceSinkElement> {

		private static final long serialVersionUID = 1L;
	
		public SourceSinkElementNode(String name) {
			super(name);
		}
	
		@Override
		public Composite<SourceSinkElement> newGroup(String name) {
			return new SourceSinkElementNode(name);
		}
	
		@Override
		public String getNewGroupName() {
			return Intl.intl("Source/Sink Element Group");
		}
	}

}
