/*
 * Shows one props object as geometry and text through a single GeomDispMgr.Display, which exists
 * from construction on. The props are held in a WeakRef; while it is empty, the display falls back
 * to an empty ImportedGeom and an EmptyTextSrc. As an Observer, it rebuilds and repaints whenever
 * a notification reports a change listed in getInterestingChanges, and setProps rebuilds at once.
 */
package evdator.mv.displays;

import java.util.Observable;
import java.util.Observer;

import thunderheadeng.scene3d.text.EmptyTextSrc;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;

import evdator.data.ImportedGeom;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.util.MerlinProps;

public abstract class APropsDisplay<T extends MerlinProps> implements Observer, IPropsDisplay<T> {
  private final ModelView d_mv;
  private final MerlinProps.WeakRef<T> d_builder;
  private final GeomDispMgr.Display d_geomDisplay;

  public APropsDisplay(ModelView mv) {
    d_mv = mv;
    d_builder = new MerlinProps.WeakRef<>(this);
    d_geomDisplay = new GeomDispMgr.Display(mv.getDisplayProps(), constructGeom());
  }

  protected abstract IMerlinGeomSrc constructGeom(T builder);

  protected IDisplayableTextSrc constructText(T builder) {
    return new EmptyTextSrc();
  }
  
  protected abstract Object[] getInterestingChanges();

  private IMerlinGeomSrc constructGeom() {
    IMerlinGeomSrc source = null;
    if (!d_builder.isNull()) {
      source = constructGeom(d_builder.val());
    }
    return source == null ? new ImportedGeom("") : source;
  }

  private IDisplayableTextSrc constructText() {
    if (!d_builder.isNull()) return constructText(d_builder.val());
    else return new EmptyTextSrc();
  }
  
  @Override
  public void update(Observable o, Object arg) {
    Object[] changes = this.getInterestingChanges();
    // An empty list of interesting changes means every notification rebuilds. Nothing happens
    // while the props reference is empty.
    if (!d_builder.isNull() && (changes.length == 0 || d_builder.val().aPropChanged(changes))) {
      this.updateDisplay();
      d_mv.repaint();
    }
  }

  @Override
  public void setProps(T props) {
    // Unlike update, setting props rebuilds the display without asking the model view to repaint.
    d_builder.set(props);
    this.updateDisplay();
  }

  private void updateDisplay() {
    d_geomDisplay.setSource(constructGeom());
    d_geomDisplay.setTextSource(constructText());
  }

  @Override
  public IMerlinDisplay getDisplay() {
    return d_geomDisplay;
  }

  protected ModelView getModelView() {
    return d_mv;
  }

}
