package evdator.manip;

import thunderheadeng.scene3d.tools.transform.TranslateTool;
import thunderheadeng.units.UnitPoint3D;

import evdator.Intl;
import evdator.geom.Geometry;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;

/**
 * Supplies translation input to the transform manipulator: the move vector is converted to the
 * geometry length unit, and TranslateTool turns it into per-copy transforms that are passed to
 * modify. reset clears the vector, and the action is labeled Move.
 */
public class TranslateManip extends ATransformManip
{
	private UnitPoint3D d_moveVec = null;
	
	public TranslateManip(ModelView mv, GlobalDisplayMgr dispMgr, GlobalDisplayMgr xformDispMgr)
	{
		super(mv, dispMgr, xformDispMgr);
	}
	
	public void setMoveVec(UnitPoint3D moveVec)
	{
		if (!lock())
			return;
		
		d_moveVec = moveVec;
		// A null vector only clears the stored value and leaves the current transform as it is.
		if (d_moveVec != null)
		{
			modify(TranslateTool.generateTransforms(d_moveVec.getVector3dValue(Geometry.LENGTH_UNIT)));
			firePropChanged(TRANSFORM_CHANGED);
		}
		
		release();
	}
	
	public UnitPoint3D getMoveVec() { return d_moveVec; }
	
	@Override
	protected void reset()
	{
		d_moveVec = null;
	}
	
	@Override
	protected String getActionName()
	{
		return Intl.intl("Move");
	}
}
