/*
 * Lets the user open the file behind a selected results text node. The single UIHook is offered
 * both in the results context menu and as a double-click action. update keeps it enabled only
 * while exactly one text node is selected, and rechecks this on selection change, model reset and
 * model load. OpenFile reads the node's path and reports a missing file. Otherwise it hands the
 * file to the desktop's open action, or prints the path when that action is unavailable.
 */
package evdator.feature.results;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;
import evdator.gui.ContextMenuUtils;
import evdator.gui.guiUtil;

/**
 * Opens the file of the selected results text (the log or a text output) in the system's viewer, from
 * the context menu or by a double click. Where the system has no viewer, the file's path is printed.
 */
class OpenFileAction implements IContextMenuItem, IDefaultAction, IEventObserver
{
    final UIHook openFile = new UIHook(new OpenFile(), Intl.intl("Open File"), ResultsDataComp.icon_fileText);

    /**
     * Starting disabled keeps both the menu item and a double click from running before update has
     * seen a selection.
     */
    public OpenFileAction()
    {
        // enabled by the selection
        openFile.setEnabled(false);
    }

    @Override
    public void addContextMenuItem(GroupedSequence root)
    {
        root.getNode(ContextMenuUtils.ContextMenuNode.RESULTS.id).add(110, openFile);
    }

    @Override
    public Collection<UIHook> getDoubleClickActions()
    {
        // IDefaultAction.runFirst runs the first enabled hook across all components, so this hook
        // takes a double click only while update has enabled it.
        return List.of(openFile);
    }

    @Override
    public void update(Events events)
    {
        IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
        if (changelog.containsChange(EvdatorData.SELECTION_CHANGED) ||
                changelog.containsChange(EvdatorData.MODEL_RESET) ||
                changelog.containsChange(EvdatorData.MODEL_LOADED))
        {
            EvdatorData md = EvdatorApp.getAppData();
            // A null model also leaves the hook disabled.
            openFile.setEnabled(md != null && md.selection.isSingleExclusive(DataNode.TextData.class));
        }
    }

    private static class OpenFile extends AMerlinOp
    {
        @Override
        public void run(EvdatorApp app, EvdatorData md)
        {
            // Taking the first element relies on the enabling rule of exactly one exclusively
            // selected text node.
            DataNode.TextData text = md.selection.<DataNode.TextData>getSelected(DataNode.TextData.class).iterator().next();
            File file = new File(text.get(DataNode.TextData.STR_PATH));
            if (!file.isFile())
            {
                guiUtil.showError(app, Intl.intl("Open File"), String.format(Intl.intl("The file %s does not exist."), file), null);
                return;
            }
            // Both checks are needed, because a desktop may exist yet lack the open action. An
            // IOException from the viewer is shown as an error rather than thrown.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
            {
                try
                {
                    Desktop.getDesktop().open(file);
                }
                catch (IOException e)
                {
                    guiUtil.showError(app, Intl.intl("Open File"), String.format(Intl.intl("Could not open %s"), file), e);
                }
                return;
            }
            System.out.println(String.format(Intl.intl("Open file: %s"), file));
        }
    }
}
