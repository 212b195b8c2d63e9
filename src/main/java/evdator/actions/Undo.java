/*
 * Keeps two bounded stacks of CompositeUndo operations and fills the operation being composed with
 * individual UndoOp entries. Callers bracket a change with begin() and end(). Nested begin() calls
 * push Markers onto a shared stack, and only the outermost end() completes the operation and
 * pushes it onto the undo stack. undo() and redo() pop an operation, perform it, and push the
 * inverse it returns onto the opposite stack. Every stack change fires UNDO_REDO on UNDO_STATUS,
 * which the Swing actions, dropdown buttons and menus below observe to rebuild their labels,
 * entries and enabled state. Each UndoOp implementation returns its own inverse from perform():
 * AddOp and DelOp produce each other, InsertOp toggles, and the restore ops swap saved state.
 */
package evdator.actions;

import java.awt.event.InputEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javafx.scene.input.KeyCode;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

import thunderheadeng.gui.DropDownButton;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.MajorMinorBoundedStack;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.MerlinSelectionModel;
import evdator.data.EvdatorData;
import evdator.events.NonModifyingEvent;

/**
 * Global undo/redo stacks and the recording of undo entries into the
 * operation currently being composed between begin() and end().
 */
public class Undo {

    /**
     * Both stacks start with limits 1 and 1 until StackSizePrefObserver applies the preference,
     * and UndoOp::isMajor gives them the major/minor classification of each pushed operation.
     */
    private static final MajorMinorBoundedStack<CompositeUndo> STACK_UNDO = new MajorMinorBoundedStack<>(1, 1, UndoOp::isMajor);
    private static final MajorMinorBoundedStack<CompositeUndo> STACK_REDO = new MajorMinorBoundedStack<>(1, 1, UndoOp::isMajor);
    /**
     * Null when no begin() block is open, or after insertEntry_breakChain() dropped it. The
     * outermost begin() creates it only while ACCEPTING is true. It is non-null only while at
     * least one marker is on CURRENT_OP_MARKERS, so accepting() can peek() without hitting an
     * empty stack.
     */
    private static CompositeUndo CURRENT_OP = null;
    /**
     * Holds one Marker per open begin(), so its depth is the nesting level. end() pops exactly
     * one. The top marker's recording flag decides whether entries are taken.
     */
    private static final Stack<Marker> CURRENT_OP_MARKERS = new Stack<>();
    /**
     * Cleared by insertEntry_breakChain() while an operation is open, and reset to true only when
     * end() pops the last marker. This keeps nested begin() calls in the same outer block from
     * starting a fresh operation.
     */
    private static boolean ACCEPTING = true;

    public static boolean canUndo() {
        return STACK_UNDO.size() > 0;
    }

    /**
     * With an empty stack this returns the localized plain "Undo" whatever prefix is. Otherwise it
     * returns the top operation's name, wrapped in the localized "Undo %s" when prefix is true.
     */
    public static String getUndoName(boolean prefix) {
        if (!canUndo()) {
            return Intl.intl("Undo");
        }
        final String actionName = STACK_UNDO.peek().getName();
        return prefix ? String.format(Intl.intl("Undo %s"), actionName) : actionName;
    }

    public static boolean canRedo() {
        return STACK_REDO.size() > 0;
    }

    public static String getRedoName(boolean prefix) {
        if (!canRedo()) {
            return Intl.intl("Redo");
        }
        final String actionName = STACK_REDO.peek().getName();
        return prefix ? String.format(Intl.intl("Redo %s"), actionName) : actionName;
    }

    /**
     * Applies the undo stack size preference once on construction and again on every PREFS_CHANGED
     * event from the application data.
     */
    public static class StackSizePrefObserver implements IEventObserver {

        private final EvdatorApp d_app;

        public StackSizePrefObserver(EvdatorApp app) {
            d_app = app;
            applyStackSize();
            d_app.getData().getEvents().addObserverInDomain(this, EvdatorData.class, false, false, EvdatorData.PREFS_CHANGED);
        }

        @Override
        public void update(Events events) {
            if (events.isChanged(d_app.getData(), EvdatorData.PREFS_CHANGED)) {
                applyStackSize();
            }
        }

        private void applyStackSize() {
            // A preference of 50, for example, gives both stacks the limits 50 and 100. The change
            // event lets the UI refresh after any trimming.
            final int stackSize = (int) d_app.getPrefs().get(MerlinPrefs.UNDO_STACK_SIZE);
            STACK_UNDO.setLimit(stackSize, stackSize * 2);
            STACK_REDO.setLimit(stackSize, stackSize * 2);
            fireChangeEvt(d_app.getData());
        }
    }

