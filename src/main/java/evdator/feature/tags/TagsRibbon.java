/*
 * Adds a tags row to the name ribbon of the selection editor when the selected objects share the
 * TAGS property. The row holds a TagsField bound to TAGS through TagsPropConnection, plus minus
 * and plus buttons that run the remove and add tag operations. Committing the field turns the
 * typed names into Tag objects, creating any missing ones, and assigns them to the selected
 * objects inside one undo step. Loading shows the common tag set, or the mixed marker when the
 * objects differ.
 */
package evdator.feature.tags;

import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.KeyStroke;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.CompElementActions;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.INameRibbonPropProvider;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;

public class TagsRibbon implements INameRibbonPropProvider {

    @Override
    public boolean isEnabled(Set<TypedProp<?>> shared,
            Set<TypedProp<?>> unshared) {
        // Only the shared set counts. If some selected objects lack TAGS, the row is not offered.
        return shared.contains(EvdatorData.TAGS);
    }

    @Override
    public void addPropAdders(GroupedSequence adders) {
        // The adder is placed at position 5 in the grouped sequence of ribbon adders.
        adders.add(5, (INameRibbonPropProvider.INameRibbonPropAdder)TagsRibbon::addTagsProp);
    }
    
    private static void addTagsProp(SelectionEditorPanel.EditorPanel panel, GridBagHelper gb) {
        TagsField tagEditor = new TagsField();
        tagEditor.setRequestFocusOnFailedValidate(false);
        tagEditor.setColumns(10);
        panel.addConnection(new TagsPropConnection(EvdatorData.TAGS, tagEditor));
        
        JButton addBtn = new JButton("+");
        addBtn.setToolTipText(Intl.intl("Adds tags to the selected objects. Tags are specified in a separate window."));
        addBtn.setMargin(new Insets(0, 0, 0, 0));
        addBtn.addActionListener(e-> {
            UIHook.run(UIHook.getComponent(e), "Add Tags", MixedTagsAddOp.UI_HOOK_ADD.getMerOp(), 0);
        });
        
        JButton remBtn = new JButton("-");
        remBtn.setToolTipText(Intl.intl("Removes tags from the selected objects. Tags are specified in a separate window."));
        remBtn.setMargin(new Insets(0, 0, 0, 0));
        remBtn.addActionListener(e-> {
            UIHook.run(UIHook.getComponent(e), "Remove Tags", MixedTagsAddOp.UI_HOOK_REMOVE.getMerOp(), 0);
        });
        
        gb.add(guiUtil.lbl(Intl.intl("Tags:"), Intl.intl("Defines labels that can be applied to the object to quickly find it later and group with like items.")));
        gb.add(tagEditor, 1.0);
        gb.colSpace = 2;
        gb.add(remBtn);
        gb.colSpace = 1;
        gb.add(addBtn);
        gb.nextRow();
    }
    
    private static class TagsPropConnection extends PropConnections.ASinglePropConnection<TagsField, CompElementActions.IObjectProp<IMerlinObj, Set<Tag>>> {
        public TagsPropConnection(TypedProp<Set<Tag>> prop, TagsField control) {
            super(new CompElementActions.DefProp<>(prop), control);
            KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
            // Enter is unbound in the field's own input map. A committed value reaches the objects
            // through the value-commit listener added next, which calls onControlChanged.
            control.getInputMap().remove(enter);
            control.addValueCommitListener(evt->super.onControlChanged());
        }

        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj, Set<Tag>> prop, Collection<? extends IMerlinObj> objs, TagsField comp) {
            // Holds the set of names produced by the field's parser from the typed text.
            Set<String> tagStrings = (Set<String>) comp.getValue();
            
            // Tag creation and assignment sit between begin and end, so a single undo reverts
            // both.
            Undo.begin(Intl.intl("Set Tags"));
            EvdatorData vd = EvdatorApp.getApp().getData();
            // Names are matched to existing tags without regard to case. Missing ones are created
            // in lowercase and appended at the end of the tag root.
            Set<Tag> tagsToAssign = TagsUtil.getOrCreateTags(tagStrings, vd);
            prop.set(vd, objs, tagsToAssign);
            Undo.end(vd);
        }

        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, Set<Tag>> prop, Collection<? extends IMerlinObj> objs, TagsField comp) {
            PropValue<Set<Tag>> val = prop.get(EvdatorApp.getApp().getData(), objs);
            // Uniform means every selected object has the same tag set. Otherwise null makes the
            // display formatter show the mixed marker.
            if(val.isUniform()) {
                comp.setTypedValue(TagsUtil.tagsAsStrings(val.get()));
            } else {
                comp.setValue(null);
            }
            // Clearing the modified flag marks the freshly loaded value as not yet edited by the
            // user.
            comp.setModified(false);
        }
    }
}
