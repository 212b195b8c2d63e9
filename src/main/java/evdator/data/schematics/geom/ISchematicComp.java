package evdator.data.schematics.geom;

import java.awt.Color;
import java.util.Collection;

import thunderheadeng.util.Pair;

import evdator.data.INamed;
import evdator.data.schematics.ISchematicObj;

/**
 * A named schematic object with color and opacity
 */
public interface ISchematicComp extends INamed, ISchematicObj {

	/** Model id for non-boundary geometry */
	public final static int MODELID_NON_BOUNDARY = 0;
	/** Model id for boundary geometry such as walls, ceilings and floors */
	public final static int MODELID_BOUNDARY = 1;
	/** Users or subclasses should start custom ids here */
	public final static int MODELID_CUSTOM_BEGIN = 100;

	public Color getColor();

	public void setColor(Color color);

	public float getOpacity();

	public void setOpacity(float value);

	/**
	 * Returns the components that conflict with this one, each paired with
	 * the kind of conflict.
	 */
	public Collection<Pair<ISchematicComp,ConflictType>> getConflicts();

	/**
	 * Kinds of conflict reported by getConflicts; the base component reports none.
	 */
	public static enum ConflictType {
		LEVEL_MISMATCH_Z
	}

	/**
	 * A disabled component stays in the model but is treated as hidden.
	 */
	public boolean isEnabled();

}