    /**
     * Fired with UNDO_STATUS as its source. Observers filter on isAffected(UndoStatus.class)
     * rather than on this key.
     */
    public static final Object UNDO_REDO = new NonModifyingEvent("Undo.UNDO_REDO");
    private static final ArrayList<UIHook> UNDO_ACTIONS = new ArrayList<>();
    private static final ArrayList<UIHook> REDO_ACTIONS = new ArrayList<>();

    /**
     * An empty type whose sole instance serves only as the event source, so observers can filter
     * stack changes by class.
     */
    public static class UndoStatus {
    }

    public static final UndoStatus UNDO_STATUS = new UndoStatus();

    private static void fireChangeEvt(EvdatorData md) {
        md.getEvents().changed(UNDO_STATUS, UNDO_REDO);
    }

    /**
     * Runs under the data write lock. When the stack is empty it returns without firing an event.
     * The cast requires that the inverse returned by a CompositeUndo be a CompositeUndo itself.
     */
    public static void undo(EvdatorData md) {
        try (final EvdatorData.WriteLock lock = md.lockWrite()) {
            if (!canUndo()) {
                return;
            }
            // pop the current state from the undo stack
            final UndoOp undoTo = STACK_UNDO.pop();
            // then perform the undo, whose result is the new current state
            final UndoOp currentState = undoTo.perform();
            // save the new current state in redo stack
            STACK_REDO.push((CompositeUndo)currentState);
            fireChangeEvt(md);
        }
    }

    /**
     * Undoes repeatedly until op itself has been undone, comparing by identity. Example: undo
     * stack A, B, C with C on top and op B pops C and then B, leaving A; redo receives C's inverse
     * and then B's, so B's ends on top. An op that is not on the stack drains it entirely. The
     * event fires even when nothing was popped.
     */
    public static void undoThrough(EvdatorData md, UndoOp op) {
        try (final EvdatorData.WriteLock lock = md.lockWrite()) {
            UndoOp lastUndone = null;
            while (canUndo() && lastUndone != op) {
                // pop the current state from the undo stack
                lastUndone = STACK_UNDO.pop();
                // then perform the undo, whose result is the new current state
                final UndoOp currentState = lastUndone.perform();
                // save the new current state in redo stack
                STACK_REDO.push((CompositeUndo)currentState);
            }
            fireChangeEvt(md);
        }
    }

    /**
     * Mirrors undo(): the inverse of the redone operation goes back onto the undo stack, and an
     * empty redo stack returns without an event.
     */
    public static void redo(EvdatorData md) {
        try (final EvdatorData.WriteLock lock = md.lockWrite()) {
            if (!canRedo()) {
                return;
            }
            // pop the current state from the redo stack
            final UndoOp redoTo = STACK_REDO.pop();
            // then perform the redo, whose result is the new current state
            final UndoOp currentState = redoTo.perform();
            // save the new current state on the undo stack
            STACK_UNDO.push((CompositeUndo)currentState);
            fireChangeEvt(md);
        }
    }

    /**
     * Redoes operations from the top of the redo stack down to and including op, which is matched
     * by identity. If op is absent, the whole redo stack is redone.
     */
    public static void redoThrough(EvdatorData md, UndoOp op) {
        try (final EvdatorData.WriteLock lock = md.lockWrite()) {
            UndoOp lastRedone = null;
            while (canRedo() && lastRedone != op) {
                // pop the current state from the redo stack
                lastRedone = STACK_REDO.pop();
                // then perform the redo, whose result is the new current state
                final UndoOp currentState = lastRedone.perform();
                // save the new current state on the undo stack
                STACK_UNDO.push((CompositeUndo)currentState);
            }
            fireChangeEvt(md);
        }
    }

    /**
     * Called only from end() when the outermost block finishes with a non-empty operation. A minor
     * operation leaves the redo stack intact, so earlier undone work can still be redone.
     */
    private static void pushNewOp(CompositeUndo op) {
        STACK_UNDO.push(op);
        // only a major operation invalidates the redo history
        if (op.isMajor()) {
            STACK_REDO.clear();
        }
    }

    /**
     * Stops recording into the current operation and discards the whole
     * undo and redo history.
     */
    public static void insertEntry_breakChain(EvdatorData md) {
        // ACCEPTING is cleared only when an operation is open. Later entries and nested begin()
        // calls in the same outer block are then ignored until the outermost end(), which finds
        // CURRENT_OP null and pushes nothing.
        if (canAccept()) {
            ACCEPTING = false;
        }
        STACK_UNDO.clear();
        STACK_REDO.clear();
        CURRENT_OP = null;
        fireChangeEvt(md);
    }

    /**
     * Has an empty body, but its callers still build their message strings before calling it.
     */
    private static void print(@SuppressWarnings("unused") String s) {
    }

    /**
     * Unlike accepting(), this ignores the innermost marker's recording flag. clearCurrentOp() and
     * end() use it because they must act inside non-recording blocks too.
     */
    private static boolean canAccept() {
        return ACCEPTING && CURRENT_OP != null;
    }

