package evdator.actions;

import java.util.Set;

import lombok.SneakyThrows;

import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;

import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;

/**
 * Convert to a geometry room.
 */
public class ConvertToRoom
{
    /** Room to use (may be the source model if it is a room) / source model (or original room). */
    public static class ConvertedRoom
    {
        /** Original geometry, or a room if the geometry is already a room. */
        public final ISchematicRoom source;
        /** Destination room. May be the same as source. */
        public final SchematicRoom room;

        public ConvertedRoom(ISchematicRoom source, SchematicRoom room)
        {
            this.source = source;
            this.room = room;
        }
    }

    /**
     * Convert to a room.
     *
     * @param geom
     *            geometry to convert
     * @param cloneIfRoom
     *            flag indicating whether the geometry should be cloned if it is already a room
     * @param mergeRooms
     *            rooms to merge with the destination (currently unused)
     * @return room to use, or null
     */
    @SneakyThrows
    public static ConvertedRoom convertToRoom(ISchematicRoom geom, boolean cloneIfRoom, Set<? extends ISchematicRoom> mergeRooms)
    {
        // An existing room is reused as is, or cloned when the caller must not modify the
        // original. source and room are then the same object unless cloned.
        if (geom instanceof SchematicRoom)
        {
            SchematicRoom room = (cloneIfRoom) ? (SchematicRoom) geom.clone() : (SchematicRoom) geom;
            return new ConvertedRoom(geom, room);
        }
        Model model = getModel(geom);
        // Geometry with no faces cannot form a room, so callers must handle a null result.
        if (model == null || model.getFaces().isEmpty())
            return null;
        // Only the name, color, opacity and visibility are copied onto the new room.
        SchematicRoom room = new SchematicRoom(geom.getName(), model);
        room.setColor(geom.getColor());
        room.setOpacity(geom.getOpacity());
        room.setVisible(geom.isVisible());
        return new ConvertedRoom(geom, room);
    }

    private static Model getModel(ISchematicRoom geom)
    {
        // The model is cloned so that regrouping edges never changes the source geometry.
        Model model = geom.getModel().clone();
        // Boundary edges (used by only one face and not internal to it) that are not yet in group 1 are moved to group 1
        int[] bndIDs = new int[] { 1 };
        for (Face face : model.getFaces())
            for (FaceLoop loop : face.edgeLoops)
                for (EdgeUse eu : loop.edges)
                    if (!eu.edge.partOfGroup(1) && eu.edge.faces.size() == 1 && !face.getInternalEdges().contains(eu.edge))
                        eu.edge.groups = bndIDs;
        return model;
    }
}
