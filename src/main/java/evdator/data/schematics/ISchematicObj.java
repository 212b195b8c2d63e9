package evdator.data.schematics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.function.Predicate;

import thunderheadeng.util.theUtil;

import evdator.data.IMerlinObj;
import evdator.geom.IMerlinGeomSrc;

/**
 * Items on a schematic implement this peculiar duality of methods to perform
 * hierarchical and lateral connections.
 *
 */
public interface ISchematicObj extends IMerlinObj, IMerlinGeomSrc {

	/**
	 * Returns the objects this one is laterally connected to; the typed overloads below filter
	 * this collection rather than keep their own.
	 */
	public Collection<? extends ISchematicObj> getConnections();

	/** Calls theUtil.filter with this object's connections */
	default <T> Collection<? extends T> getConnections(Class<T> filter) {
		// Narrows the connections to those of the given class, so the result may be empty even
		// when getConnections is not.
		return theUtil.filter(getConnections(), filter);
	}

	/** Calls theUtil.filter with this object's connections */
	default <T> Collection<? extends T> getConnections(Class<T> filter,
			Predicate<T> pred) {
		return theUtil.filter(getConnections(), filter, pred);
	}
	
	/** 
	 * @return True if this object can accept another connection with an object
	 * of the given type.  This restriction is not meant to apply in a general
	 * hierarchical sense, but rather within peculiar lateral connections such
	 * as a flowpath connecting two zones.  (Subclasses should account for
	 * hierarchical considerations themselves)
	 */
	public boolean hasOpenSpots(Class<? extends ISchematicObj> otherType);

	/**
	 * The reverse of connectTo; the pair is the lateral link that hasOpenSpots limits, not a
	 * parent-child link.
	 */
	public void disconnectFrom(ISchematicObj other);

	/**
	 * Callers should check hasOpenSpots for the other object's type first, since this method
	 * returns nothing to report a refusal.
	 */
	public void connectTo(ISchematicObj other);

	/** Writes items this object considers to be topological; not hierarchy */
	public void writeTopology(ObjectOutputStream os) throws IOException;

	/** Reads items this object considers to be topological; not hierarchy */
	public void readTopology(ObjectInputStream is)
			throws IOException, ClassNotFoundException;

	/**
	 * Checks the topology of this object, returning true if it was modified.
	 * This should only correct for absurd situations such as flow paths
	 * on the ends of a duct will extract themselves if there is a gap.
	 * Don't correct nominal modeler mistakes here, this should only correct
	 * absurdities that arise from positional dependencies of user edits.
	 */
	public boolean updateTopo();

}