    public static boolean accepting() {
        return ACCEPTING && CURRENT_OP != null && CURRENT_OP_MARKERS.peek().recording;
    }

    /**
     * Entries are silently dropped unless accepting() holds. Accepted entries are appended to
     * CURRENT_OP in call order.
     */
    public static void insertEntry(EvdatorData md, UndoOp op) {
        if (!accepting()) {
            return;
        }
        print("insertEntry: " + op.toString());
        CURRENT_OP.insertEntry(op);
    }

    /**
     * Discards everything recorded so far in the open operation, even inside a non-recording
     * block. Without an open operation it does nothing.
     */
    public static void clearCurrentOp() {
        if (!canAccept()) {
            return;
        }
        CURRENT_OP.clear();
    }

    /**
     * position is CURRENT_OP.marker() taken at the matching begin(), and end(md, false) cancels
     * back to it. recording is the flag passed to begin().
     */
    private static record Marker(int position, boolean recording) {
    }

    public static void begin(String actionName) {
        begin(actionName, true);
    }

    /**
     * Only the outermost begin() names the operation, so the names given to nested begin() calls
     * are not used for it. While ACCEPTING is false no operation exists and the marker position is
     * 0. A marker is pushed on every call, so each begin() must be paired with exactly one end().
     */
    public static void begin(String actionName, boolean record) {
        if (CURRENT_OP == null && ACCEPTING) {
            CURRENT_OP = new CompositeUndo(actionName);
        }
        int marker = CURRENT_OP == null ? 0 : CURRENT_OP.marker();
        CURRENT_OP_MARKERS.push(new Marker(marker, record));
        if (canAccept()) {
            print("begin()");
        }
    }

    public static void end(EvdatorData md) {
        end(md, true);
    }

    /**
     * Pops before any check, so an end() without a matching begin() throws EmptyStackException.
     * With keepLast false, the open operation is cancelled back to the position saved by the
     * matching begin(), under the write lock. Only when the last marker is popped is the operation
     * detached. An empty operation is dropped without an event; otherwise it is completed, pushed
     * and announced.
     */
    public static void end(EvdatorData md, boolean keepLast) {
        final Marker lastMarker = CURRENT_OP_MARKERS.pop();
        if (CURRENT_OP_MARKERS.isEmpty()) {
            ACCEPTING = true;
        }
        if (!canAccept()) {
            return;
        }
        print("end()");
        if (!keepLast) {
            try (final EvdatorData.WriteLock lock = md.lockWrite()) {
                CURRENT_OP.cancel(lastMarker.position);
            }
        }
        if (CURRENT_OP_MARKERS.isEmpty()) {
            CompositeUndo op = CURRENT_OP;
            CURRENT_OP = null;
            if (!op.isEmpty()) {
                op.complete();
                pushNewOp(op);
                fireChangeEvt(md);
            }
        }
    }

    /**
     * Inserts an undo operation into the sequence of operations to be
     * committed to the undo stack when a major operation (CompositeUndo) is
     * completed. The inserted DelOp will be inverted when on the UndoStack
     * to an AddOp which will add back the delObjs to the Composite, and
     * those changes with the AddOp will be committed to the undo stack when
     * the major operation completes.
     */
    public static void insertUndoEntry_delete(EvdatorData md, Composite<?> parent, Collection<?> objs) {
        // DelOp keeps the given collection itself, so the caller must not reuse or modify it
        // afterwards.
        if (!accepting()) {
            return;
        }
        insertEntry(md, new DelOp(parent, objs));
    }

    /**
     * Checks accepting() first so the list wrapper is not built when the entry would be dropped.
     */
    public static void insertUndoEntry_delete(EvdatorData md, Composite<?> parent, Object... objs) {
        if (!accepting()) {
            return;
        }
        insertUndoEntry_delete(md, parent, Arrays.asList(objs));
    }

    /**
     * Inserts an AddOp entry for each object in the sequence of entries for a
     * Undo.begin... Undo.end() block.
     */
    public static void insertUndoEntry_add(EvdatorData md, Object... objs) {
        if (!accepting()) {
            return;
        }
        insertUndoEntry_add(md, Arrays.asList(objs));
    }

    /**
     * Looks up each child's current parent in md.hierarchy, so children must still be attached
     * when this is called. A child whose parent is not a Composite, including a null parent, gets
     * no entry. Each child gets its own single-element AddOp.
     */
    public static void insertUndoEntry_add(EvdatorData md, Collection<?> objs) {
        if (!accepting()) {
            return;
        }
        for (Object child : objs) {
            final Object parent = md.hierarchy.getParent(child);
            if (parent instanceof Composite cparent) {
                insertEntry(md, new AddOp(cparent, Arrays.asList(child)));
            }
        }
    }

