package evdator.data.schematics.geom;

import java.awt.Color;
import java.util.function.BiConsumer;

import evdator.data.schematics.ISchematicObj;

/**
 * A schematic object connected to rooms that colors parts of them, such as the walls a flow path
 * sits on.
 */
public interface ISchematicRoomColorSrc extends ISchematicObj
{
    /** Hands each component of the room that this object colors, with its color, to compColor. */
    public void getRoomColors(ISchematicRoom room, BiConsumer<ISchematicRoom.IComponent, Color> compColor);
}
