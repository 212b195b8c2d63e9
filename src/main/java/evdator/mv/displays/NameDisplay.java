/*
 * Draws a geometry source's name as 3D text at the centre of the source's bounds, moved by an
 * offset from a placement function. Its colour comes from preferences: either the model view's
 * axis text colour or a custom colour, with the label alpha preference applied in both cases.
 * Selection overrides the colour with yellow until the label is deselected. update re-reads name,
 * colour and position, and the constructor calls it once.
 */
package evdator.mv.displays;

import java.awt.Color;
import java.util.function.Function;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.StringRenderer;

import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.INamed;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.MerlinColors;

public class NameDisplay extends StringRenderer implements IMerlinDisplay {
	public NameDisplay(IMerlinGeomSrc g, Function<IMerlinGeomSrc,LabelDispMgr.Label3DInfo> calcLblInfo) {
		d_geomSrc = g;
		d_lblInfoGetter = calcLblInfo;
		update();
	}
	
	@Override
	public void setSelected(boolean val) {
		// Deselecting recomputes the colour from preferences instead of restoring a stored one, so
		// preference changes made while selected still show.
		if (val) { this.setColor(Color.YELLOW); }
		else { updateColor(); }
	}
	
	@Override
	public void update() {
		// The source must implement INamed; with assertions disabled, a source that does not fails
		// at the cast below with a ClassCastException.
		assert d_geomSrc instanceof INamed;
		setString(((INamed)d_geomSrc).getName());
		updateColor();
		
		LabelDispMgr.Label3DInfo lblInfo = d_lblInfoGetter.apply(d_geomSrc);
		
		Point3d pt = d_geomSrc.getBounds().getCenter();
		// Example: a bounds centre of (1, 2, 3) and an offset of (0, 0, 0.5) place the label at
		// (1, 2, 3.5).
		pt.add(lblInfo.offset());
		this.setLocation(pt, null);
		this.setAnchor(lblInfo.anchor());
	}
	
	private void updateColor() {		
		EvdatorApp app = EvdatorApp.getApp();
		
		Color c;
		
		// Auto colour follows the model view's axis text colour; otherwise the custom colour
		// preference is used.
		if(MerlinPrefs.get(MerlinPrefs.LABEL_AUTO_COLOR).booleanValue()) {
			c = app.getModelView().getColors().getColor(MerlinColors.AXIS_TEXT_COLOR);
		} else {
			Color rgb = MerlinPrefs.get(MerlinPrefs.LABEL_CUSTOM_COLOR);
			c = new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), MerlinPrefs.get(MerlinPrefs.LABEL_ALPHA).intValue());
		}
		
		// apply the transparency in either case
		c = new Color(c.getRed(), c.getGreen(), c.getBlue(), MerlinPrefs.get(MerlinPrefs.LABEL_ALPHA).intValue());
		
		this.setColor(c);
	}
	
	@Override
	public IDisplayable[] getDisplayObjs() { return new IDisplayable[] { this }; }
	
	private final IMerlinGeomSrc d_geomSrc;
	private final Function<IMerlinGeomSrc,LabelDispMgr.Label3DInfo> d_lblInfoGetter;
}
