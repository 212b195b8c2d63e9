package evdator.feature.tags;

import static evdator.Intl.intl;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

/**
 * Operations for adding or removing multiple tags at once, where each entity can have a different set
 * of tags, so the result set can be different for each entity.
 */
public class MixedTagsAddOp
{
   public static final UIHook UI_HOOK_ADD = new UIHook(new AddTagsOp(), intl("Add Tags"));
   public static final UIHook UI_HOOK_REMOVE = new UIHook(new RemoveTagsOp(), intl("Remove Tags"));
   
   public static class AddTagsOp extends AMerlinOp
   {
      @Override
      public void run(EvdatorApp app, EvdatorData md)
      {
         modifyTags(app, md, intl("Add Tags"), (vd, strTags) -> TagsUtil.getOrCreateTags(strTags, vd),
            (oldTags, modTags) -> {
               // With no old tags the modification set itself is returned and shared.
               if (oldTags.isEmpty())
                  return modTags;
               // Returning the same old instance signals "no change" to the identity check in
               // modifyTags.
               if (oldTags.containsAll(modTags))
                  return oldTags;
               LinkedIdentityHashSet<Tag> result = new LinkedIdentityHashSet<>(oldTags);
               result.addAll(modTags);
               return result;
            });
      }
   }
   
   public static class RemoveTagsOp extends AMerlinOp
   {
      @Override
      public void run(EvdatorApp app, EvdatorData md)
      {
         modifyTags(app, md, intl("Remove Tags"), (vd, strTags) -> TagsUtil.getExistingTags(strTags, vd,
            (strTag) -> {}), (oldTags, modTags) -> {
               // Returns the old instance unchanged when none of the tags are present.
               if (oldTags.isEmpty() || modTags.stream().noneMatch(oldTags::contains))
                  return oldTags;
               LinkedIdentityHashSet<Tag> result = new LinkedIdentityHashSet<>(oldTags);
               result.removeAll(modTags);
               // An empty result becomes the shared empty set instead of a new empty collection.
               return result.isEmpty() ? Collections.emptySet() : result;
            });
      }
   }
   
   /**
    * Adds/removes the tags specified by the user to the tags set of all selected objects.
    * 
    * @param app   Top-level app.
    * @param md    Current {@link EvdatorData}.
    * @param title Title of the dialog and operation.
    * @param convertModTags Function that converts/creates the input string tags to {@link Tag}s specific to the
    * action (adding or removing).
    * @param modifyTags Function to modify an object's tags, given the old tags and the modification tags.
    */
   public static void modifyTags(EvdatorApp app, EvdatorData md, String title,
      BiFunction<EvdatorData, Set<String>, Set<Tag>> convertModTags,
      BiFunction<Set<Tag>, Set<Tag>, Set<Tag>> modifyTags)
   {
      ModifyMixedTagsDlg editTagsDlg = new ModifyMixedTagsDlg(app.getActiveFrame(), title);
      // Anything other than 1 is a cancel; nothing is locked or recorded.
      if (editTagsDlg.doModal() != 1)
         return;
      Set<String> strTags = editTagsDlg.tags.getValue();
      try (EvdatorData.WriteLock lock = md.lockWrite())
      {
         // Cache to hold tags sets for entities that have exactly the same values.
         Map<Set<Tag>,Set<Tag>> tagsCache = new HashMap<>();
         
         Set<IMerlinObj> getObjs = md.selection.getSelected(IMerlinObj.class);
         Undo.begin(title);
         // Conversion runs inside the undo block, so tags created while adding are undone with the
         // operation.
         Set<Tag> modTags = convertModTags.apply(md, strTags);
         // An empty set records an empty undo step and changes nothing.
         if (! modTags.isEmpty())
         {
            // Keep actual entities only.
            List<IMerlinObj> modObjs = CompElementActions.flattenToLocallyDefined(EvdatorData.TAGS, getObjs);
            List<Pair<IMerlinObj, Set<Tag>>> modifications = new ArrayList<>(modObjs.size());
            for (IMerlinObj obj : modObjs)
            {
               Set<Tag> oldTags = obj.getWithDetails(EvdatorData.TAGS).orElse(Collections.emptySet());
               Set<Tag> newTags = modifyTags.apply(oldTags, modTags);
               // Identity, not equality: the modify functions return the old instance exactly when
               // nothing changed.
               if (oldTags == newTags)
                  continue;
               // Equal result sets are collapsed to one instance that is shared by all objects
               // holding them.
               Set<Tag> replTags = tagsCache.computeIfAbsent(newTags, t -> t);
               modifications.add(new Pair<>(obj, replTags));
            }
            // Record changes for undo first, then apply.
            if (! modifications.isEmpty())
            {
               // All undo entries are inserted before any value is set, so each entry keeps the
               // pre-change tags.
               modifications.stream().map(p -> p.v1)
                  .forEach(o -> o.insertUndoEntry_propRestore(EvdatorData.TAGS));
               for (var entry : modifications)
                  entry.v1.set(EvdatorData.TAGS, entry.v2);
            }
         }
         Undo.end(md);
      }
   }
   
   public static class ModifyMixedTagsDlg extends guiDialog
   {
      private static final long serialVersionUID = 1L;
      
      private final TagsField tags = new TagsField();
      
      public ModifyMixedTagsDlg(Window owner, String title)
      {
         super(owner, title, 9);
         
         // The field must hold at least one tag, so the dialog cannot be confirmed empty.
         tags.setEmptyAllowed(false);
         tags.setNullAllowed(false);
         
         GridBagHelper gb = new GridBagHelper(getDialogPane());
         gb.addRow(intl("Tags:"), tags, 1.0, 0);
         gb.finalizeRows();
         
         setResizable(true);
      }
   }
}
