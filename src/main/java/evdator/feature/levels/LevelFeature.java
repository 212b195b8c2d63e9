package evdator.feature.levels;

import java.util.Collections;
import java.util.Map;

import org.jscience.physics.units.SI;

import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.actions.NewFloor;
import evdator.actions.SetActiveFloor;
import evdator.actions.ShortcutInfo;
import evdator.actions.ShowAllFloors;
import evdator.actions.ShowLowerActiveLevel;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.feature.Feature;
import evdator.feature.comps.BasicHotkey;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;
import evdator.feature.comps.IPrjDataWriter;
import evdator.gui.ContextMenuUtils;
import evdator.io.contamx.PrjData;

/**
 * Levels: the level actions in the context menu and as hotkeys, a double click that makes a level
 * the active one, and the levels of the simulation input.
 */
public class LevelFeature
{
    public static Feature create()
    {
        // CREATE holds the new-level action; VISIBILITY holds both visibility actions, in this
        // order.
        IContextMenuItem ctxItem = root -> {
            root.getNode(ContextMenuUtils.ContextMenuNode.CREATE.id).add(NewFloor.UI_HOOK);
            root.getNode(ContextMenuUtils.ContextMenuNode.VISIBILITY.id)
                .add(ShowAllFloors.UI_HOOK)
                .add(ShowLowerActiveLevel.UI_HOOK);
        };
        // SetActiveFloor watches the selection, so it is first used in the lambda, once the model
        // exists.
        IDefaultAction defAction = () -> Collections.singleton(SetActiveFloor.UI_HOOK);

        // All three hotkeys are headless, so the application binds each to the main window.
        return new Feature(new LevelPrjDataWriter(), ctxItem, defAction,
                new BasicHotkey<>("newLevel", ShortcutInfo.Category.MODEL, NewFloor.UI_HOOK, true),
                new BasicHotkey<>("showAllLevels", ShortcutInfo.Category.MODEL, ShowAllFloors.UI_HOOK, true),
                new BasicHotkey<>("showLowerLevel", ShortcutInfo.Category.MODEL, ShowLowerActiveLevel.UI_HOOK, true));
    }

    /**
     * One level a floor, numbered from 1 in the order of the floors (as zones give their level),
     * before the writers that look levels up.
     */
    private static class LevelPrjDataWriter implements IPrjDataWriter
    {
        @Override
        public Order getOrder()
        {
            // Levels are in the data before the zones and other records that refer to them are
            // written.
            return Order.BEFORE_NORMAL;
        }

        @Override
        public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData)
        {
            // Levels are added in the order of the floors.
            for (Floor floor : md.floors.getMembers(Floor.class))
            {
                PrjData.Level level = new PrjData.Level(floor);
                prjData.levelList.add(level);
                // Updated after each add, so nlev always equals the list's size.
                prjData.nlev = prjData.levelList.size();
                // Numbered from 1 by the floor's position in floors: the floor at index 2 is level
                // 3.
                level.nr = md.floors.indexOf(floor) + 1;
                // Heights are written in meters, whatever unit the floor holds them in.
                level.refHt = floor.getWorkingZ().get(SI.METER);
                level.delHt = floor.getHeight().get(SI.METER);
                level.ni = 0;
                level.u_rfht = 0;
                level.u_dlht = 0;
                level.levelName = floor.getName();
            }
        }
    }
}
