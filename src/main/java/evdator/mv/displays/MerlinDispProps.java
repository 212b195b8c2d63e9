/*
 * Holds two separate sets of drawing settings, one for the 3D view and one for the 2D views. Each
 * set is read from the preferences when this object is built and written back by save(). The d_2d
 * flag decides which set every getter and setter uses, so set2d must be called before the settings
 * for a given kind of view are read or changed. The room colouring mode and the option set are
 * shared by both kinds of view. getFaceProps and getEdgeProps turn the current set into
 * per-primitive face and edge properties, scaling colour alpha by the given opacity.
 */
package evdator.mv.displays;

import java.awt.Color;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;

import evdator.MerlinPrefs;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.geom.IMerlinDispProps;

/**
 * The display settings of the model view (textures, outlines, wireframe, lighting, opacity, room
 * colouring), read from and kept in the preferences; one set for the 3D view and one for the 2D
 * views. Features keep their own display options here too.
 */
public class MerlinDispProps implements IMerlinDispProps, INativeDisplayProps {
  /**
   * Each constant carries the integer that is stored in the preferences, so the stored value does
   * not depend on the order of the constants.
   */
  public enum ColorRoomsBy {
    SET_COLOR(0), MATERIAL(1);

    public final int prefId;

    ColorRoomsBy(int prefId) {
      this.prefId = prefId;
    }

    public static ColorRoomsBy fromPrefId(int prefId) {
      for (ColorRoomsBy c : values())
        if (c.prefId == prefId) return c;
      // A stored number with no matching constant, such as 5, falls back to SET_COLOR instead of
      // failing.
      return SET_COLOR;
    }
  }

  /** The settings of one kind of view. */
  private static class Settings {
    /**
     * The keys are kept so that save writes each value back under the same preference it was read
     * from.
     */
    final TypedProp<Boolean> texturesKey, outlinesKey, wireframeKey, smoothKey;
    final TypedProp<Float> opacityKey;
    boolean textures, outlines, wireframe, smooth;
    float opacity;

    Settings(TypedProp<Boolean> texturesKey, TypedProp<Boolean> outlinesKey, TypedProp<Boolean> wireframeKey,
        TypedProp<Boolean> smoothKey, TypedProp<Float> opacityKey) {
      this.texturesKey = texturesKey;
      this.outlinesKey = outlinesKey;
      this.wireframeKey = wireframeKey;
      this.smoothKey = smoothKey;
      this.opacityKey = opacityKey;
      // Values are read once here, so later changes to the preferences are not seen by this
      // object.
      textures = MerlinPrefs.get(texturesKey);
      outlines = MerlinPrefs.get(outlinesKey);
      wireframe = MerlinPrefs.get(wireframeKey);
      smooth = MerlinPrefs.get(smoothKey);
      opacity = MerlinPrefs.get(opacityKey);
    }

    void save() {
      MerlinPrefs.set(texturesKey, textures);
      MerlinPrefs.set(outlinesKey, outlines);
      MerlinPrefs.set(wireframeKey, wireframe);
      MerlinPrefs.set(smoothKey, smooth);
      MerlinPrefs.set(opacityKey, opacity);
    }
  }

  private final Settings d_3d = new Settings(MerlinPrefs.ShowTexturesProp3d, MerlinPrefs.ShowOutlinesProp3d,
      MerlinPrefs.DrawWireframeProp3d, MerlinPrefs.UseSmoothLightingProp3d, MerlinPrefs.OpacityProp3d);
  private final Settings d_2dSettings = new Settings(MerlinPrefs.ShowTexturesProp2d, MerlinPrefs.ShowOutlinesProp2d,
      MerlinPrefs.DrawWireframeProp2d, MerlinPrefs.UseSmoothLightingProp2d, MerlinPrefs.OpacityProp2d);
  /**
   * A single colouring mode is used by both the 2D and 3D settings.
   */
  private ColorRoomsBy d_colorBy = ColorRoomsBy.fromPrefId(MerlinPrefs.get(MerlinPrefs.ColorRoomsByProp));
  private boolean d_2d = false;
  private final PropertySet d_options = new PropertySet();

  /** Chooses the settings of the 2D (orthographic) views or those of the 3D view. */
  public void set2d(boolean is2d) {
    d_2d = is2d;
  }

  public boolean is2d() {
    return d_2d;
  }

  /**
   * Every display getter and setter below goes through this method, so each one acts only on the
   * set chosen by d_2d.
   */
  private Settings cur() {
    return d_2d ? d_2dSettings : d_3d;
  }

  public boolean getShowTextures() { return cur().textures; }
  public void setShowTextures(boolean val) { cur().textures = val; }

  public boolean getShowOutlines() { return cur().outlines; }
  public void setShowOutlines(boolean val) { cur().outlines = val; }

  public boolean getWireframe() { return cur().wireframe; }
  public void setWireframe(boolean val) { cur().wireframe = val; }

  public boolean getSmoothLighting() { return cur().smooth; }
  public void setSmoothLighting(boolean val) { cur().smooth = val; }

  public float getOpacity() { return cur().opacity; }

  public ColorRoomsBy getColorRoomsBy() { return d_colorBy; }
  public void setColorRoomsBy(ColorRoomsBy val) { d_colorBy = val; }

  /** Keeps the settings in the preferences. */
  public void save() {
    // Both sets are written back, whichever one is currently selected.
    d_3d.save();
    d_2dSettings.save();
    MerlinPrefs.set(MerlinPrefs.ColorRoomsByProp, d_colorBy.prefId);
  }

  @Override
  public IPrimProps getFaceProps(ISchematicComp comp, SchematicType type, IMaterial mat, Color color, float opacity) {
    // Rooms coloured by material keep only the material; a set colour wins otherwise.
    Color c = getColorRoomsBy() == ColorRoomsBy.MATERIAL && mat != null ? null : color;
    // Alpha is scaled by both the caller's opacity and the view opacity: a colour with alpha 255,
    // opacity 0.5 and view opacity 0.8 gets round(0.4 × 255) = 102.
    if (c != null) c = withAlpha(c, opacity * getOpacity());
    // The material is kept when textures are on or when there is no colour. In MATERIAL mode with
    // a material, it is therefore always drawn, even with textures off.
    return new IPrimProps.Face(c, getShowTextures() || c == null ? mat : null, 0);
  }

  @Override
  public IPrimProps getEdgeProps(ISchematicComp comp, SchematicType type, IMaterial mat, float opacity) {
    // Hidden outlines are drawn fully transparent, so primitive counts stay the same.
    float alpha = getShowOutlines() || getWireframe() ? opacity : 0f;
    // With outlines and wireframe both off, alpha is 0, so the edge is transparent black.
    return new IPrimProps.Edge(withAlpha(Color.BLACK, alpha), 1.0, IPrimProps.DEF_STIPPLE, 0);
  }

  @Override
  public boolean isWireframe(Object obj) {
    // The object is ignored; every object gets the wireframe flag of the current set.
    return getWireframe();
  }

  @Override
  public <T> T get(IPropertySet.Prop<T> prop) {
    // Options are stored apart from the 2D and 3D sets, so set2d does not change what is returned
    // here.
    return d_options.get(prop);
  }

  @Override
  public <T> void set(IPropertySet.Prop<T> prop, T val) {
    d_options.set(prop, val);
  }

  private static Color withAlpha(Color c, float alpha) {
    // Alpha is clamped to 0..1 and then multiplies the colour's own alpha: 1.3 keeps alpha 200 at
    // 200, and 0.5 turns it into 100.
    int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * c.getAlpha());
    return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
  }
}
