/*
 * Places labels for flow paths in a separate scene drawn without depth testing, auto-clipping or
 * lighting. createDisplayManager pairs that scene with a label manager that calls calcLblInfo for
 * each flow path to find the label offset and anchor.
 */
package evdator.feature.flowpaths;

import java.util.Optional;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

import evdator.data.EvdatorData;
import evdator.feature.comps.ILabelItem;
import evdator.geom.Geometry;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.IMerlinDispMgr;
import evdator.mv.displays.LabelDispMgr;

/**
 * FlowPath label Item
 */
public class FlowPathLabel implements ILabelItem {
    public static final GlobalDisplayMgr.IScenePropsProvider PROPS = GlobalDisplayMgr.overrideProps(
        ISceneRenderOptions.DEPTHTEST_ENABLED, false, ISceneRenderOptions.AUTO_CLIP, false,
        ISceneRenderOptions.LIGHTMODEL, ISceneRenderOptions.LightModel.DISABLED);
    @Override
    public Pair<GlobalDisplayMgr.SceneInfo, IMerlinDispMgr<?>> createDisplayManager(ModelView mv, EvdatorData md) {
        GlobalDisplayMgr.SceneInfo info = new GlobalDisplayMgr.SceneInfo(PROPS);
        return new Pair<>(info, new LabelDispMgr<>(md, mv, FlowPath.class, info.scene, this::calcLblInfo));
    }

    private LabelDispMgr.Label3DInfo calcLblInfo(Object obj) {
        assert obj instanceof FlowPath;

        FlowPath fp = (FlowPath) obj;
        // Radius is half the SIZE diameter, in the geometry length unit.
        final double radius = ((UnitDouble) fp.get(FlowPath.SIZE)).get(Geometry.LENGTH_UNIT) / 2.0;

        FlowPathGeometry geom = fp.getCustomGeom();
        Point3d offset;
        Point3d anchor;
        // Ends more than 0.001 apart in each coordinate count as a two-point path, anchored at
        // (0.5, 0, 0). When the ends are closer than 3.1 radii the label is lifted by one radius;
        // for example, size 1 gives radius 0.5, so ends under 1.55 apart raise the label by 0.5.
        if (!geom.begin.p().epsilonEquals(geom.end.p(), 0.001)) {
            offset = new Point3d(0, 0, 0);
            anchor = new Point3d(0.5, 0, 0);
            if (geom.begin.p().distance(geom.end.p()) < radius * 3.1) {
                offset.z += radius;
            }
        } else {
            // Single-point path: the offset is 1.5 radii along the wall's interior normal plus one
            // radius upward, or 1.5 radii straight up when there is no wall normal, with a centred
            // anchor.
            Optional<Vector3d> fpn = fp.getWallInteriorNormal();
            if (fpn.isPresent()) {
                Vector3d n = fpn.get();
                // scale changes the returned vector in place before it is copied into the offset.
                n.scale(radius * 1.5);
                n.z += radius;
                offset = new Point3d(n);
            } else {
                offset = new Point3d(0, 0, radius * 1.5);
            }
            anchor = new Point3d(0.5, 0.5, 0.5);
        }
        return new LabelDispMgr.Label3DInfo(offset, anchor);
    }
}
