package evdator.mv.displays;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;

/**
 * A drawable shown for one model object by a display manager.
 */
public interface IMerlinDisplay {
  /** The scene objects that make up this display; by default the display itself. */
  default IDisplayable[] getDisplayObjs() {
    // Throws ClassCastException unless the implementing class is an IDisplayable, so other classes
    // must override this.
    return new IDisplayable[] { (IDisplayable) this };
  }

  void update();

  void setVisible(boolean visible);

  void setSelected(boolean selected);
}
