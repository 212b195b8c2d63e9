/*
 * Provides a "Show Tagged Objects..." command, both in the context menu and as a keyboard
 * shortcut, which is enabled only while the selection contains tags. Running it opens a dialog
 * seeded with the selected tags. Depending on the chosen mode, it then replaces the selection with
 * the matching objects as one undoable step, or opens a modeless list of them. `getDialogCallback`
 * tells the dialog which objects can be tagged and what tags each carries, and the `getObjs*`
 * helpers reuse it to apply the dialog's matching rules outside the dialog.
 */
package evdator.feature.tags;

import static evdator.Intl.intl;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import thunderheadeng.gui.dialogs.ShowObjectsDialog;
import thunderheadeng.gui.dialogs.ShowTaggedObjsDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.SelectionObserver;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.gui.ContextMenuUtils;
import evdator.gui.EvdatorObjsList;

/**
 * Displays a list of tagged objects given the currently selected tags.
 */
class ShowTaggedObjects implements IContextMenuItem, IEventObserver, IHotkey<UIHook>
{
	/**
	 * One hook serves both the menu item and the shortcut, so enabling or disabling it affects
	 * both.
	 */
	private final UIHook hook = new UIHook(new ShowTagged(), intl("Show Tagged Objects..."));
	
	private final Shortcut<UIHook> shortcut = new Shortcut<>(new ShortcutInfo("showTaggedObjects",
		 ShortcutInfo.Category.SELECTION), hook);

	public ShowTaggedObjects()
   {
	}
	
	@Override
	public void addContextMenuItem(GroupedSequence root)
	{
		// Places the command in the context menu's ENABLE_SELECT group.
		root.getNode(ContextMenuUtils.ContextMenuNode.ENABLE_SELECT.id).add(hook);
	}

	@Override
	public Shortcut<UIHook> getKeyboardShortcut()
	{
		return shortcut;
	}

	@Override
	public boolean isHeadless()
	{
		return true;
	}
	
	@Override
	public void update(Events events)
	{
		// Reacts only to selection events, enabling the command when anything in the selection, at
		// any depth, is a Tag.
		if (SelectionObserver.isSelectionEvent(events))
		{
			EvdatorData md = EvdatorApp.getApp().getData();
			hook.setEnabled(! md.selection.isDeepEmpty(Tag.class));
		}
	}
	
	public static ShowTaggedObjsDialog.ICallback<IMerlinObj, Tag> getDialogCallback(EvdatorData vd)
	{
		return new ShowTaggedObjsDialog.ICallback<IMerlinObj, Tag>()
		{
			public Collection<? extends IMerlinObj> getAllTaggable()
			{
			   // Candidates are the data's children, flattened to the objects that define TAGS
			   // locally.
			   Collection<? extends IMerlinObj> compObjs = vd.getChildren();
			   return CompElementActions.flattenToLocallyDefined(EvdatorData.TAGS, compObjs);
			}
			
			@Override
			public Set<? extends Tag> getTags(IMerlinObj obj)
			{
			   // An object with no tags yields an empty set rather than nothing.
			   return obj.getWithDetails(EvdatorData.TAGS).orElse(Collections.emptySet());
			}
		};
	}
	
	private static class ShowTagged extends AMerlinOp
	{
		/**
		 * Created on the first run and reused afterward, so the dialog's settings carry over
		 * between runs.
		 */
		private ShowTaggedObjsDialog d_optionsDlg = null;
		
		@Override
		public void run(EvdatorApp app, EvdatorData md)
		{
			if (d_optionsDlg == null)
				d_optionsDlg = new ShowTaggedObjsDialog(app.getActiveFrame());
			IFilteredCollection<Tag> selectedTags = md.selection.flatten(Tag.class);
			d_optionsDlg.setTags(selectedTags, NamedMerlinObj::getName);
			// Cancelling leaves the selection and data untouched.
			if (d_optionsDlg.doModal() != 1)
				return;
			
			Set<? extends IMerlinObj> objs = d_optionsDlg.getTaggedObjs(getDialogCallback(md),
				selectedTags);
			switch (d_optionsDlg.getShowMode())
			{
				case SELECT:
					// The previous selection is recorded for undo before it is cleared, so one
					// undo restores it.
					try (EvdatorData.WriteLock lock = md.lockWrite())
					{
						Undo.begin(intl("Select Tagged Objects"));
						Undo.insertUndoEntry_restoreSelection(md);
						md.selection.clear();
						md.selection.selectAll(objs);
						Undo.end(md);
					}
					break;
				case LIST:
				{
					// The list title combines the combine mode's description with the selected tag
					// names.
					String title = generateTitle(md, d_optionsDlg.getTagsCombine().desc);
					showTaggedObjects(app.getActiveFrame(), title, md, objs);
					break;
				}
				default:
					break;
			}
		}
		
		private String generateTitle(EvdatorData md, String prefix)
		{
			// Names are gathered into a set, so a repeated name is listed once.
			Set<String> tags = md.selection.flatten(Tag.class).stream().map((tag) -> tag.getName())
				.collect(Collectors.toSet());
			String joinedTags = StringTagsUtil.format(tags);
			return String.format(intl("Tagged Objects: %1$s %2$s"), prefix, joinedTags);
		}
	}

	/**
	 * Each of these four helpers builds a fresh callback for the given data and differs only in
	 * the matching rule it delegates to.
	 */
	static LinkedIdentityHashSet<? extends IMerlinObj> getObjsAny(EvdatorData md, Set<Tag> selectedTags)
	{
		return ShowTaggedObjsDialog.getObjsAny(getDialogCallback(md), selectedTags);
	}

	static LinkedIdentityHashSet<? extends IMerlinObj> getObjsAll(EvdatorData md, Set<Tag> selectedTags)
	{
		return ShowTaggedObjsDialog.getObjsAll(getDialogCallback(md), selectedTags);
	}

	static LinkedIdentityHashSet<? extends IMerlinObj> getObjsOnly(EvdatorData md, Set<Tag> selectedTags)
	{
		return ShowTaggedObjsDialog.getObjsOnly(getDialogCallback(md), selectedTags);
	}

	static LinkedIdentityHashSet<? extends IMerlinObj> getObjsExact(EvdatorData md, Set<Tag> selectedTags)
	{
		return ShowTaggedObjsDialog.getObjsExact(getDialogCallback(md), selectedTags);
	}

   public static void showTaggedObjects(Window parent, String title, EvdatorData md,
		Collection<? extends IMerlinObj> objs)
	{
		// Shown modeless so the user can keep working while the list stays open.
		ShowObjectsDialog<IMerlinObj> dlg = new ShowObjectsDialog<>(parent, title, new EvdatorObjsList(md,
			intl("Select Tagged Objects"), true, true, objs));
		dlg.doModeless();
	}
}