    /**
     * Records the object's current index. Because InsertOp.perform() removes an object its parent
     * contains and inserts one it lacks, calling this after an insert makes undo remove the object
     * and redo put it back at the same index.
     */
    public static void insertUndoEntry_insert(EvdatorData md, Object obj) {
        if (!accepting()) {
            return;
        }

        final Object parent = md.hierarchy.getParent(obj);
        if (parent instanceof Composite) {
            // assign temp to get compile checking of proper generic types
            Composite<IMerlinObj> cparent = (Composite<IMerlinObj>)parent;
            insertEntry(md, new InsertOp<IMerlinObj>(cparent, Arrays.asList((IMerlinObj) obj), cparent.indexOf((IMerlinObj) obj)));
        }
    }

    /**
     * Meant for an object being removed at ix. When performed, the parent no longer contains the
     * object, so InsertOp re-inserts it at ix.
     */
    public static void insertUndoEntry_deletePreserveIx(EvdatorData md, Composite<IMerlinObj> parent, Object obj, int ix) {
        if (!accepting()) {
            return;
        }
        insertEntry(md, new InsertOp(parent, Arrays.asList(obj), ix));
    }

    /**
     * Inserts an UndoOp entry in the sequence of operations to be committed to
     * the undo stack when the next major operation (CompositeUndo) completes.
     * The inserted RestoreOp will be saved to the undo stack at the point of
     * the next major operation completing and will take a snapshot of the
     * current restore memento for the given set of objs and insert those into
     * the undo stack so that they can be undone. Position in the global stack
     * of undo operations will be in the order that it occurred relative to any
     * other undo operations.
     */
    public static void insertUndoEntry_restore(EvdatorData md, Collection<? extends IMerlinObj> objs) {
        // Adds one RestoreOp per object, in the collection's iteration order.
        if (!accepting()) {
            return;
        }
        for (IMerlinObj obj : objs) {
            insertUndoEntry_restore(md, obj);
        }
    }

    /**
     * The memento is captured at this moment, so this must be called before the object is
     * modified.
     */
    public static void insertUndoEntry_restore(EvdatorData md, IMerlinObj obj) {
        if (!accepting()) {
            return;
        }
        insertEntry(md, new RestoreOp(obj, obj.getRestoreObj()));
    }

    public static void insertUndoEntry_restore(EvdatorData md, IMerlinObj obj, boolean select) {
        if (!accepting()) {
            return;
        }
        insertEntry(md, new RestoreOp(obj, obj.getRestoreObj()));
    }

    /**
     * Uses a memento the caller captured earlier instead of reading the object's current state.
     */
    public static void insertUndoEntry_restore(EvdatorData md, IMerlinObj obj, Object momento) {
        if (!accepting()) {
            return;
        }
        insertEntry(md, new RestoreOp(obj, momento));
    }

    /**
     * PropRestoreOp.newOp captures the property's current value. If no value is present, the entry
     * is MAJOR_EMPTY_OP.
     */
    public static void insertUndoEntry_propRestore(EvdatorData md, IMerlinObj obj, TypedProp<?> prop) {
        if (!accepting()) {
            return;
        }
        insertEntry(md, PropRestoreOp.newOp(prop, obj));
    }

    /**
     * RestoreOp.isMajor() is false for the selection model, so an operation holding only selection
     * entries can be classed as minor.
     */
    public static void insertUndoEntry_restoreSelection(EvdatorData md) {
        if (!accepting()) {
            return;
        }
        insertEntry(md, new RestoreOp(md.selection, md.selection.getRestoreObj()));
    }

    public static final Icon ICON_UNDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Undo16.gif");
    /**
     * UndoAction is built during static initialization of this class and registers with
     * EvdatorApp.getApp().getData(), so Undo must not be initialized before the application data
     * exists.
     */
    public static final UIHook UI_HOOK_UNDO = new UIHook(new UndoAction(), Intl.intl("&Undo,Z,Undo last action,Undo last action"), ICON_UNDO, 16);

    private static class UndoAction extends AMerlinOp implements IEventObserver {

        public UndoAction() {
            EvdatorApp.getApp().getData().getEvents().addObserver(this);
            setEnabled(canUndo());
        }

        @Override
        public void run(EvdatorApp app, EvdatorData md) {
            Undo.undo(md);
        }

        @Override
        public void update(Events events) {
            // Reacts only to UNDO_REDO events on UNDO_STATUS. The hook's name is the bare
            // operation name, and both descriptions use the "Undo %s" form.
            if (events.isAffected(UndoStatus.class)) {
                setEnabled(canUndo());
                UI_HOOK_UNDO.setName(getUndoName(false));
                final String desc = getUndoName(true);
                UI_HOOK_UNDO.setShortDesc(desc);
                UI_HOOK_UNDO.setLongDesc(desc);
            }
        }
    }

    /**
     * Backs dropdown and menu entries. Running it undoes everything down to and including the
     * operation it was built with.
     */
    private static class UndoThroughOp extends AMerlinOp {

