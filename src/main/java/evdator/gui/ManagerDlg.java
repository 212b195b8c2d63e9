package evdator.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import thunderheadeng.gui.DlgListener;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.Delete;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.INamedMerlinObj;
import evdator.data.EvdatorData;

public class ManagerDlg <T extends INamedMerlinObj, MgrT extends ManagerDlg.IManager<T>> extends guiDialog
                  implements ListSelectionListener, DlgListener, Observer, ActionListener, IEventObserver {
   private static final long serialVersionUID = -6801201917913411572L;
   private final guiPanel d_mgrEdPanel, d_actPanel, d_edPanel;
   private final ListCellRenderer<?> d_ren;
   
   /** The value to use as the key for the keystroke */
   public static final String KEY = "KEY";	
   
   private MgrT d_mgr;
   private final RecordList d_recs;
   private IEditor<T> d_editor;
   private IEditor<MgrT> d_mgrEditor;
   private EvdatorData d_vd;
   private Icon d_icon;
   protected int d_edix;
   private final Class<T> d_clazz;

   /**
    * the parent JFrame; also used as the parent of dialogs opened from this one.
    */
   private final JFrame d_owner;
 
   protected final LinkedHashMap<Action, Predicate<T>> d_actionStateMap = new LinkedHashMap<>();
    
   protected ManagerDlg(JFrame parent, String title, Class<T> clazz) {
      super(parent, title, 11);
      d_owner = parent;
      d_clazz = clazz;
      // Events are observed only when an application instance exists, which lets update(Events)
      // select newly added objects.
      EvdatorApp.getAppOpt().ifPresent(vapp -> vapp.getData().getEvents().addObserver(this));
      d_mgr = null;
      d_editor = null;
      d_mgrEditor = null;
      d_vd = null;

      d_ren = new ManagedListCellRen();
      d_recs = new RecordList();
      d_recs.addListener(this);
      d_edix = -1;
      addDlgListener(this);

      final ManagerDlg<T, MgrT>.CloseListener closeLis = new CloseListener();
      KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
      // Escape is rebound and the default close is turned off, so both Escape and the window close
      // button go through CloseListener. Status 16 then reaches the dialog listeners through
      // fireButtonPressed.
      getRootPane().unregisterKeyboardAction(ks);
      getRootPane().registerKeyboardAction(closeLis, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      // The base class cancel listener is removed so the window close button does not also trigger
      // a cancel.
      removeWindowListener(super.d_cancelListener);
      addWindowListener(closeLis);

      Container content = getDialogPane();
      content.setLayout(new BorderLayout());
      d_mgrEdPanel = new guiPanel(new GridBagLayout());
      final guiPanel panel = new guiPanel(new GridBagLayout());
      d_edPanel = new guiPanel(new GridBagLayout());
      d_actPanel = new guiPanel(new GridBagLayout());
      
      GridBagUtil.add(d_actPanel, Box.createGlue(), 0, 100, 1, 1, 0, 0, 0, 0, 0, 1.0, 1.0);
      GridBagUtil.add(panel, d_recs, 0, 0, 1, 1, 0, 0, 12, 0, 1, 1.0, 1.0);
      GridBagUtil.add(panel, d_actPanel, 0, 1, 1, 1, 0, 0, 0, 0, 1, 1.0, 0.0);

      InvisibleSplitPane splitPane = new InvisibleSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, panel, d_edPanel);

      splitPane.setDividerSize(12);
      content.add(d_mgrEdPanel, BorderLayout.NORTH);
      content.add(splitPane, BorderLayout.CENTER);
      setResizable(true);
   }
   
   /** returns this dialog's data; null until init() is called */
   public EvdatorData getEvdatorData() {
      return d_vd;
   }


   @Override
   public void actionPerformed(ActionEvent evt) {
      d_status = 16;
      fireButtonPressed(d_status);
   }
   
   public ManagerDlg<T, MgrT>.RecordList getList() {
      return d_recs;
   }
   
   protected T getSelectedItem() {
      return d_recs.getSelectedItem();
   }
   
   /** returns false if the operation must be aborted. */
   protected final boolean preSave() {
      // On NO the editor is reloaded from the shown record and the operation goes on. CANCEL, or a
      // failed save, returns false.
      if (this.d_editor.isModified()) {
         final int opt = this.showConfirm();
         if (opt != JOptionPane.NO_OPTION) {
            // Any answer other than YES or NO, including closing the prompt, aborts.
            if (opt == JOptionPane.YES_OPTION)
               return handleYes();
            else 
               return false;
         } else {
            //no; we need to reset it to the last record that got selected
            d_editor.init(getList().getItem(d_edix));
         }
      }
      return true;
   }
   
   /**
    * d_edix is the index of the item that is currently being viewed in
    * the editor panel
    */
   @Override
   public synchronized void valueChanged(ListSelectionEvent e) {
      if (e.getValueIsAdjusting()) return;
   
      try {
         final int ix = getList().getSelectedIx();
         
         // The selection event also fires when handleCancel reselects the old row; this check
         // stops that from prompting a second time.
         if (this.d_edix == ix) return;  //same thing no change.
         
         // The prompt pref decides whether leaving a modified record saves silently or asks first;
         // the bounds check skips records that are no longer in the list, such as one that was
         // just deleted.
         if (-1 < this.d_edix && this.d_edix < d_mgr.size() && d_editor.isModified()) {
            if (!MerlinPrefs.getBoolean(MerlinPrefs.LIST_EDITORS_PROMPT_TO_SAVE)) {
               // Silent save: if validation fails, handleYes has already reselected the old row
               // and a warning was shown, so the selection stays put.
               if (!handleYes()) {
                  handleCancel();
                  //something is wrong and the item can't be saved. go back to the other record.
                  return;
               } else {
                  handleNo(ix);
                  this.d_edix = ix;
                  return;
               }
            } else {
               final int answer = this.showConfirm();
               
               // if abort then put the selection back to the list item that was there
               // before we entered this method
               // else it was either "no" or "yes" so continue on (accept it or not)
               switch(answer) {
                  case JOptionPane.YES_OPTION:
                     //check invalid data; if so just cancel
                     final boolean isValid = handleYes();
                     if (!isValid) {
                        //cancel it
                        handleCancel();
                        return;
                     }
                     // if we got here then the data was saved OK,
                     // so fall through to the handleNo() routine.
                  case JOptionPane.NO_OPTION:
                     //now fill in the other item's data
                     handleNo(ix);
                     this.d_edix = ix;
                     return;
                  default:
                     handleCancel();
                     return;
               }
            }
         } else {
            if (ix > -1) {
               this.d_edix = ix;
               handleNo(ix);   //just means to populate the data editor.
            } else {
               //nothing is selected
               this.d_edix = ix;
               d_editor.init(null);
            }
         }
      } finally {
         this.updateActions();
      }
   }
   
   protected boolean validateEditor(IEditor<T> editor, boolean showWarn, boolean allowModify) {
      return editor.getEditorPanel().validateData(showWarn, allowModify);
   }
   
   /** Does the work of committing the editor data to the viewed item 
    * @return false if the item could not be stored because it has invalid data. A message will have been issued to alert the
    * user and then re-selected the 'invalid' item in the list. true if the item has been saved properly.
    */
   protected boolean handleYes() {
      // The item is fetched before validation, so it is the record shown in the editor rather than
      // the new selection.
      final T edObj = getList().getItem(this.d_edix);
      if (!validateEditor(d_editor, true, true)) {
         //it's invalid data; cancel it
         d_recs.select(this.d_edix);
         return false;
      }
      
      commit(edObj);
      return true;
   }
   
   /**
    * Updates the editor dialog with the selected data and doesn't do anything else. It
    * does not perform any commits or anything.<BR>
    * <BR><i>Special applications:</i> this is used to update the data that is displayed
    * in an editor dialog as a way of allowing the user to undo any changes they might
    * have made.<BR>
    * <BR><i>See Also:</i> {@link #handleYes}, {@link #handleCancel}
    */
   protected void handleNo(int ix) {
      // The index is stored before loading, so the renderer and later prompts refer to this row;
      // -1 clears the editor.
      this.d_edix = ix;
      T edItem;
      if (this.d_edix > -1) {
         edItem = getList().getItem(this.d_edix);
      } else {
         edItem = null;
      }
      d_editor.init(edItem);
   }
   
   /** 
    * Selects the item in the list that is currently being edited.
    * <p><BIG><B>You should not have to override this method!</B></BIG></p>
    */
   protected void handleCancel() {
      // Reselecting d_edix puts the list back on the row the editor still shows.
      this.d_recs.select(this.d_edix);
   }
   
   /** asks the user if they want to save the changes to the current data object
    * being edited. 
    * @return JOptionPane.CANCEL_OPTION, JOptionPane.NO_OPTION, JOptionPane.YES_OPTION */
   public int showConfirm() {
      final T edObj = getList().getItem(this.d_edix);
      String msg = Intl.intl("Save changes to: ") + d_mgr.describe(edObj) + Intl.intl("?");
      return JOptionPane.showConfirmDialog(this, msg);
   }
   
   public void okPressed() {
      applyPressed();
   }
   public void resetPressed() {}
   public void helpPressed() {}
   public void cancelPressed() {}
   public void closePressed() {
      // Closing is aborted only on cancel or a failed save. After a save or discard the editor is
      // reloaded before the dialog hides, so reopening shows the stored data.
      if (this.d_editor.isModified()) {
         final int opt = this.showConfirm();
         switch(opt) {
            case JOptionPane.YES_OPTION:
               if (handleYes()) {
                  //close if the item was saved
                  handleNo(this.d_edix);
                  this.setVisible(false);
               } else {
                  //cancel the editing if there was a problem
                  handleCancel();
               }
               break;
            case JOptionPane.NO_OPTION:
               handleNo(this.d_edix);
               this.setVisible(false);
               break;
            default:
               handleCancel();
         }
      } else {
         //just close it since nothing was modified anyway.
         this.setVisible(false);
      }
   }
   
   
   private void commit(final T edObj) {
      // Updates are paused around the commit so observers of the data see one change instead of
      // one per field.
      d_vd.pauseUpdates();
      d_editor.commit(edObj);
      d_vd.resumeUpdates();
   }
   
   /**
    * Note: also see the method {@link #handleYes()}, which commits the edited item
    * when the user confirms saving the changes.
    */
   public void applyPressed() {
      // The selected index is used here and the manager editor is committed under the same pause,
      // so both changes are published together.
      d_vd.pauseUpdates();

      if (d_editor.isModified()) {
         int ix = this.getList().getSelectedIx();
         T edObj = getList().getItem(ix);
         d_editor.commit(edObj);
         getList().repaint();
      }
      
      if (d_mgrEditor != null && d_mgrEditor.isModified()) {
         d_mgrEditor.commit(d_mgr);
      }
      
      d_vd.resumeUpdates();
   }
   
   @Override
   public boolean validateData(boolean showWarn, boolean allowModify) {
      return validateEditor(d_editor, showWarn, allowModify) && 
            (d_mgrEditor == null || d_mgrEditor.getEditorPanel().validateData(showWarn, allowModify));
   }
   
   protected void init(EvdatorData md, MgrT mgr, IEditor<T> ed, Icon icon) {
      init(md, mgr, ed, null, icon);
   }
   
   protected void init(EvdatorData md, MgrT mgr, IEditor<T> ed, IEditor<MgrT> mgrEditor, Icon icon) {
      d_vd = md;
      if (null != d_editor) d_editor.removeObserver(this);
      d_mgr = mgr;
      d_editor = ed;
      d_mgrEditor = mgrEditor;
      d_icon = icon;
      d_recs.setModel(mgr, d_ren);
      if (d_mgrEditor != null) {
         d_mgrEditor.init(d_mgr);
      }
      // Reset before selecting row 0, so valueChanged sees a change and loads the editor instead
      // of taking the first row as already shown.
      d_edix = -1;
      if (d_mgr.size() > 0) {
         d_recs.select(0);
      }
      
      //button maker for the action buttons
      d_actPanel.removeAll();
      int actionIx = 0;
      for (Action action : this.d_actionStateMap.keySet()) {
         // Keystrokes are read from KEY, KEY1, KEY2 and so on until the first missing one, and
         // each one found is bound on the record list. A button is added only when the run ends,
         // so every action gets exactly one button.
         for (int keystrokeIx = 0; ; keystrokeIx++) {
            String key = (keystrokeIx == 0) ? KEY : KEY + keystrokeIx;
            KeyStroke k = (KeyStroke)action.getValue(key);
            if (null == k) {
               JButton actBtn = new JButton(action);
               //doing it this way nicely keeps the buttons together; the last button gets no bottom gap
               int bottom = (actionIx == this.d_actionStateMap.size() - 1) ? 0 : 6;
               GridBagUtil.add(d_actPanel, actBtn, 0, actionIx, 1, 1, 0, 0, bottom, 0, 2, 1.0, 0.0);
               actionIx++;
               break;
            } else {
               //bind this keystroke to the action in the record list
               this.d_recs.d_list.getActionMap().put("released", action);
               this.d_recs.d_list.getInputMap().put(k, "released");
            }
         }
      }
      
      d_mgrEdPanel.removeAll();
      if (d_mgrEditor != null) {
         GridBagUtil.add(d_mgrEdPanel, d_mgrEditor.getEditorPanel(), 0, 0, 1, 1, 0, 0, 12, 0, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST);
      }
      d_edPanel.removeAll();
      GridBagUtil.add(d_edPanel, d_editor.getEditorPanel(), 0, 0, 1, 1, 0, 0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST);
      // The observer is added only after the old editor was unhooked above, so a reused dialog
      // never repaints for a stale editor.
      d_editor.addObserver(this); //an observable.. when the editor has isModified set to true, it will call update() so the list will repaint itself and render the edited item in italics.
      
      this.pack();
   }

   @Override
   public void update(Observable o, Object arg) {
      d_recs.repaint();  //this is the list cell render
   }
   
   /** used for generic manager objects
    * @param manager
    * @return the managed coll that needs to be displayed in the model view list
    */
   protected Collection<? extends T> getModelColl(MgrT manager) {
      return manager.getSorted();
   }
   
   public interface IManager<T> {
      int size();
      String describe(T obj);
      Collection<T> getSorted();
   }

   //---------------------------------------------------------------------------------------------------------------
   public class RecordList extends guiPanel implements ListSelectionListener {
      private static final long serialVersionUID = -1017895551275946059L;
      private final JList<T> d_list;
      private final JScrollPane d_jsp;
      private final List<ListSelectionListener> d_listeners;
      private boolean d_suppressNotify;
      
      public RecordList() {
         super();
         d_list = new JList<>();
         d_list.addListSelectionListener(this);
         d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         d_jsp = new JScrollPane(d_list);
         d_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
         d_jsp.setPreferredSize(new Dimension(120,180));
         setLayout(new BorderLayout());
         add(d_jsp, BorderLayout.CENTER);
         d_suppressNotify = false;
         d_listeners = new ArrayList<>();
      }
      
      public T getSelectedItem() {
         return d_list.getSelectedValue();
      }
      
      public int getSelectedIx() {
         return d_list.getSelectedIndex();
      }
      
      public T getItem(int ix) {
         return d_list.getModel().getElementAt(ix);
      }
      
      public JList<T> getItems() {
         return d_list;
      }
      
      /**
       * Selecting from code notifies the dialog directly, so it reacts the same way as to a user
       * click.
       */
      public void select(int ix) {
         d_list.setSelectedIndex(ix);
         valueChanged();
      }
      
      public void select(T obj) {
         d_list.setSelectedValue(obj, true);
         valueChanged();
      }
      
      public void setModel(MgrT mgr, ListCellRenderer<?> ren) {
         d_list.setCellRenderer((ListCellRenderer<? super T>) ren);
         d_list.setModel(new DefaultListModel<>());
        
         updateModelView(mgr);
      }
      
      public void updateModelView(MgrT mgr) {
         DefaultListModel<T> model = (DefaultListModel<T>)d_list.getModel();
         Object selected = d_list.getSelectedValue();
         int scrIx = d_jsp.getVerticalScrollBar().getValue();
         
         // Clearing and refilling the model raises selection events; suppressing them stops the
         // dialog from treating the rebuild as a user selection and prompting to save.
         d_suppressNotify = true;
         model.clear();
         for (T obj : getModelColl(mgr)) {
            model.addElement(obj);
         }
         d_suppressNotify = false;
         
         // The old scroll offset is clamped to the new maximum, so a shorter list still scrolls to
         // a valid position.
         int newScrIx = Math.min(scrIx, d_jsp.getVerticalScrollBar().getMaximum());
         d_jsp.getVerticalScrollBar().setValue(newScrIx);
         // The same object is reselected when it is still present, otherwise the first row. Both
         // run after notifications are enabled again, so the editor reloads.
         if (model.contains(selected)) {
            d_list.setSelectedValue(selected, false);
         } else {
            d_list.setSelectedIndex(0);
         }
         
      }
      
      public void addListener(ListSelectionListener listener) {
         d_listeners.add(listener);
      }
      
      public void removeListener(Object obj) {
         d_listeners.remove(obj);
      }
      
      private void valueChanged() {
         int newIx = d_list.getSelectedIndex();
         // The synthetic event has isAdjusting false, so the dialog does not ignore it.
         ListSelectionEvent evt = new ListSelectionEvent(this, newIx, newIx, false);
         this.valueChanged(evt);
      }
      
      @Override
      public void valueChanged(ListSelectionEvent e) {
         if (d_suppressNotify) {
            return;
         }
         
         for (ListSelectionListener listener : d_listeners) {
            listener.valueChanged(e);
         }
      }

      public int getNumItems() {
         return d_list.getModel().getSize();
      }
   }
   //---------------------------------------------------------------------------------------------------------------
   @SuppressWarnings("unchecked")
   private class ManagedListCellRen extends DefaultListCellRenderer {
      private static final long serialVersionUID = -414623608016210827L;
      private final Font d_italic = new Font(Font.SANS_SERIF, Font.ITALIC, 11);
      private final Font d_plain = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) 
      {
         Component c = super.getListCellRendererComponent(list, d_mgr.describe((T)value), index, isSelected, cellHasFocus);
         // Only the row open in the editor is italic, and only while it has uncommitted edits.
         if (index == d_edix && d_editor.isModified()) {
            c.setFont(d_italic);
         } else {
            c.setFont(d_plain);
         }
         return c;
      }
   }

   //---------------------------------------------------------------------------------------------------------------

   private class CloseListener extends WindowAdapter implements ActionListener {
   
      @Override
      public void actionPerformed(ActionEvent e) {
         close();
      }

      @Override
      public void windowClosing(WindowEvent e) {
         close();
      }
      
      private void close() {
         d_status = 16;
         fireButtonPressed(d_status);
      }
   }
   
   //---------------------------------------------------------------------------------------------------------------


   protected void addAction(Action action) {
      addAction(action, Predicates.alwaysTrue());
   }
   

   protected void addAction(Action action, Predicate<T> enabled) {
      this.d_actionStateMap.put(action, enabled);
   }

   
   //---------------------------------------------------------------------------------------------------------------
   
   
   public class DeleteAction extends guiAction {
      private static final long serialVersionUID = 719780049719631796L;

      public DeleteAction() {
         super(Intl.intl("Delete..."));
         this.putValue(KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true));
         this.putValue(KEY+1, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0, true));
      }

      @Override
      public void actionPerformed(final ActionEvent evt) {
         final int ix = getList().getSelectedIx();
         final T sm = getList().getItem(ix);
         final AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(EvdatorApp app, EvdatorData md) {
               // The result is used inside md.ui, so the list and editor are only touched on the
               // UI path after the delete finishes.
               Deletion.DelStatus status = Delete.uiDelete(EvdatorApp.getApp(), getEvdatorData(), Arrays.asList(sm), true);
               md.ui(()->{
                  if (status.equals(Deletion.DelStatus.SUCCESS)) {
                     // Cleared before the rebuild reselects so valueChanged does not offer to save
                     // edits for an object that no longer exists.
                     d_editor.getEditorPanel().setModified(false);  //discard the pending edits of the deleted item
                     getList().updateModelView(d_mgr);
                     //select the item just above the deleted one, but not below 0 while items remain
                     int newIx;
                     // The row above the deleted one is selected. Example: deleting row 3 selects
                     // 2, and deleting row 0 with items left selects 0. With the list empty, -1
                     // clears the selection.
                     if (ix - 1 < 0 && d_mgr.size() > 0) {
                        newIx = 0; //just avoid -1 situations
                     } else {
                        newIx = ix-1;
                     }
                     getList().select(newIx);
                     // When row 0 was deleted and row 0 is selected again, the index is unchanged,
                     // valueChanged returns early, and the editor would keep showing the deleted
                     // object.
                     if (newIx == ix && getList().getNumItems() > 0) {
                        //the selection index didn't change, so the editor must be loaded explicitly
                        d_editor.init(getList().getItem(newIx));
                     }
                  }
               });
            }
         };
         UIHook.run(ManagerDlg.this, "ManagerDlg.DeleteAction.actionPerformed", op, 0);
      }

      @Override
      public boolean isEnabled() {
         T selected = getList().getSelectedItem();
         return selected != null && EntryPointFactory.get(selected).canDelete(getEvdatorData(), selected);
      }
   }

   //---------------------------------------------------------------------------------------------------------------


   public class LibraryAction extends guiAction {
      private static final long serialVersionUID = -5364133990644521647L;
      private final String d_name;
      private final Function<EvdatorData, Composite<T>> d_getRoot;
      private final String d_libPathTail;
      private final String d_installPathTail;

      public LibraryAction(String name, Function<EvdatorData, Composite<T>> getRoot, String libPathTail,
            String installPathTail) {
         super(Intl.intl("Add From Library") + "...");
         d_name = name;
         d_getRoot = getRoot;
         d_libPathTail = libPathTail;
         d_installPathTail = installPathTail;
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         // Pending edits are resolved first, because the library dialog and the refresh that
         // follows rebuild the list.
         if (!preSave()) return;

         LibraryDlg dlg = new LibraryDlg<>(d_owner, getEvdatorData(),
               () -> getList().updateModelView(d_mgr), d_getRoot,
               root -> root.flatten(d_clazz),
               new LibraryDlg.LibraryInfo(d_name, d_installPathTail, d_libPathTail));
         dlg.doModal();
         // The list is refreshed again after the modal closes, in case the callback did not run.
         getList().updateModelView(d_mgr);
      }
   }
   
   //---------------------------------------------------------------------------------------------------------------


   public class RenameAction extends AbstractAction {
      private static final long serialVersionUID = 6934870752462657989L;
      private final TypedProp<String> d_propName;
      private final BiPredicate<String, String> d_validate;  //a and b are the names; a is the preexisting name and b is the name being tried now

      public RenameAction(TypedProp<String> propname) {
         this(propname, ManagerDlg.this.validateName(true, true));
      }
      
      public RenameAction(TypedProp<String> propName, BiPredicate<String, String> validate) {
         super(Intl.intl("Rename..."));
         d_propName = propName;
         d_validate = validate;
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         if (!preSave()) return;
         
         final int selIx = getList().getSelectedIx();
         final T obj = getList().getItem(selIx);
         final EvdatorData md = getEvdatorData();
         // An object with no name compares as the empty string, so an unchanged blank name returns
         // without renaming.
         final String currName = obj.getWithDetails(d_propName).orElse("");
         final String categoryName = EntryPointFactory.get(obj).getCategoryName(d_vd, obj);
         
         // The user is prompted again until the name passes validation, is unchanged, or the
         // dialog is cancelled. Validation shows its own message before each retry.
         for (;;) {
            final String objName = promptRename(obj, categoryName); 
            if (objName == null || objName.equals(currName)) return; //user canceled or the name hasn't changed.
            
            if (d_validate.test(obj.getName(), objName)) {
               // The name that passed validation is applied, then the list is re-sorted and the
               // editor reloaded with the renamed object.
               evdator.actions.RenameAction.rename(md, ManagerDlg.this, Arrays.asList(obj), objName);
               getList().updateModelView(d_mgr);
               d_editor.init(obj);
               return;
            }
         }
      }
      
      /** Returns the new name */
      private String promptRename(T obj, String categoryName) {
         return (String) JOptionPane.showInputDialog(ManagerDlg.this, Intl.intl("Name:"), 
               String.format(Intl.intl("Rename %s"), categoryName), 
               JOptionPane.QUESTION_MESSAGE, d_icon, null, obj.getName());
      }
   
   }
   
   //---------------------------------------------------------------------------------------------------------------

   protected boolean canRename(T selected) {
      return selected != null && EntryPointFactory.get(selected).tvEntryPoint.canRename(getEvdatorData(), selected);
   }
   
   protected boolean canDelete(T selected) {
      return selected != null && EntryPointFactory.get(selected).canDelete(getEvdatorData(), selected);
   }
   
   protected BiPredicate<String, String> validateName(boolean unique, boolean nonEmpty) {
      // The comparison ignores case and uses Locale.ROOT so the result does not depend on the
      // user's locale. For example, "Wall" and "wall" count as the same name.
      Predicate<String> nameExists = (name)->(d_mgr.getSorted().stream()
            .filter(n->n.getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT)))
            .findFirst().orElse(null) != null);
      
      return (existing, name)->{
         // Blank names are always rejected, even when nonEmpty is false; nonEmpty only adds a
         // rejection for the empty string.
         if ((nonEmpty && name.isEmpty()) || name.isBlank()) {
            showInvalidEntryMessage(this, Intl.intl("Name must not be blank."));
            return false;
         }
         // Keeping an object's own current name passes before the uniqueness check, which would
         // otherwise find the object itself.
         if (existing != null && existing.equals((name))) {
            return true;
         }
         if (unique && nameExists.test(name)) {
            JOptionPane.showMessageDialog(this, 
                  String.format(Intl.intl("The name \"%s\" is already in use.\nPlease enter a unique name."), name),
                  Intl.intl("Name Already Exists"), 
                  JOptionPane.ERROR_MESSAGE);
            return false;
         }
         return true;
      };
   }
   
   @Override
   public void update(Events events) {
      IEventRecord<T> pevents = events.getEvents(d_clazz);
      Set<T> addedObjs = pevents.getAddedObjs();
      
      //added items get edited here:
      if (!addedObjs.isEmpty()) {
         this.getList().updateModelView(d_mgr);
         // Only the first added object is selected, so a batch add shows one of them in the
         // editor. The flag is cleared so a new object does not open as already modified.
         this.getList().select(addedObjs.iterator().next());
         d_editor.getEditorPanel().setModified(false);
      }
   }
   
   public void updateActions() {
      for (Action action : this.d_actionStateMap.keySet()) {
         // All actions stay disabled until init has supplied a manager. Each predicate gets null
         // when nothing is selected.
         action.setEnabled(d_mgr != null && this.d_actionStateMap.get(action).test(getSelectedItem()));
      }
   }
   
   public static <T extends IMerlinObj> void defaultInit(IEditor<T> editor, T dataObj, Consumer<T> initFunc) {
      final guiPanel editorPanel = editor.getEditorPanel();
      // With no object, the panel is disabled and reset to unmodified, so closing or switching
      // rows will not offer to save.
      if (dataObj == null) {
         editorPanel.setEnabled(false);
         editorPanel.setModified(false);
         return;
      }
      initFunc.accept(dataObj);
      // Reset after the fields are filled in, because filling them in may itself mark the panel
      // modified.
      editorPanel.setModified(false);  //so that the "not yet committed"-based changes like italics or whatever are removed
   }
   
   
   public static <T extends IMerlinObj> T defaultCommit(IEditor<T> editor, T dataObj, String undoDesc, String loggerDesc, Consumer<T> commitFunc) {
      // Any object being committed must belong to a domain.
      assert (dataObj == null || dataObj.getDomain() != null);
      
      // get access to the editor's panel so we can untrigger any modifications made to it
      final guiPanel editorPanel = editor.getEditorPanel();
      // Cleared first, before the null return and before the queued operation runs, so the list
      // stops showing the item in italics straight away.
      editorPanel.setModified(false);  //before doing anything else
            
      // nothing to commit without a data object
      if (dataObj == null) return dataObj;
      
      final AMerlinOp op = new AMerlinOp() {
         @Override
         public void run(EvdatorApp app, EvdatorData md) {
            // The undo entry that restores the object is recorded inside the write lock and before
            // commitFunc changes it, so undo brings back the state from before the commit.
            try (EvdatorData.WriteLock lock = md.lockWrite()) {
               Undo.begin(undoDesc);
               Undo.insertUndoEntry_restore(md, dataObj);
               commitFunc.accept(dataObj);
               Undo.end(md);
            }
         }
      };
      UIHook.run(editorPanel, loggerDesc, op, 0);
      return dataObj;
   }
}
