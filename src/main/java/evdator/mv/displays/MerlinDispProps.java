package evdator.mv.displays;

import java.awt.Color;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;

import evdator.MerlinPrefs;
import evdator.geom.IMerlinDispProps;

/**
 * The display settings of the model view (textures, outlines, wireframe, lighting, opacity, room
 * colouring), read from and kept in the preferences; one set for the 3D view and one for the 2D
 * views. Features keep their own display options here too.
 */
public class MerlinDispProps implements IMerlinDispProps, INativeDisplayProps {
  public enum ColorRoomsBy {
    SET_COLOR(0), MATERIAL(1);

    public final int prefId;

    ColorRoomsBy(int prefId) {
      this.prefId = prefId;
    }

    public static ColorRoomsBy fromPrefId(int prefId) {
      for (ColorRoomsBy c : values())
        if (c.prefId == prefId) return c;
      return SET_COLOR;
    }
  }

  private boolean d_2d = false;
  private final PropertySet d_options = new PropertySet();

  /** Chooses the settings of the 2D (orthographic) views or those of the 3D view. */
  public void set2d(boolean is2d) {
    d_2d = is2d;
  }

  public boolean is2d() {
    return d_2d;
  }

  private TypedProp<Boolean> textures() { return d_2d ? MerlinPrefs.ShowTexturesProp2d : MerlinPrefs.ShowTexturesProp3d; }
  private TypedProp<Boolean> outlines() { return d_2d ? MerlinPrefs.ShowOutlinesProp2d : MerlinPrefs.ShowOutlinesProp3d; }
  private TypedProp<Boolean> wireframe() { return d_2d ? MerlinPrefs.DrawWireframeProp2d : MerlinPrefs.DrawWireframeProp3d; }
  private TypedProp<Boolean> smooth() { return d_2d ? MerlinPrefs.UseSmoothLightingProp2d : MerlinPrefs.UseSmoothLightingProp3d; }
  private TypedProp<Float> opacity() { return d_2d ? MerlinPrefs.OpacityProp2d : MerlinPrefs.OpacityProp3d; }

  public boolean getShowTextures() { return MerlinPrefs.get(textures()); }
  public void setShowTextures(boolean val) { MerlinPrefs.set(textures(), val); }

  public boolean getShowOutlines() { return MerlinPrefs.get(outlines()); }
  public void setShowOutlines(boolean val) { MerlinPrefs.set(outlines(), val); }

  public boolean getWireframe() { return MerlinPrefs.get(wireframe()); }
  public void setWireframe(boolean val) { MerlinPrefs.set(wireframe(), val); }

  public boolean getSmoothLighting() { return MerlinPrefs.get(smooth()); }
  public void setSmoothLighting(boolean val) { MerlinPrefs.set(smooth(), val); }

  public float getOpacity() { return MerlinPrefs.get(opacity()); }
  public void setOpacity(float val) { MerlinPrefs.set(opacity(), val); }

  public ColorRoomsBy getColorRoomsBy() {
    return ColorRoomsBy.fromPrefId(MerlinPrefs.get(MerlinPrefs.ColorRoomsByProp));
  }

  public void setColorRoomsBy(ColorRoomsBy val) {
    MerlinPrefs.set(MerlinPrefs.ColorRoomsByProp, val.prefId);
  }

  @Override
  public IPrimProps getFaceProps(Object obj, SchematicType type, IMaterial mat, Color color, float opacity) {
    // Rooms coloured by material keep only the material; a set colour wins otherwise.
    Color c = getColorRoomsBy() == ColorRoomsBy.MATERIAL && mat != null ? null : color;
    if (c != null) c = withAlpha(c, opacity * getOpacity());
    return new IPrimProps.Face(c, getShowTextures() || c == null ? mat : null, 0);
  }

  @Override
  public IPrimProps getEdgeProps(Object obj, SchematicType type, IMaterial mat, float opacity) {
    // Hidden outlines are drawn fully transparent, so primitive counts stay the same.
    float alpha = getShowOutlines() || getWireframe() ? opacity : 0f;
    return new IPrimProps.Edge(withAlpha(Color.BLACK, alpha), 1.0, IPrimProps.DEF_STIPPLE, 0);
  }

  @Override
  public boolean isWireframe(Object obj) {
    return getWireframe();
  }

  @Override
  public <T> T get(IPropertySet.Prop<T> prop) {
    return d_options.get(prop);
  }

  @Override
  public <T> void set(IPropertySet.Prop<T> prop, T val) {
    d_options.set(prop, val);
  }

  private static Color withAlpha(Color c, float alpha) {
    int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * c.getAlpha());
    return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
  }
}
