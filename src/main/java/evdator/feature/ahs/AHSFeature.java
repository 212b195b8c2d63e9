/*
 * Builds the Feature for AHS zone points. A composite data model is keyed by GUID and placed at
 * the AHS-points slot of the tree. Entry points are added for the root, group and point objects,
 * and the point entry gets naming and a check for points with no room. The model is then bundled
 * with the ribbon, scene item, creation tool, paste handler, project writer and the two lookup
 * actions.
 */
package evdator.feature.ahs;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.actions.copypaste.PasteHandler;
import evdator.data.schematics.SimError;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.Feature;
import evdator.feature.TreeRootSeq;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.ISelectionRibbon;
import evdator.gui.guiUtil;

public class AHSFeature {

    public static final CompositeFeatureGuid<AHSRoot,AHSPoint> GUID=new CompositeFeatureGuid<>("AHS.data",AHSRoot.class,
            AHSPoint.class);

    /**
     * Position among the tree roots, four after AHS_SYSTEMS_IX in TreeRootSeq.
     */
    public static final int SEQ_IX=TreeRootSeq.AHS_POINTS_IX;

    public static final ImageIcon ICON=guiUtil.loadIconSvg(
            FeatureUtil.getRequiredResource(AHSPoint.class,"icons/air-conditioner.svg"),16);

    /**
     * See {@link TreeRootSeq} for additional config requirements
     */
    public static Feature create() {
        // Model built from the root constructor, the same GUID that getNameGroup below reads back,
        // and the tree position.
        final DefaultCompositeDataModel<AHSRoot,AHSPoint> ahsData=new DefaultCompositeDataModel<>(AHSRoot::new,
                GUID,SEQ_IX);
        ahsData.addEntryPoint(EntryPointHelper.rootEP(AHSRoot.class,ICON,Intl.intl("AHS Zone Point Root")));
        ahsData.addEntryPoint(EntryPointHelper.groupEP(GUID,AHSRoot.AHSNode.class,AHSRoot.AHSNode.PROP_TYPES,ICON,
                Intl.intl("AHS Zone Point Group")));
        EntryPointHelper<AHSPoint> ahsEp=ahsData.addEntryPoint(
                EntryPointHelper.objectEP(GUID,AHSPoint.class,AHSPoint.PROP_TYPES,ICON,Intl.intl("AHS Zone Point")));

        // The name group for a point is drawn from every AHSPoint flattened out of the component
        // data stored under GUID.
        ahsEp.getNameGroup=EntryPointFactory.nameGroup((t) -> t.getComponentData(GUID).flatten(AHSPoint.class));
        // Returns one critical error, with a hint to delete or re-attach, when the point has no
        // room; otherwise the list is empty.
        ahsEp.getErrors=(vd,obj) -> {
            List<SimError> rv=new ArrayList<>();
            if(obj.getInvalid())
                rv.add(new SimError(SimError.Level.CRITICAL,
                        String.format(Intl.intl("%s is not connected to any zones."),obj.getName()),
                        Intl.intl("Delete AHS or re-attach to a surface."),obj));
            return rv;
        };

        final ISelectionRibbon ribbon=new AHSPointRibbon();
        final AHSPointSceneItem sceneItem=new AHSPointSceneItem();
        final NewAHSPoint ahsPoint=new NewAHSPoint();
        final PasteHandler pathsPasteHandler=new DefaultPasteHandler(AHSRoot.class);

        return new Feature(ahsData,new AHSPrjDataWriter(),ribbon,sceneItem,ahsPoint,pathsPasteHandler,
                new AHSPointOISHandler(),new FindAHSForLevelAction(),new FindAHSForZoneAction());
    }
}
