package evdator.mv.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Semaphore;
import java.util.function.BiConsumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextArea;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.SemaphoreLock;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.MerlinOpImpl;
import evdator.actions.RenameAction;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.actions.Visibility;
import evdator.data.CompositePropertyUtil;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.value.IFunction1d;
import evdator.data.value.IVariant;
import evdator.data.value.Schedule;
import evdator.gui.MaterialBtn;
import evdator.gui.MerlinComboBox;
import evdator.gui.guiUtil;
import evdator.gui.value.IVariantEditor;
import evdator.gui.value.ScheduleField;
import evdator.unitsystem.UnitSystem;

/**
 * Container for binding Swing controls to 
 * {@link thunderheadeng.util.TypedProp}s.
 */
public class PropConnections
{

  /**
   * Common logic for property editors which initiate a command to commit a change to 
   * data/object properties.
   * 
   * @param invokingClass        Class requesting the commit, used to name the operation
   * @param methodName           Method requesting the commit, used to name the operation
   * @param isModified           If false, no action; execution is terminated 
   * @param optLock
   * @param commitData           The task to perform to commit the new data
   */
  public static void runCommitOp(Class invokingClass, String methodName, boolean isModified, Semaphore optLock, BiConsumer<EvdatorApp, EvdatorData> commitData)
  {
    // Unchanged controls never start an operation, so focus changes and repeated ENTER presses
    // produce no undo entries.
    if(!isModified)
      return;

    // whileHeld receives optLock, so the commit operation is created and submitted while the
    // editor's lock is in effect. Refreshes guarded by the same lock are skipped during that time.
    SemaphoreLock.whileHeld(optLock, ()->{
      MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
          // The data write lock is held for the whole commit, and try-with-resources releases it
          // even if commitData throws.
          try(EvdatorData.WriteLock lock = md.lockWrite())
          {
            commitData.accept(app, md);
          }
        });
      // The operation is named after the invoking class and method, for example
      // "...NumberPropConn.onControlChanged".
      UIHook.run(
          EvdatorApp.getApp().getActiveFrame(),  // TODO: find a way to get property editor window
          String.format("%s.%s", invokingClass.getName(), methodName), 
          op,
          20);
    });
  }

  public static interface IPropConnection extends IEventObserver
  {
    /**
     * Start managing properties of the listed objects.
     * Connections are only valid to a single set of objects per instance.
     */
    void bind(Collection<IMerlinObj> objs);

    /**
     * Release bound data.
     * <p>
     * @see #bind  
     */
    void release();

    /**
     * Set properties from UI state, if defined.
     */
    void commit();
  }
  
  public static abstract class APropEditorListener implements ItemListener, FocusListener, KeyListener, ActionListener, IEventObserver
  {
    /**
     * Invoked when a guiControl is modified by the user.  Overload to commit control change.
     * Subclasses may publish their own onControlChange handlers
     */
    public abstract void onControlChanged();
    
    /*
     *  Listeners 
     */
    @Override
    public void itemStateChanged(ItemEvent e)      {onControlChanged();}
    @Override
    public void focusGained(FocusEvent e)          {}
    /**
     * Temporary focus loss, such as when a popup or menu takes focus, does not commit. Only a
     * permanent focus change does.
     */
    @Override
    public void focusLost(FocusEvent e)            {  if(!e.isTemporary())  onControlChanged();  }
    @Override
    public void keyPressed(KeyEvent e)             {}
    @Override
    public void keyReleased(KeyEvent e)            {}
    @Override
    public void keyTyped(KeyEvent e) {}
    @Override
    public void actionPerformed(ActionEvent evt)   {onControlChanged();}
  }
  
  public static abstract class APropConnection<T extends JComponent> extends APropEditorListener implements IPropConnection
  {
    /** UI component for displaying and editing the property */
    protected T d_control;
    /** EvdatorData object(s) whose property(s) are bound to the UI component.
     *  <em>(Connections are only valid for one set of objects at a time!)</em> 
     *  @see #bind 
     */
    protected Collection<IMerlinObj> d_data;
    
    /**
     * Generic handler for the ENTER key.
     */
    private final Action d_listenerAction;
    protected Semaphore d_lock;
    /**
     * Live editing mode flag.
     * In <em>live editing mode</em>, property updates are performed immediately in response to a control state change.
     * Otherwise, model data is updated when the {@link #commit}() operation is invoked.
     */
    protected boolean d_live;

    protected APropConnection(T control)
    {
      // The ENTER binding below goes through the component's default input map, so ENTER commits
      // only while this control itself has focus.
      d_control = control;
      d_live = true;
      
      d_lock = new Semaphore(1);
      d_listenerAction = new AbstractAction()
                           {
                            private static final long serialVersionUID = 3563125676559170424L;
                            @Override public void actionPerformed(ActionEvent evt)
                            {
                              onControlChanged();
                            }
                           };
      
      // ENTER with no modifiers routes to d_listenerAction, which calls onControlChanged the same
      // way focus loss or an action event does.
      KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0);
      d_control.getInputMap().put(enter, "enter");
      d_control.getActionMap().put("enter", d_listenerAction);
    }

    public T getControl() {
      return d_control;
    }

    /**
     * Set a Semaphore to be locked while control/component editing events are processed.  
     */
    public void setUpdateLock(Semaphore lock) {
      d_lock = lock;
    }

    public Semaphore getUpdateLock() {
      return d_lock;
    }
    protected boolean isLocked() {
      // With the default one-permit semaphore, zero available permits means some editing or
      // refresh step holds the lock right now. A shared lock set through setUpdateLock may have a
      // different permit count.
      return d_lock.availablePermits() == 0;
    }
    
    public Collection<IMerlinObj> getObjs() {
      return d_data;
    }
    
    protected boolean isDataEmpty() {
      return d_data == null || d_data.isEmpty();
    }

    /**
     * Idiom to detect modifications to control state.
     * <em>Subclasses may override this to report modified state via a standard interface</em>
     */
    protected boolean isModified(T comp) {
      // This tests d_control, not the comp argument. A control that does not implement Modifiable
      // always counts as modified, so every event on it commits.
      return !(d_control instanceof Modifiable) || ((Modifiable)d_control).isModified();
    }
    
    protected void setModified(T comp, boolean modified) {
      if(comp instanceof Modifiable)
      {
        ((Modifiable)comp).setModified(modified);
      }
    }
    
    @Override
    public void update(Events events) {

      // Model events that arrive after release, or before bind has run, are ignored. Otherwise
      // initFromProp would read from an empty object set.
      if(isDataEmpty())
        return;  // Nothing to do: we're unbound.  e.g. in the process of rebinding.

      initFromProp();
    }

    @Override
    public void keyPressed(KeyEvent evt)
    {
      /* Pass control to d_listenerAction */
    }
    
    /**
     * Set whether changes to the UI are immediately written to the model.
     * <p>
     * Otherwise, changes to the control are not applied to data until {@link #commit} is called. 
     */
    public void setLive(boolean live) {
      d_live = live;
    }
    public boolean isLive() {
      return d_live;
    }
    
    /**
     * Handler for edits to the control.
     */
    @Override
    public void onControlChanged()
    {
      if(d_live)
      {
        runCommitOp("onControlChanged");
      }
    }

    protected void runCommitOp(String methodName)
    {
      // isModified() is checked here, when the event arrives, not when the queued operation runs
      // later.
      PropConnections.runCommitOp(this.getClass(), methodName, isModified(), d_lock, (app, md) -> {
          forceCommit();
      });
    }
    
    /**
     * Commit changes without regard to live-editing flag.
     */
    public final void commit()
    {
      // commit() ignores d_live. It writes only when objects are bound and the control reports a
      // change, and only if the lock is free. If the lock is held, the write is skipped silently.
      if(!isModified())
        return;

      runWhileLocked(()->{  
          forceCommit();
      });
    }

    protected boolean isModified()
    {
      // An unbound connection never reports modified, so commit and onControlChanged do nothing
      // between release and the next bind.
      return !isDataEmpty() && isModified(d_control);
    }
    /**
     * Write the model value as specified by the UI configuration.
     */
    protected abstract void forceCommit();
    
    @Override
    public void release()
    {
      // release uses an empty list rather than null; isDataEmpty treats both the same way.
      d_data = Collections.EMPTY_LIST;
    }
    @Override
    public void bind(Collection<IMerlinObj> objs)
    {
      d_data = objs;
      
      // The refresh is deferred to the event thread. The check is repeated there because release
      // or a rebind may have replaced d_data in the meantime.
      Runnable r = ()->{
        if(isDataEmpty())
          return;  // Nothing to do: we're unbound.  e.g. in the process of rebinding.

        initFromProp();
      };
      SwingUtilities.invokeLater(r);
    }

    /**
     * Attempt to lock this property editor for execution
     * <h3>Locking</h3>
     * <pre>
     * try(SemaphoreLock lock = tryLock())
     * {
     *   if(lock.isValid())
     *   {
     *     ...
     *     
     *   }
     * }
     * </pre>
     */
    protected SemaphoreLock tryLock()
    {
      // The SemaphoreLock is used in try-with-resources, so a permit that was acquired is returned
      // when the block exits, even on an exception.
      return new SemaphoreLock(d_lock);
    }

    protected void runWhileLocked(final Runnable whileLocked)
    {
      // If the lock is already held, for example while a commit or another refresh is running, the
      // runnable is skipped rather than waiting. This keeps a refresh from re-entering during a
      // write.
      try(SemaphoreLock lock = tryLock())
      {
        if(lock.isValid())
          whileLocked.run();
      }
    }
    
    /**
     * Update the control state from model data
     */
    protected abstract void initFromProp();
    
  }
  
  public static abstract class ASinglePropConnection<T extends JComponent, PropT> extends APropConnection<T>
  {
    private final PropT d_prop;

    public ASinglePropConnection(PropT prop, T control)
    {
      super(control);

      d_prop = prop;
    }
    
    @Override
    protected void forceCommit()
    {
      EvdatorData md = EvdatorApp.getApp().getData();
      // Update notifications are paused around the write so observers, including this connection's
      // own update(), do not refresh the control halfway through. Both pause and resume run only
      // if setProp returns normally.
      md.pauseUpdates();
      setProp(d_prop, d_data, d_control);
      md.resumeUpdates();

      // The flag is cleared only after the write, so a later focus loss will not commit the same
      // value again.
      setModified(d_control, false);
    }
    @Override
    protected void initFromProp()
    {
      runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
    }
    
    public abstract void setProp(PropT prop, Collection<? extends IMerlinObj> objs, T comp);
    public abstract void initFromProp(PropT prop, Collection<? extends IMerlinObj> objs, T comp);
  }
 
  public static abstract class AMultiPropConnection<T extends JComponent, PropT> extends APropConnection<T>
  {
    private final Collection<? extends PropT> d_props;
    
    public AMultiPropConnection(Collection<? extends PropT> props, T control)
    {
      super(control);
      
      d_props = props;
    }
    
    @Override
    protected void forceCommit()
    {
      EvdatorData md = EvdatorApp.getApp().getData();
      // Same pause, write, resume and clear-flag sequence as the single-property connection,
      // applied to every property in d_props.
      md.pauseUpdates();
      setProps(d_props, d_data, d_control);
      md.resumeUpdates();
      
      setModified(d_control, false);
    }
    @Override
    protected void initFromProp()
    {
      runWhileLocked(() -> initFromProp(d_props, d_data, d_control));
    }
    
    public abstract void setProps(Collection<? extends PropT> props, Collection<? extends IMerlinObj> objs, T comp);
    protected abstract void initFromProp(Collection<? extends PropT> props, Collection<? extends IMerlinObj> objs, T comp);
  }
  
  public static class StringPropConnection extends ASinglePropConnection<guiTextArea, TypedProp<String>>
  {
    public StringPropConnection(TypedProp<String> prop, guiTextArea control)
    {
      super(prop, control);
      
      control.addFocusListener(this);
      control.addKeyListener(this);
    }

    @Override
    public void initFromProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, guiTextArea comp)
    {
      PropValue<String> val = CompositePropertyUtil.getValue(prop, objs);
      if(val.isUniform()) {
        String s = val.get();
        comp.setValue(s);
        // The caret is moved to the start so long text is shown from its first line rather than
        // scrolled to the end.
        comp.setCaretPosition(0);     // For long text
      } else {
        // When the objects hold different values, the field is blanked instead of showing one of
        // them.
        comp.setText("");
      }
      comp.setModified(false);
    }
    @Override
    public void setProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, guiTextArea comp)
    {
      // Empty text is never committed, so blanking the field or showing a mixed value leaves the
      // properties unchanged.
      if(!comp.getText().isEmpty() && comp.isModified() && comp.validateData(false, true))
      {
        EvdatorData md = EvdatorApp.getApp().getData(); assert(md!=null);
        setProp(prop, objs, comp.getValue());
        comp.setModified(false);
      }

      // All text is selected after every commit attempt, including a rejected one, so the next
      // keystroke replaces it.
      comp.selectAll();
    }
    public void setProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, String newText) {
      EvdatorData md = EvdatorApp.getApp().getData();
      Undo.begin(Intl.intl("Set Property"));

      // Restore initial property value.
      objs.forEach(o -> o.insertUndoEntry_propRestore(prop));

      CompositePropertyUtil.setValue(prop, newText, objs);
      Undo.end(md);
    }
  }

  public static class TextPropConnection extends ASinglePropConnection<guiTextField, TypedProp<String>>
  {
    public TextPropConnection(TypedProp<String> prop, guiTextField control)
    {
      super(prop, control);
      
      control.addFocusListener(this);
      control.addKeyListener(this);
    }

    @Override
    public void initFromProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, guiTextField comp)
    {
      PropValue<String> val = CompositePropertyUtil.getValue(prop, objs);
      if(val.isUniform()) {
        String s = val.get();
        comp.setValue(s);
        comp.setCaretPosition(0);
      } else {
        comp.setText("");
      }
      comp.setModified(false);
    }
    @Override
    public void setProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, guiTextField comp)
    {
      // Same rule as the text area: empty text, unmodified text or text that fails validation is
      // not written.
      if(!comp.getText().isEmpty() && comp.isModified() && comp.validateData(false, true))
      {
        EvdatorData md = EvdatorApp.getApp().getData(); assert(md!=null);
        setProp(prop, objs, comp.getValue());
        comp.setModified(false);
      }

      comp.selectAll();
    }
    public void setProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, String newText) {
      EvdatorData md = EvdatorApp.getApp().getData();
      Undo.begin(Intl.intl("Set Property"));

      // Restore initial property value.
      objs.forEach(o -> o.insertUndoEntry_propRestore(prop));

      CompositePropertyUtil.setValue(prop, newText, objs);
      Undo.end(md);
    }
  }

  /**
   * Connection for the name property; renaming goes through {@link RenameAction}.
   */
  public static class NamePropConnection extends TextPropConnection
  {
    public NamePropConnection(guiTextField control)
    {
      super(NamedMerlinObj.NAME, control);
      
    }

    @Override
    public void setProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, String newText) {
      EvdatorApp app = EvdatorApp.getApp();
      EvdatorData md = app!=null ? app.getData() : null;
      Window parent = app!=null ? app.getActiveFrame() : null;
      
      // Renaming goes through RenameAction, and only INamed objects are passed to it. A result of
      // false means validation failed or the user cancelled.
      boolean updateAll = RenameAction.rename(md, parent, theUtil.filter(objs, INamed.class), newText);
      if(!updateAll)
      {
        // Data validation failed or user cancelled change.  Revert control to defined name (or [Multiple] if not uniform)
        initFromProp(prop, objs, getControl());
      }
    }
  }

  /**
   * Connector for selecting unique entities.
   * <p>
   * {@link INamed} property is displayed as an {@link HTMLBtn}; clicking the button selects the named entity.
   * <p>
   * This is a one-way binding.
   */
  public static class SelectNamedPropConnection extends ASinglePropConnection<HTMLBtn, TypedProp<? extends INamed>>
  {
    private SelectNamedAction d_selectAction;

    public SelectNamedPropConnection(TypedProp<? extends INamed> prop, HTMLBtn control)
    {
      super(prop, control);
      
      control.addFocusListener(this);
      control.addKeyListener(this);
    }

    @Override
    public void setProp(TypedProp<? extends INamed> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp)
    {
    }
    @Override
    public void initFromProp(TypedProp<? extends INamed> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp)
    {
      PropValue<? extends INamed> val = CompositePropertyUtil.getValue(prop, objs);
      // The button is hidden unless every bound object refers to the same entity.
      comp.setText("");
      comp.setVisible(false);
      if(val.isUniform()) {
        INamed named = val.get();
        comp.setText(named.getName());
        comp.setVisible(true);
        // The previous select listener is replaced, so one click runs a single select action.
        if(d_selectAction != null)
          comp.removeActionListener(d_selectAction);
        d_selectAction = new SelectNamedAction(named);
        comp.addActionListener(d_selectAction);
      }
    }
    
    private static class SelectNamedAction extends AMerlinOp implements ActionListener
    {
      /**
       * The entity selected by this action.
       */
      private final INamed d_named;
      
      public SelectNamedAction(INamed named)
      {
        d_named = named;
      }
      
      @Override public void actionPerformed(ActionEvent e) {
        UIHook.run(UIHook.getComponent(e), "SelectNamedAction", this, 0);
      }
      
      @Override
      public void run(EvdatorApp app, EvdatorData md)
      {
        try(EvdatorData.WriteLock lock = md.lockWrite())
        {
          Undo.begin(Intl.intl("Select Object"));
          Undo.insertUndoEntry_restoreSelection(md);
          md.selection.set(d_named);
          Undo.end(md);
        }
      }
    }
  }
  
  public static class ComboPropConn<T> extends ASinglePropConnection<guiComboBox<T>, CompElementActions.IObjectProp<IMerlinObj,T>>
  {
    private final String d_actionName;

    public ComboPropConn(CompElementActions.IObjectProp<IMerlinObj,T> prop, guiComboBox<T> control)
    {
      this(Intl.intl("Set Property"), prop, control);
    }
    public ComboPropConn(String actionName, CompElementActions.IObjectProp<IMerlinObj,T> prop, guiComboBox<T> control)
    {
      super(prop, control);
      d_actionName = actionName;
      
      control.addItemListener(this);
      
      if(control instanceof MerlinComboBox) {
        MerlinComboBox mControl = (MerlinComboBox)control;
        // Share the combo box's update lock
        setUpdateLock(mControl.getUpdateLock());
      }
    }

    /**
     * When the user selects an item, commit it to the data unless updates are locked.
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
      // A selection change fires both DESELECTED and SELECTED events; only SELECTED commits, so a
      // single pick commits once.
      if(e.getStateChange() == ItemEvent.SELECTED)
      {
        // Selections made by code while the lock is held, such as a refresh, are not committed
        // back to the data.
        if(isLocked())
          return;

        // The commit is deferred so the combo box finishes its own selection processing first.
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
              onControlChanged();
            }
          });
      }
    }
    @Override
    public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,T> prop, Collection<? extends IMerlinObj> objs, guiComboBox<T> comp)
    {
      // Listeners are detached while the selection is set, so the refresh does not trigger
      // itemStateChanged and a commit. restore() must run for them to be reattached.
      IListenerStripper ls = guiUtil.stripListeners(comp);
      PropValue<T> val = prop.get(EvdatorApp.getApp().getData(), objs);
      // An empty value clears the selection; a mixed but non-empty value passes val.get() to
      // setSelectedItem.
      if(val.isEmpty()) {
        comp.setSelectedItem(null);
      } else {
        comp.setSelectedItem(val.get());
      }
      comp.setModified(false);
      ls.restore();
    }
    @Override
    public void setProp(CompElementActions.IObjectProp<IMerlinObj,T> prop, Collection<? extends IMerlinObj> objs, guiComboBox<T> comp)
    {
      // In a non-editable combo, index -1 means nothing is selected, so no write is made. An
      // editable combo may commit a typed item that is not in the list.
      if(!comp.isEditable()  &&  comp.getSelectedIndex() < 0)
        return;  // "nothing selected" by user means exactly that ("null" is not part of the selection model)
      PropConnections.setPropRecursive(d_actionName, prop, objs, comp.getSelectedItem());
      // The control is re-read after the write, so it shows what the model actually stored.
      initFromProp(prop, objs, comp);
    }
  };
  
  public static class NumberPropConn<NT> extends ASinglePropConnection<guiValueField<NT>, CompElementActions.IObjectProp<IMerlinObj,NT>>
  {
    private final Class<NT> d_type;
    
    public NumberPropConn(CompElementActions.IObjectProp<IMerlinObj,NT> prop, guiValueField<NT> control, Class<NT> type)
    {
      super(prop, control);
      d_type = type;
      
      // Empty input is allowed so a mixed value can be shown as a blank field. A blank field with
      // a null value is then skipped in setProp.
      control.setEmptyAllowed(true);
      control.addFocusListener(this);
      control.addKeyListener(this);
    }

    @Override
    public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,NT> prop, Collection<? extends IMerlinObj> objs, guiValueField<NT> comp)
    {
      PropValue<NT> val = prop.get(EvdatorApp.getApp().getData(), objs);
      initFromVal(val, comp);
    }

    /**
     * Update associated UI control from the specified value
     */
    public void initFromVal(PropValue<NT> val, guiValueField<NT> comp) {
      if(val.isUniform()) {
        comp.setValue(val.get());
      } else {
        // A null value in the field stands for "objects differ".
        comp.setValue(null);
      }
      comp.setModified(false);
    }
    
    @Override
    public void setProp(CompElementActions.IObjectProp<IMerlinObj,NT> prop, Collection<? extends IMerlinObj> objs, guiValueField<NT> comp)
    {
      if(comp.validateData(false, true)) {
        if(comp.getValue() != null) {
          apply(prop, objs, comp.getValue());
          initFromProp(prop, objs, comp);
        }
      } else {
        // When validation fails, the field's current value is written back into it.
        comp.setValue(comp.getValue());
      }
      comp.selectAll();
    }
    
    /**
     * Make the edits to the various objects.
     * Override to perform additional adjustments to the data.
     */
    protected void apply(CompElementActions.IObjectProp<IMerlinObj,NT> prop, Collection<? extends IMerlinObj> objs, NT val) {
      PropConnections.setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
    }
  }

  /**
   * {@link UnitDouble} wrapper for value-only Double definitions.
   * <p>
   * This wrapper is a convenience to allow seamless interop between Double properties and NumberPropConn<UnitDouble>!
   */
  public static class DToUDProp<ObjT> implements CompElementActions.IObjectProp<ObjT, UnitDouble> {

    private final Unit d_storageUnit;
    private final CompElementActions.IObjectProp<ObjT,Double> d_dProp;

    public DToUDProp(Unit storageUnit, CompElementActions.IObjectProp<ObjT,Double> dProp)
    {
      d_storageUnit = storageUnit;
      d_dProp = dProp;
    }
    
    @Override public PropValue<UnitDouble> get(EvdatorData md, Collection<? extends ObjT> objs) {
      // The stored double is taken to be in d_storageUnit. For example, 2.5 with a metre storage
      // unit becomes 2.5 m.
      return d_dProp.get(md, objs).map(v -> new UnitDouble(v, d_storageUnit));
    }

    @Override public void set(EvdatorData md, Collection<? extends ObjT> objs, UnitDouble newVal) {
      // The value is converted back into the storage unit before it is stored; for example, 250 cm
      // is stored as 2.5 when that unit is metres.
      d_dProp.set(md, objs, newVal.getValue(d_storageUnit));
    }

  };
  
  /**
   * Connection for {@link UnitDouble} fields.
   */
  public static class UDPropConnection extends NumberPropConn<UnitDouble>
  {
    public UDPropConnection(CompElementActions.IObjectProp<IMerlinObj,UnitDouble> prop, guiUnitDoubleField control)
    {
      super(prop, control,  UnitDouble.class);
    }
  }
  public static class DoublePropConn extends NumberPropConn<Double>
  {
    public DoublePropConn(CompElementActions.IObjectProp<IMerlinObj,Double> prop, guiDoubleField control)
    {
      super(prop, control,  Double.class);
    }
  }
  public static class IntPropConn extends NumberPropConn<Integer>
  {
    public IntPropConn(CompElementActions.IObjectProp<IMerlinObj,Integer> prop, guiIntField control)
    {
      super(prop, control,  Integer.class);
    }
  }

  public static class MaterialConn extends ASinglePropConnection<MaterialBtn, CompElementActions.IObjectProp<IMerlinObj,IMaterial[]>>  implements IObserver
  {
    public MaterialConn(MaterialBtn btn)
    {
      super(new CompElementActions.DefProp<>(EvdatorData.MATERIAL), btn);

      btn.addObserver(this, true);
    }

    @Override
    public void update(IObservable source, Object arg)
    {
      onControlChanged();
    }

    @Override
    public void setProp(CompElementActions.IObjectProp<IMerlinObj, IMaterial[]> prop, Collection<? extends IMerlinObj> objs, MaterialBtn comp)
    {
      // This cast assumes the button only ever holds Material instances; any other IMaterial would
      // throw ClassCastException.
      Material mat = (Material)comp.getMaterial();
      PropConnections.setPropRecursive(Intl.intl("Set Material"), prop, objs, new IMaterial[] {mat});
    }

    @Override
    public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, IMaterial[]> prop, Collection<? extends IMerlinObj> objs, MaterialBtn comp)
    {
      PropValue<IMaterial[]> val = prop.get(EvdatorApp.getApp().getData(), objs);


      // The value counts as a single material only when every object's array is uniform. The first
      // element is used, and it must be null or a Material; anything else is treated as
      // "multiple".
      PropValue<Material> uniformMat =
          val.filter(theUtil::isUniform, PropValue.nonUniform())
             .flatMap(mats -> PropValue.of(mats[0]))
             .filter(m -> m==null || m instanceof Material, PropValue.nonUniform())
             .map(m -> (Material)m);
             
      
      if(uniformMat.isPresent())
      {
        comp.setMaterial(uniformMat.get());
      } else {
        comp.setMultiple();
      }
      
      comp.setModified(false);
    }

  }

  public static class VisPropConnection extends PropConnections.BoolPropConnection
  {
    public VisPropConnection(guiMultiStateCheckBox control)
    {
      super(new CompElementActions.DefProp<IMerlinObj, Boolean>(EvdatorData.VISIBILITY) {
        @Override
        public void set(EvdatorData md, Collection<? extends IMerlinObj> objs, Boolean newVal)
        {
          // Visibility is sent through Visibility.setVisibility as a show list and a hide list,
          // rather than through a plain property write.
          Collection<?> toShow=Collections.EMPTY_LIST, toHide=Collections.EMPTY_LIST;
          if(newVal)
            toShow = objs;
          else
            toHide = objs;
          Visibility.setVisibility(EvdatorApp.getApp().getData(), toShow, toHide, true);
        }
      }  , control);
    }
  }
  
  public static class BoolPropConnection extends ASinglePropConnection<guiMultiStateCheckBox, CompElementActions.IObjectProp<IMerlinObj,Boolean>>
  {
    public BoolPropConnection(CompElementActions.IObjectProp<IMerlinObj,Boolean> prop, guiMultiStateCheckBox control)
    {
      super(prop, control);
      
      control.addItemListener(this);
    }
    
    @Override
    public void setProp(CompElementActions.IObjectProp<IMerlinObj,Boolean> prop, Collection<? extends IMerlinObj> objs, guiMultiStateCheckBox comp)
    {     
      // State 2 is the grey mixed state, which the user has not chosen yet, so nothing is written
      // while it is shown.
      if(comp.getState() != 2)  // not the grey (mixed) state
      {
        Boolean newval = comp.isSelected() ? Boolean.TRUE : Boolean.FALSE;
        apply(prop, objs, newval);
      }
    }
    
    /**
     * The checkbox will be its default/selected value.
     * Apply the new value to the objects.
     * Override to perform additional adjustments to the data.
     */
    public void apply(CompElementActions.IObjectProp<IMerlinObj,Boolean> prop,Collection<? extends IMerlinObj> objs, Boolean val) {
      PropConnections.setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
    }

    @Override
    public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,Boolean> prop, Collection<? extends IMerlinObj> objs, guiMultiStateCheckBox comp)
    {
      PropValue<Boolean> val = prop.get(EvdatorApp.getApp().getData(), objs);
      if(val.isUniform()) {
        // Mode 0 makes the box two-state for a uniform value; mode 1 with state 2 shows grey when
        // the objects differ.
        comp.setMode(0);
        Boolean b = val.get();
        comp.setSelected(b);
      } else {
        comp.setMode(1);
        comp.setState(2);
        
        // Notify item listeners of the grey (mixed) state
        ItemEvent evt = new ItemEvent(comp.getModel(), 2000, comp.getModel(), 2);
        for(ItemListener il : comp.getItemListeners())
        {
          il.itemStateChanged(evt);
        }

      }
      comp.setModified(false);
    }
    
  }

  /**
   * Binding for a property editor backed by an {@link IValEditor}.
   */
  public static class ValEditorConn<T, CompT extends JComponent> extends ASinglePropConnection<JComponent, CompElementActions.IObjectProp<IMerlinObj,IFunction1d>> implements Observer
  {
    private final IValEditor<T>  d_editor;
    
    public ValEditorConn(CompElementActions.IObjectProp<IMerlinObj, IFunction1d> prop, IValEditor<T> editor)
    {
      super(prop, editor.getComponent());

      d_editor = editor;

      
      // Forward update events from EvdatorData

      EvdatorApp.getApp().getData().getEvents().addObserver(this);
    }
    @Override
    public void update(Observable o, Object arg)
    {
      onControlChanged();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})  // Cast from property value to relevant type that can be passed into value editor
    public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, IFunction1d> prop, Collection<? extends IMerlinObj> objs, JComponent comp)
    {
      PropValue<IFunction1d> obj = prop.get(EvdatorApp.getApp().getData(), objs);
      Class<T> type = d_editor.getType();
 
      // A value that is not of the editor's type is passed as null, so the editor never receives
      // an instance of the wrong class.
      d_editor.setValue(obj.map(func -> type.isInstance(func)?type.cast(func):null).orElse(null));
      if(comp instanceof Modifiable) {
        ((Modifiable)comp).setModified(false);
      }
    }
    
    @SuppressWarnings("unchecked")  // Cast from property value to relevant type that can be passed into value editor
    public void setProp(CompElementActions.IObjectProp<IMerlinObj,IFunction1d> prop, Collection<? extends IMerlinObj> objs, Object val)
    {
      // A null editor value means there is nothing to commit, and the properties are left as they
      // are.
      if(val!=null)
        SelectionEditorPanel.setPropRecursive(Intl.intl("Edit Property"), prop, objs, val);
    }
    
    /*
     * Superclass-defined method
     */
    @Override
    public void setProp(CompElementActions.IObjectProp<IMerlinObj,IFunction1d> prop, Collection<? extends IMerlinObj> objs, JComponent comp)
    {
      setProp(prop, objs, d_editor.getValue());
    }

  }
  
  /**
   * Binding for a variant property shown on an {@link HTMLBtn}.
   * <p>
   * Clicking the button opens an {@link IVariantEditor} dialog; the new value is applied to the bound objects.
   * 
   * @see {@link IVariant}
   * @see {@link IVariantEditor}
   */
  public static class VariantProp<ValType> extends ASinglePropConnection<HTMLBtn, CompElementActions.IObjectProp<IMerlinObj, IVariant<ValType>>>
  {
    private final String d_propDesc;
    private final IVariantEditor<ValType> d_varEditor;
    private IVariant<ValType> d_currVal;
    private boolean d_modified;

    /**
     * @param btn for invoking the variant editor. The value is its label.
     */
    public VariantProp(String propDesc, CompElementActions.IObjectProp<IMerlinObj, IVariant<ValType>> prop, HTMLBtn btn, IVariantEditor<ValType> varEditor)
    {
      super(prop, btn);
      d_varEditor = varEditor;
      d_propDesc = propDesc;
      d_modified = false;
      
      btn.addActionListener(e -> edit(prop));
    }

    private void edit(CompElementActions.IObjectProp<IMerlinObj, IVariant<ValType>> prop)
    {
      // The editor panel is built fresh for each click and is loaded from the last value read from
      // the model.
      guiPanel editorPnl = d_varEditor.getEditorPanel(UnitSystem.getType(1, true));
      
      d_varEditor.load(editorPnl, d_currVal);
      
      JFrame parent = Application.getApp()!=null ? Application.getApp().getActiveFrame() : null;
      String title = String.format(Intl.intl("Edit %s"), d_propDesc);
      guiDialog dlg = new guiDialog(parent, title, 9);
      guiPanel c = dlg.getDialogPane();
      c.setLayout(new BorderLayout());
      c.add(editorPnl, BorderLayout.CENTER);

      // The value is saved only when the dialog returns 1 and reports a change. An unchanged or
      // null result does not touch the data.
      if(dlg.doModal() == 1  &&  dlg.isModified()) {
        IVariant<ValType> newVal = d_varEditor.save(editorPnl);
        if(newVal!=null && !Objects.equals(d_currVal, newVal)) {
          // d_modified is set before onControlChanged because isModified(HTMLBtn) reads this flag,
          // not the button.
          d_modified = true;
          d_currVal = newVal;
          onControlChanged();
          initFromProp();
        }
      }
    }
    
    @Override
    protected boolean isModified(HTMLBtn comp)        {  return d_modified;      }
    @Override
    protected void setModified(HTMLBtn comp, boolean modified)  {  d_modified = modified;  }

    @Override
    public void setProp(CompElementActions.IObjectProp<IMerlinObj, IVariant<ValType>> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp)
    {
      SelectionEditorPanel.setPropRecursive(String.format(Intl.intl("Edit %s"), d_propDesc), prop, objs, d_currVal);
    }
    
    @Override
    public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, IVariant<ValType>> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp)
    {
      PropValue<IVariant<ValType>> value = prop.get(EvdatorApp.getApp().getData(), objs);
      // A null value here means the objects differ, and the button shows "varies" instead.
      d_currVal = value.orElse(null);
      if(d_currVal != null)
        comp.setText(d_varEditor.describe(d_currVal));
      else
        comp.setText("&lt;" + Intl.intl("varies") + "&gt;");
      setModified(comp, false);
    }
  }
  
  /**
   * Binding for a schedule property edited through a {@link ScheduleField}.
   */
  public static class ScheduleProp extends ASinglePropConnection<ScheduleField, CompElementActions.IObjectProp<IMerlinObj, Schedule>>
  {
    private final ScheduleField d_varEditor;
    private boolean d_modified;

    /**
     * @param varEditor field for editing the schedule; changes to its "value" property are committed.
     */
    public ScheduleProp(CompElementActions.IObjectProp<IMerlinObj, Schedule> prop, ScheduleField varEditor)
    {
      super(prop, varEditor);
      d_varEditor = varEditor;
      d_modified = false;

      varEditor.addPropertyChangeListener("value", e -> {
          // Each "value" change marks the field as modified and commits it, if live. The field is
          // then reloaded from the model, and that reload clears the flag again.
          d_modified = true;
          onControlChanged();
          initFromProp();
        });
    }

    @Override
    protected boolean isModified(ScheduleField comp)        {  return d_modified;      }
    @Override
    protected void setModified(ScheduleField comp, boolean modified)  {  d_modified = modified;  }

    @Override
    public void setProp(CompElementActions.IObjectProp<IMerlinObj, Schedule> prop, Collection<? extends IMerlinObj> objs, ScheduleField comp)
    {
      SelectionEditorPanel.setPropRecursive(String.format(Intl.intl("Edit %s"), d_varEditor.getPropName()), prop, objs, d_varEditor.getValue());
    }
    
    @Override
    public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, Schedule> prop, Collection<? extends IMerlinObj> objs, ScheduleField comp)
    {
      PropValue<Schedule> value = prop.get(EvdatorApp.getAppData(), objs);
      Schedule d_currVal = value.orElse(null);
      d_varEditor.setValue(d_currVal);
      setModified(comp, false);
    }
  }
  
  /**
   * Utility method to set property value <em>inside</em> an undoable {@link Action} context.
   *
   * @param actionName Name for Undo/Redo display and CommitId.
   * @param prop      Property to modify for specified members 
   * @param objs      Entities on which property values are changed
   * @param newVal 
   */
  public static <ObjT extends IMerlinObj, PropT> void setPropRecursive(String actionName, CompElementActions.IObjectProp<ObjT,PropT> prop, Collection<? extends ObjT> objs, PropT newVal)
  {
    // Begin and end bracket the write, so a change to many objects becomes one undo step named
    // actionName. If set throws, end is not reached.
    Undo.begin(actionName);
    
    EvdatorData md = EvdatorApp.getApp().getData();
    prop.set(md, objs, newVal);
    
    Undo.end(EvdatorApp.getApp().getData());
  }

  public static class ColorConn extends ASinglePropConnection<ColorButton, CompElementActions.IObjectProp<IMerlinObj,Color>> implements Observer
  {
    public ColorConn(ColorButton cb)
    {
      this(cb, EvdatorData.COLOR);
    }
    public ColorConn(ColorButton cb, TypedProp<Color> prop)
    {
      super(new CompElementActions.DefProp<>(prop), cb);
      
      cb.addObserver(this);
    }
    
    @Override
    public void update(Observable o, Object arg)
    {
      onControlChanged();
    }

    @Override
    public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,Color> prop, Collection<? extends IMerlinObj> objs, ColorButton comp)
    {
      PropValue<Color> val = prop.get(EvdatorApp.getApp().getData(), objs);
      if(val.isUniform()) {
        if(val.get()==null) {
          // A uniform null colour is shown as white; a null passed to setColor means the objects
          // differ.
          comp.setColor(Color.WHITE);
        } else {
          comp.setColor(val.get());
        }
      } else {
        comp.setColor((Color)null);
      }
      comp.setModified(false);
    }

    @Override
    public void setProp(CompElementActions.IObjectProp<IMerlinObj,Color> prop, Collection<? extends IMerlinObj> objs, ColorButton comp)
    {
      Color color = comp.getColor();
      // A null colour comes from a mixed state and is never written.
      if(color != null) {
        PropConnections.setPropRecursive(Intl.intl("Set Color"), prop, objs, color);
      }
    }
  };
  
}
