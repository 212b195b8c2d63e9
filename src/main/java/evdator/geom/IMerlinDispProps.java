package evdator.geom;

import java.awt.Color;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.IPropertySet;

import evdator.data.schematics.geom.ISchematicComp;

/**
 * Display props of a model view: how the schematic components are drawn, and further options kept
 * by key.
 */
public interface IMerlinDispProps extends IDisplayProps
{
    /** The kind of part of a component that is drawn. */
    public static enum SchematicType
    {
        /** The floor and walls of a room. */
        ROOM,
        /** Boundary lines. */
        BOUNDARY
    }

    /** Props of the faces of a part of comp, from its own material, color and opacity. */
    public IPrimProps getFaceProps(ISchematicComp comp, SchematicType type, IMaterial material, Color color, float opacity);

    /** Props of the edges of a part of comp. */
    public IPrimProps getEdgeProps(ISchematicComp comp, SchematicType type, IMaterial material, float opacity);

    /**
     * Reads a further option kept by key; the prop's type parameter gives the value's type.
     */
    public <T> T get(IPropertySet.Prop<T> prop);

    /**
     * Stores a further option under prop, with the type that the prop declares.
     */
    public <T> void set(IPropertySet.Prop<T> prop, T value);
}
