/*
 * Assembles the tag feature. It builds a composite data model whose root is a TagsRoot, registered
 * under GUID with sequence id 2. Entry points cover the root, tag groups and single tags. The
 * model is bundled into one Feature with the ribbon editor, a paste handler for TagsRoot data, the
 * show-tagged and activate actions, and the stream upgrade handler.
 */
package evdator.feature.tags;

import javax.swing.ImageIcon;

import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.data.EvdatorData;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.Feature;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.gui.guiUtil;

public class TagFeature {
    public final static CompositeFeatureGuid<TagsRoot, Tag> GUID
            = new CompositeFeatureGuid<>("Tags.data", TagsRoot.class, Tag.class);
    public final static int SEQ_ID = 2;
    public final static ImageIcon ICON = guiUtil.loadMerlinIcon("tag16.png");
    
    public static Feature create() {
        DefaultCompositeDataModel<TagsRoot, Tag> tagData = 
            new DefaultCompositeDataModel<>(()->new TagsRoot(), GUID, SEQ_ID);
        
        tagData.addEntryPoint(EntryPointHelper.rootEP(TagsRoot.class, 
                ICON, Intl.intl("Tag Root")));
        
        tagData.addEntryPoint(EntryPointHelper.groupEP(GUID, TagsRoot.TagNode.class, 
                TagsRoot.TagNode.PROP_TYPES, ICON, Intl.intl("Tag Group")));
        
        EntryPointHelper<Tag> tagEP = tagData.addEntryPoint(EntryPointHelper.objectEP(
                GUID, Tag.class, Tag.PROP_TYPES,
                ICON, Intl.intl("Tag")));
        // The name group holds every Tag flattened out of this feature's component data, across
        // all groups in the tree.
        tagEP.getNameGroup = EntryPointFactory.nameGroup(vd->vd.getComponentData(GUID).flatten(Tag.class));
        // The format check ignores both the data and the object and returns the shared tag-name
        // predicate.
        tagEP.getNameFormat = (vd, obj) -> StringTagsUtil.getValidTagNamePredicate();
        
        TagsRibbon selectionRibbon = new TagsRibbon();
        
        DefaultPasteHandler pasteHandler = new DefaultPasteHandler(TagsRoot.class);
        
        return new Feature(tagData, selectionRibbon, pasteHandler, 
                new ShowTaggedObjects(),
                new ActivateTagAction(), new TagsInputstreamHandler());
    }
}
