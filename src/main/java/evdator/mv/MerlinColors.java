/*
 * Holds the current colours of five preference props in an insertion-ordered map seeded with the
 * props' defaults. setColor and load notify every listener; store writes the current colours back
 * to a property set. Listeners receive this object and read the colours they need with getColor.
 */
package evdator.mv;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * The colours of the model view, kept in the preferences; listeners hear of every change.
 */
public class MerlinColors {
  public static final TypedProp<Color> BACKGROUND_COLOR = TypedProps.newProp("Colors.background", Color.class, Color.DARK_GRAY);
  public static final TypedProp<Color> AXIS_COLOR = TypedProps.newProp("Colors.axis", Color.class, Color.GRAY);
  public static final TypedProp<Color> AXIS_BOX_COLOR = TypedProps.newProp("Colors.axisBox", Color.class, Color.LIGHT_GRAY);
  public static final TypedProp<Color> AXIS_TEXT_COLOR = TypedProps.newProp("Colors.axisText", Color.class, Color.WHITE);
  public static final TypedProp<Color> ORIGIN2D_COLOR = TypedProps.newProp("Colors.origin2d", Color.class, Color.RED);

  private static final List<TypedProp<Color>> ALL = List.of(BACKGROUND_COLOR, AXIS_COLOR, AXIS_BOX_COLOR,
      AXIS_TEXT_COLOR, ORIGIN2D_COLOR);

  private final Map<IPropertySet.Prop<Color>, Color> d_colors = new LinkedHashMap<>();
  private final List<Consumer<MerlinColors>> d_listeners = new ArrayList<>();

  public MerlinColors() {
    for (TypedProp<Color> prop : ALL)
      d_colors.put(prop, prop.defVal);
  }

  public Color getColor(IPropertySet.Prop<Color> key) {
    Color c = d_colors.get(key);
    // A key with no entry, or an entry mapped to null, falls back to the key's own default, so
    // callers never get null back.
    return c != null ? c : key.defVal;
  }

  public void setColor(IPropertySet.Prop<Color> key, Color c) {
    // A null colour, or one equal to the current colour, is ignored, so listeners hear only of
    // real changes.
    if (c == null || c.equals(getColor(key))) return;
    d_colors.put(key, c);
    fireChanged();
  }

  public void addColorChangedListener(Consumer<MerlinColors> listener) {
    d_listeners.add(listener);
  }

  public void load(TeciProps props) {
    for (TypedProp<Color> prop : ALL)
      d_colors.put(prop, props.get(prop));
    fireChanged();
  }

  public void store(TeciProps props) {
    for (TypedProp<Color> prop : ALL)
      props.set(prop, getColor(prop));
  }

  private void fireChanged() {
    // Iterates over a copy, so a listener may add another listener while it is being notified
    // without a ConcurrentModificationException.
    for (Consumer<MerlinColors> l : new ArrayList<>(d_listeners))
      l.accept(this);
  }
}
