package evdator.builders;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.util.IResponder;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.SubtractAction;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.GeomUtil;

/************************************************************************************************
 * Turns the face drawn by a builder into rooms: a new room (which takes its area from the rooms
 * it overlaps), or a cut out of the rooms it overlaps (a thick wall).
 */
public class RoomGeomBuilder implements PlanarGeomBuilder.IGeomBuilder
{
    public enum BooleanOp
    {
        ADD,
        SUBTRACT
    }

    /** Chord and face error used to turn curved outlines into straight edges. */
    private static final double EDGE_ERROR = 0.01;

    private final BooleanOp d_op;
    private final IResponder<String> d_errorStream;

    public RoomGeomBuilder( BooleanOp op, IResponder<String> errorStream )
    {
        d_op = op;
        d_errorStream = errorStream;
    }

    @Override
    public void build( EvdatorData md, PlanarGeomBuilder builder, IGeom g )
    {
        // Only a face yields a model; anything else is reported and the model and undo history
        // stay unchanged.
        Model model = toModel( g );
        if( model == null )
        {
            d_errorStream.respond( Intl.intl( "The shape does not enclose an area." ) );
            return;
        }

        EvdatorApp app = EvdatorApp.getApp();
        List<SchematicRoom> toClean = new ArrayList<>();
        // All changes happen under the write lock and in one undo step that is ended before the
        // lock is released.
        try( EvdatorData.WriteLock lock = md.lockWrite() )
        {
            if( d_op == BooleanOp.ADD )
            {
                Undo.begin( Intl.intl( "New Room" ) );
                SchematicRoom room = new SchematicRoom( md.roomNameGen.generateName(), model );
                // The room is in the model and selected before the subtraction runs; rooms
                // reported through toClean are cleaned up afterwards.
                NewCompUtil.addSchematicComps( md, true, List.of( room ) );
                SubtractAction.subtract( app, md, SubtractAction.OPT_EXCLUDE_SUBTRACT_COMPONENTS, toClean::add, List.of( room ) );
            }
            else
            {
                Undo.begin( Intl.intl( "Subtract Wall" ) );
                // The cutter is never put in the model.
                SchematicRoom cutter = new SchematicRoom( "", model );
                SubtractAction.subtract( app, md, SubtractAction.OPT_EXCLUDE_SUBTRACT_COMPONENTS, toClean::add, List.of( cutter ) );
                // The cutter may be reported among the changed rooms; it is taken out so cleanup
                // only handles rooms of the model.
                toClean.remove( cutter );
            }
            SchematicRoom.cleanup( md, toClean );
            Undo.end( md );
        }
    }

    /**
     * The face as a room model: the face in the non-boundary group, its outline edges in the
     * boundary group. Null if the geometry is not a face.
     */
    public static Model toModel( IGeom g )
    {
        if( !(g instanceof IFace face) )
            return null;
        Model model = new Model();
        // Curved outlines become straight edges within EDGE_ERROR; a failure or a result with no
        // face gives null.
        if( !GeomUtil.addFaceToModel( face, model, ISchematicComp.MODELID_NON_BOUNDARY, EDGE_ERROR, EDGE_ERROR )
                || model.getFaces().isEmpty() )
            return null;
        // One shared array is given to every boundary edge.
        int[] boundary = new int[] { ISchematicComp.MODELID_BOUNDARY };
        // An outline edge is one used by a single face and not internal to it; only such edges
        // move to the boundary group, the others keep their groups.
        for( Face f : model.getFaces() )
            for( FaceLoop loop : f.edgeLoops )
                for( EdgeUse eu : loop.edges )
                    if( eu.edge.faces.size() == 1 && !f.getInternalEdges().contains( eu.edge ) )
                        eu.edge.groups = boundary;
        return model;
    }
}