        private final UndoOp d_op;

        public UndoThroughOp(UndoOp op) {
            d_op = op;
        }

        @Override
        public void run(EvdatorApp app, EvdatorData vd) {
            Undo.undoThrough(vd, d_op);
        }
    }

    public static final UIHook UI_HOOK_UNDO_MAJOR = new UIHook(new UndoThroughMajorAction(), Intl.intl("&Undo Edit,-,Undo last edit,Undo last edit"), ICON_UNDO, 16);

    static {
        // Binds Ctrl+Shift+Z, passing the integer code of JavaFX KeyCode.Z as the Swing key code.
        UI_HOOK_UNDO_MAJOR.setKeyStroke(KeyStroke.getKeyStroke(KeyCode.Z.getCode(), InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
    }

    /**
     * Undoes through the most recent major operation on the undo stack, taking any newer minor
     * operations with it. Example: stack M1, m2, m3 with m3 on top and only M1 major pops m3, m2
     * and then M1. It is disabled and shows the generic label while no major operation exists.
     */
    private static class UndoThroughMajorAction extends AMerlinOp implements IEventObserver {

        public UndoThroughMajorAction() {
            EvdatorApp.getApp().getData().getEvents().addObserver(this);
        }

        @Override
        public void run(EvdatorApp app, EvdatorData vd) {
            Undo.undoThrough(vd, lastMajor());
        }

        @Override
        public void update(Events events) {
            if (events.isAffected(UndoStatus.class)) {
                final CompositeUndo op = lastMajor();
                setEnabled(op != null);
                if (op != null) {
                    final String newName = String.format(Intl.intl("Undo %s"), op.getName());
                    UI_HOOK_UNDO_MAJOR.setName(newName);
                    UI_HOOK_UNDO_MAJOR.setShortDesc(newName);
                    UI_HOOK_UNDO_MAJOR.setLongDesc(newName);
                } else {
                    UI_HOOK_UNDO_MAJOR.setName(Intl.intl("Undo Edit"));
                    UI_HOOK_UNDO_MAJOR.setShortDesc(Intl.intl("Undo last edit"));
                    UI_HOOK_UNDO_MAJOR.setLongDesc(Intl.intl("Undo last edit"));
                }
            }
        }

        /**
         * Scans from the end of toList(), which this code treats as the top of the stack, just as
         * the dropdowns skip the last element because UI_HOOK_UNDO stands for it. Returns null
         * when no operation is major.
         */
        private static CompositeUndo lastMajor() {
            final List<CompositeUndo> ops = STACK_UNDO.toList();
            for (int i = ops.size() - 1; i >= 0; i--) {
                final CompositeUndo op = ops.get(i);
                if (op.isMajor()) {
                    return op;
                }
            }
            return null;
        }
    }

    /**
     * Rebuilds its action list on each UndoStatus event. Example: undo list A, B, C with C on top
     * gives the entries UI_HOOK_UNDO (for C), then B, then A. Choosing A undoes C, B and A in
     * turn.
     */
    public static class UndoDropdownButton extends DropDownButton implements IEventObserver {

        public UndoDropdownButton(EvdatorData vd) {
            super(Collections.singleton(UI_HOOK_UNDO), 3);
            vd.getEvents().addObserver(this);
        }

        @Override
        public void update(Events events) {
            if (events.isAffected(UndoStatus.class)) {
                final List<CompositeUndo> undoList = STACK_UNDO.toList();
                final List<UIHook> hooks = new ArrayList<>(undoList.size());
                hooks.add(UI_HOOK_UNDO);
                // add history stack starting from most recent
                for (int i = undoList.size() - 2; i >= 0; i--) {
                    CompositeUndo op = undoList.get(i);
                    UIHook hook = new UIHook(new UndoThroughOp(op), op.getName(), ICON_UNDO, 16);
                    String desc = String.format(Intl.intl("Undo %s"), op.getName());
                    hook.setShortDesc(desc);
                    hook.setLongDesc(desc);
                    hooks.add(hook);
                }
                setAvailableActions(hooks);
            }
        }
    }

    public static final Icon ICON_REDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Redo16.gif");
    public static final UIHook UI_HOOK_REDO = new UIHook(new RedoAction(), Intl.intl("&Redo,Y,Redo last action,Redo last action"), ICON_REDO, 16);

    private static class RedoAction extends AMerlinOp implements IEventObserver {

        public RedoAction() {
            EvdatorApp.getApp().getData().getEvents().addObserver(this);
            setEnabled(canRedo());
        }

        @Override
        public void run(EvdatorApp app, EvdatorData md) {
            Undo.redo(md);
        }

        @Override
        public void update(Events events) {
            if (events.isAffected(UndoStatus.class)) {
                setEnabled(canRedo());
                UI_HOOK_REDO.setName(getRedoName(false));
                final String desc = getRedoName(true);
                UI_HOOK_REDO.setShortDesc(desc);
                UI_HOOK_REDO.setLongDesc(desc);
            }
        }
    }

    private static class RedoThroughOp extends AMerlinOp {

        private final UndoOp d_op;

        public RedoThroughOp(UndoOp op) {
            d_op = op;
        }

        @Override
        public void run(EvdatorApp app, EvdatorData vd) {
            Undo.redoThrough(vd, d_op);
        }
    }

    public static final UIHook UI_HOOK_REDO_MAJOR = new UIHook(new RedoThroughMajorAction(), Intl.intl("&Redo Edit,-,Redo last edit,Redo last edit"), ICON_REDO, 16);

    static {
        // Binds Ctrl+Shift+Y, using the JavaFX KeyCode.Y integer as the Swing key code.
        UI_HOOK_REDO_MAJOR.setKeyStroke(KeyStroke.getKeyStroke(KeyCode.Y.getCode(), InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
    }

    /**
     * Redoes through the most recent major operation on the redo stack, along with any newer minor
     * ones. It is disabled when the redo stack holds no major operation.
     */
    private static class RedoThroughMajorAction extends AMerlinOp implements IEventObserver {

        public RedoThroughMajorAction() {
            EvdatorApp.getApp().getData().getEvents().addObserver(this);
        }

        @Override
        public void run(EvdatorApp app, EvdatorData vd) {
            Undo.redoThrough(vd, lastMajor());
        }

        @Override
        public void update(Events events) {
            if (events.isAffected(UndoStatus.class)) {
                final CompositeUndo op = lastMajor();
                setEnabled(op != null);
                if (op != null) {
                    final String newName = String.format(Intl.intl("Redo %s"), op.getName());
                    UI_HOOK_REDO_MAJOR.setName(newName);
                    UI_HOOK_REDO_MAJOR.setShortDesc(newName);
                    UI_HOOK_REDO_MAJOR.setLongDesc(newName);
                } else {
                    UI_HOOK_REDO_MAJOR.setName(Intl.intl("Redo Edit"));
                    UI_HOOK_REDO_MAJOR.setShortDesc(Intl.intl("Redo last edit"));
                    UI_HOOK_REDO_MAJOR.setLongDesc(Intl.intl("Redo last edit"));
                }
            }
        }

        /**
         * Scans the redo list from its end, the same way the undo-side lastMajor() does, and
         * returns null when nothing is major.
         */
        private static CompositeUndo lastMajor() {
            final List<CompositeUndo> redos = STACK_REDO.toList();
            for (int i = redos.size() - 1; i >= 0; i--) {
                CompositeUndo op = redos.get(i);
                if (op.isMajor()) {
                    return op;
                }
            }
            return null;
        }
    }

    /**
     * Mirrors UndoDropdownButton: UI_HOOK_REDO comes first, then one RedoThroughOp per older redo
     * operation, newest first.
     */
    public static class RedoDropdownButton extends DropDownButton implements IEventObserver {

        public RedoDropdownButton(EvdatorData vd) {
            super(Collections.singleton(UI_HOOK_REDO), 3);
            vd.getEvents().addObserver(this);
        }

        @Override
        public void update(Events events) {
            if (events.isAffected(UndoStatus.class)) {
                final List<CompositeUndo> redoList = STACK_REDO.toList();
                final List<UIHook> hooks = new ArrayList<>(redoList.size());
                hooks.add(UI_HOOK_REDO);
                // add history stack starting from most recent
                for (int i = redoList.size() - 2; i >= 0; i--) {
                    CompositeUndo op = redoList.get(i);
                    UIHook hook = new UIHook(new RedoThroughOp(op), op.getName(), ICON_REDO, 16);
                    String desc = String.format(Intl.intl("Redo %s"), op.getName());
                    hook.setShortDesc(desc);
                    hook.setLongDesc(desc);
                    hooks.add(hook);
                }
                setAvailableActions(hooks);
            }
        }
    }

    /**
     * What an operation can do.
     */
    public static interface UndoOp {
        UndoOp perform(); // always returns the internal UndoOp that inverts
                          // this one

        boolean isMajor();
    }

    /**
     * Helper function that will takings a serializable object and return the
     * byte array representation.
     */
    private static byte[] getBytesForObject(Serializable s) {

        // If writing fails, the stack trace is printed and whatever bytes were written so far are
        // returned, possibly none.
        ByteArrayOutputStream osMemState = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(osMemState);
            oos.writeObject(s);
            oos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return osMemState.toByteArray();
    }

    /**
     * Helper function that will take a byte array that represents a
     * Serializable object and return the proper Object instance thereof.
     */
    public static Serializable getObjectFromBytes(byte[] bytes) {
        // Returns null after printing the stack trace when reading fails or the class cannot be
        // found.
        ByteArrayInputStream isMemState = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(isMemState);
            return (Serializable) ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds the set of objects to a Composite.
     */
    public static class AddOp implements UndoOp {

        private final Composite<?> d_addTo;
        private final Collection<?> d_objs;

        public AddOp(Composite<?> addTo, Collection<?> objs) {
            d_addTo = addTo;
            d_objs = objs;
        }

        @Override
        public UndoOp perform() {
            UndoOp undo = new DelOp(d_addTo, d_objs);
            d_addTo.addAll((Collection)d_objs);
            return undo;
        }

        @Override
        public boolean isMajor() {
            return true;
        }

        @Override
        public String toString() {
            // Reports only the parent's name and the object count, not the objects themselves.
            return getClass().getName() + "[addTo=" + d_addTo.getName() + ",|objs|=" + d_objs.size() + "]";
        }
    }

    /**
     * perform() is its own inverse: it removes the objects when the parent holds them and inserts
     * them at d_ix when it does not. The inverse is therefore an InsertOp with the same parent,
     * objects and index.
     */
    public static class InsertOp<T extends IMerlinObj> implements UndoOp {

        private final Composite<? super T> d_parent;
        private final Object d_objects;
        private final int d_ix;

        public InsertOp(Composite<? super T> parent, Collection<? extends IMerlinObj> objs, int ix) {
            // Evaluated only when assertions are enabled. It checks that the parent's filter
            // accepts every object.
            assert objs.stream().allMatch(o -> parent.getFilter().test(o));
            d_parent = parent;
            // A one-element collection is stored as its sole element and anything else as the
            // collection. A list of one item is kept as the item, while a list of two, or an empty
            // one, is kept as the list.
            d_objects = objs.size() == 1 ? objs.iterator().next() : objs;
            d_ix = ix;
        }

        protected Collection<? extends IMerlinObj> getObjs() {
            return d_objects instanceof Collection ? (Collection<IMerlinObj>) d_objects : Collections.singletonList((IMerlinObj)d_objects);
        }

        @Override
        public UndoOp perform() {
            UndoOp undo = new InsertOp<T>(d_parent, (Collection)getObjs(), d_ix);

            final Collection<? extends IMerlinObj> objs = getObjs();
            // An empty collection leaves the parent unchanged, but the inverse is still returned.
            if (objs.isEmpty()) {
                return undo;
            }

            final IMerlinObj first = objs.iterator().next();
            // Only the first object's membership decides, so every object is removed or inserted
            // together.
            if (d_parent.contains(first)) {
                // remove the obj(s)
                d_parent.removeAll(objs);
            } else {
                // insert the obj(s)
                d_parent.insert(objs, d_ix);
            }
            return undo;
        }

        @Override
        public boolean isMajor() {
            return true;
        }
    }

    /**
     * Removes the set of objects from a Composite.
     */
    public static class DelOp implements UndoOp {

        private final Composite<?> d_delFrom;
        private final Collection<?> d_objs;

        public DelOp(Composite<?> delFrom, Collection<?> objs) {
            d_delFrom = delFrom;
            d_objs = objs;
        }

        @Override
        public UndoOp perform() {
            d_delFrom.removeAll((Collection)d_objs);
            return new AddOp(d_delFrom, d_objs);
        }

        @Override
        public boolean isMajor() {
            return true;
        }

        @Override
        public String toString() {
            return getClass().getName() + "[delFrom=" + d_delFrom.getName() + ",|objs|=" + d_objs.size() + "]";
        }
    }

    /**
     * Restores the object momento.
     */
    public static class RestoreOp implements UndoOp {

        private final IMerlinObj d_obj;
        private final Object d_momento;

        public RestoreOp(IMerlinObj obj, Object momento) {
            d_obj = obj;
            d_momento = momento;
        }

        public IMerlinObj getObj() {
            return d_obj;
        }

        public Object getMomento() {
            return d_momento;
        }

        @Override
        public RestoreOp perform() {
            // capture current momento
            final RestoreOp undo = new RestoreOp(d_obj, d_obj.getRestoreObj());
            d_obj.restoreFrom(d_momento);
            return undo;
        }

        @Override
        public boolean isMajor() {
            // Restoring the selection model is minor, and every other object's restore is major.
            return !(d_obj instanceof MerlinSelectionModel);
        }

        @Override
        public String toString() {
            return getClass().getName() + "[obj=" + d_obj.getClass().getName() + ",momento=" + d_momento.getClass().getName() + "]";
        }
    }

    /**
     * Restores the restoction state of a given property from a given CompositeElement.
     */
    public static class PropRestoreOp<PropT> implements UndoOp {

        private final TypedProp<PropT> d_prop;
        private final IMerlinObj d_obj;
        private final PropT d_val;

        private PropRestoreOp(TypedProp<PropT> prop, IMerlinObj ce, PropT val) {
            d_prop = prop;
            d_obj = ce;
            d_val = val;
        }

        public static <PropT> UndoOp newOp(TypedProp<PropT> prop, IMerlinObj ce) {
            final PropValue<PropT> val = ce.getWithDetails(prop);
            // These checks run only with assertions enabled. They require a supported, uniform
            // value on the object itself.
            assert val.isSupported() : String.format("Attempted to get unsupported property, %s, from a %s. %s should only be used when the object locally supports the property.", prop.key.toString(), ce.getClass().getSimpleName(), PropRestoreOp.class.getSimpleName());
            assert val.isUniform() : String.format("Property, %s, was non-uniform when retrieved from a %s. %s should only be used when the object locally supports the property.", prop.key.toString(), ce.getClass().getSimpleName(), PropRestoreOp.class.getSimpleName());
            // An absent value yields the shared MAJOR_EMPTY_OP instead of a PropRestoreOp, so undo
            // of that entry changes nothing.
            return val.isPresent() ? new PropRestoreOp<>(prop, ce, val.get()) : MAJOR_EMPTY_OP;
        }

        @Override
        public UndoOp perform() {
            // Captures the current value before overwriting it. If that value is absent, the
            // inverse is MAJOR_EMPTY_OP and a later redo leaves the property as it is.
            final UndoOp undo = PropRestoreOp.newOp(d_prop, d_obj);
            d_obj.set(d_prop, d_val);
            return undo;
        }

        @Override
        public boolean isMajor() {
            return true;
        }
    }

    /**
     * Shared instances. Performing either returns itself, so the entry stays in place through undo
     * and redo and keeps its major or minor flag.
     */
    public static final UndoOp MAJOR_EMPTY_OP = new EmptyOp(true);
    public static final UndoOp MINOR_EMPTY_OP = new EmptyOp(false);

    public static class EmptyOp implements UndoOp {

        private final boolean d_major;

        public EmptyOp(boolean major) {
            d_major = major;
        }

        @Override
        public UndoOp perform() {
            return this;
        }

        @Override
        public boolean isMajor() {
            return d_major;
        }
    }

    /**
     * Rebuilds the menu on every UndoStatus event. With one operation the menu holds only
     * UI_HOOK_UNDO, because the loop starts at index -1. With none it is empty and disabled.
     */
    public static class RecentUndosAction implements IEventObserver {

        private final JMenu d_topMenu = new JMenu(Intl.intl("Undo"));

        public RecentUndosAction(EvdatorData vd) {
            vd.getEvents().addObserver(this);
        }

        public JMenu getMenu() {
            return d_topMenu;
        }

        @Override
        public void update(Events events) {
            if (events.isAffected(UndoStatus.class)) {
                updateMenu();
            }
        }

        private void updateMenu() {
            d_topMenu.removeAll();
            final List<CompositeUndo> undoList = STACK_UNDO.toList();
            if (!undoList.isEmpty()) {
                d_topMenu.add(UI_HOOK_UNDO);
            }
            // add history stack starting from most recent
            for (int i = undoList.size() - 2; i >= 0; i--) {
                CompositeUndo op = undoList.get(i);
                UIHook hook = new UIHook(new UndoThroughOp(op), op.getName(), ICON_UNDO, 16);
                String desc = String.format(Intl.intl("Undo %s"), op.getName());
                hook.setShortDesc(desc);
                hook.setLongDesc(desc);
                d_topMenu.add(hook);
            }
            d_topMenu.setEnabled(!undoList.isEmpty());
        }
    }

    /**
     * Mirrors RecentUndosAction for the redo stack, using RedoThroughOp entries and UI_HOOK_REDO
     * at the top.
     */
    public static class RecentRedosAction implements IEventObserver {

        private final JMenu d_topMenu = new JMenu(Intl.intl("Redo"));

        public RecentRedosAction(EvdatorData vd) {
            vd.getEvents().addObserver(this);
        }

        public JMenu getMenu() {
            return d_topMenu;
        }

        @Override
        public void update(Events events) {
            if (events.isAffected(UndoStatus.class)) {
                updateMenu();
            }
        }

        private void updateMenu() {
            d_topMenu.removeAll();
            final List<CompositeUndo> redoList = STACK_REDO.toList();
            if (!redoList.isEmpty()) {
                d_topMenu.add(UI_HOOK_REDO);
            }
            // add history stack starting from most recent
            for (int i = redoList.size() - 2; i >= 0; i--) {
                CompositeUndo op = redoList.get(i);
                UIHook hook = new UIHook(new RedoThroughOp(op), op.getName(), ICON_REDO, 16);
                String desc = String.format(Intl.intl("Redo %s"), op.getName());
                hook.setShortDesc(desc);
                hook.setLongDesc(desc);
                d_topMenu.add(hook);
            }
            d_topMenu.setEnabled(!redoList.isEmpty());
        }
    }
}
