package evdator.mv;

import javax.swing.Icon;

import evdator.EvdatorApp;
import evdator.actions.AMerlinBoolAction;
import evdator.data.EvdatorData;

/**
 * View menu toggle that shows or hides every object of a type in the model view.
 */
public class FilterAction extends AMerlinBoolAction {
  private static final long serialVersionUID = 1L;

  private final Class<?> d_type;

  public FilterAction(String label, Icon icon, boolean initValue, Class<?> type) {
    // The superclass takes the initial value before the icon, the other way round from this
    // constructor.
    super(label, initValue, icon);
    d_type = type;
  }

  @Override
  protected void work(EvdatorData data, boolean selected) {
    EvdatorApp app = EvdatorApp.getApp();
    // With no application there is no model view to change, and the toggle does nothing.
    if (app != null) app.getModelView().setVisible(d_type, selected);
  }
}
