/*
 * Assembles the Source/Sink feature from two groups of parts. The first is the Source/Sink Element
 * side: data, stream reader, project writer, edit operations, ribbon and paste handler. The second
 * is the Source/Sink side, whose composite data model holds a root, groups and Source/Sink
 * objects. create() builds every part, registers a validation helper that flags Source/Sinks with
 * no zone or no element, and hands all parts, plus two find actions, to a single Feature. The
 * stream reader and project writer reach the composite data through GUID.
 */
package evdator.feature.sourcesink;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.actions.copypaste.PasteHandler;
import evdator.data.schematics.SimError;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.Feature;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.ISelectionRibbon;
import evdator.gui.guiUtil;

public class SourceSinkFeature{
	/**
	 * Keys the composite data by the name "SourceSink.data", the root class and the item class;
	 * SourceSinkOISHandler and SourceSinkPrjWriter look the root up with this key.
	 */
	public static final CompositeFeatureGuid<SourceSinkRoot, SourceSink> GUID =
			new CompositeFeatureGuid<>("SourceSink.data", SourceSinkRoot.class, SourceSink.class);
	public static final int SEQ_IX = 57;
	/**
	 * Loaded once at class initialization as a 16-pixel SVG and shared by all three entry points
	 * below.
	 */
	public static final ImageIcon ICON =
			guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(SourceSink.class, "icons/source-sink.svg"), 16);

	public static Feature create(){
		SourceSinkElementData elementData = new SourceSinkElementData();
		SourceSinkElementOISHandler elementOIS = new SourceSinkElementOISHandler();
		SourceSinkElementPrjWriter elementPrjWriter = new SourceSinkElementPrjWriter();
		EditSourceSinkElementOp editElementOp = new EditSourceSinkElementOp();
		EditSourceSinkElementMgrOp editElementMgrOp = new EditSourceSinkElementMgrOp();
		ISelectionRibbon elementRibbon = ISelectionRibbon.newDefaultSelectionRibbon(SourceSinkElement.class, editElementOp.uiHook);
		PasteHandler elementPasteHandler = new DefaultPasteHandler(SourceSinkElementRoot.class);

		// SourceSinkRoot::new supplies the root whenever the model needs a new one.
		DefaultCompositeDataModel<SourceSinkRoot, SourceSink> sourceSinkData =
				new DefaultCompositeDataModel<>(SourceSinkRoot::new, GUID, SEQ_IX);
		sourceSinkData.addEntryPoint(EntryPointHelper.rootEP(SourceSinkRoot.class, ICON, Intl.intl("Source/Sink Root")));
		sourceSinkData.addEntryPoint(EntryPointHelper.groupEP(GUID, SourceSinkRoot.SourceSinkNode.class, SourceSinkRoot.SourceSinkNode.PROP_TYPES, ICON,
		                                     Intl.intl("Source/Sink Group")));
		sourceSinkData.addEntryPoint(EntryPointHelper.objectEP(GUID, SourceSink.class, SourceSink.PROP_TYPES, ICON,
		                                      Intl.intl("Source/Sink")));
		EntryPointHelper<SourceSink> fpHelper = EntryPointHelper.helperEP(SourceSink.class);
		// Both checks run independently, so a Source/Sink lacking both a zone and an element
		// yields two CRITICAL errors, while one with both set yields an empty list.
		fpHelper.getErrors = (vd, obj) -> {
			List<SimError> errors = new ArrayList<>();
			if(obj.get(SourceSink.ROOM) == null){
				errors.add(new SimError(SimError.Level.CRITICAL,
				                        String.format(Intl.intl("%s is not connected to any zones."), obj.getName()),
				                        Intl.intl("Delete Source/Sink or re-attach to a surface."),
				                        obj));
			}
			if(obj.get(SourceSink.ELEMENT) == null){
				errors.add(new SimError(SimError.Level.CRITICAL,
				                        String.format(Intl.intl("%s does not have a Source/Sink Element."), obj.getName()),
				                        Intl.intl("Delete Source/Sink or set its element."),
				                        obj));
			}
			return errors;
		};
		// Called after getErrors is assigned, so the check is already set when the helper is
		// registered.
		fpHelper.register();
		SourceSinkOISHandler sourceSinkOIS = new SourceSinkOISHandler();
		SourceSinkPrjWriter sourceSinkPrjWriter = new SourceSinkPrjWriter();
		ISelectionRibbon sourceSinkRibbon = new SourceSinkRibbon();
		SourceSinkSceneItem sourceSinkSceneItem = new SourceSinkSceneItem();
		NewSourceSink newSourceSinkTool = new NewSourceSink();
		PasteHandler sourceSinkPasteHandler = new DefaultPasteHandler(SourceSinkRoot.class);

		return new Feature(elementData, elementOIS, elementPrjWriter, editElementOp, editElementMgrOp,
		                   new FindSourceSinkForZoneAction(), new FindSourceSinkForLevelAction(), elementRibbon,
		                   elementPasteHandler, sourceSinkData, sourceSinkOIS, sourceSinkPrjWriter,
		                   sourceSinkRibbon, sourceSinkSceneItem, newSourceSinkTool, sourceSinkPasteHandler);
	}
}
