/*
 * Tests that preference changes reach the model as events and that the unit-system choice is
 * stored. An observer registered on md's events records, in order, each change to the
 * backup-on-open preference and each PREFS_CHANGED. The tests drive the preferences dialog,
 * EvdatorApp.setPref and setPrefs, and the units actions on the event thread. Each test restores
 * the defaults in finally: either the preference is removed and the observer detached, or SI is
 * selected and the preferences saved again.
 */
package evdator;

import static evdator.TestApp.answer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.TeciProps;

import evdator.actions.EditPreferences;
import evdator.actions.UnitsAction;
import evdator.data.EvdatorData;
import evdator.unitsystem.EnglishUS;
import evdator.unitsystem.SIUS;

/** The preferences dialog, the preference events, and the switch between SI and English units. */
class FilesPrefsUnitsTest
{
    @Test
    void preferencesDialogStoresItsChoicesAndTellsTheModel()
    {
        EvdatorData md = TestApp.newModel();
        List<Object> events = new ArrayList<>();
        // Only these two keys are recorded, so any other event from the dialog or the model stays
        // out of the list.
        IEventObserver watch = e -> {
            if (e.isChanged(md, MerlinPrefs.BACKUP_BACKUPONOPEN))
                events.add(MerlinPrefs.BACKUP_BACKUPONOPEN);
            if (e.isChanged(md, EvdatorData.PREFS_CHANGED))
                events.add(EvdatorData.PREFS_CHANGED);
        };
        TestApp.edt(() -> md.getEvents().addObserver(watch));
        try
        {
            assertTrue(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN));
            // The preference starts true. Toggling "Create Backup on Open" and pressing OK turns
            // it off, and the preference's own event arrives before PREFS_CHANGED. The model is
            // not marked modified by a preference change.
            answer(() -> EditPreferences.UI_HOOK.actionPerformed(null), TestApp.ok(d -> TestApp.button(d, "Create Backup on Open").doClick()));
            assertFalse(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN));
            assertEquals(List.of(MerlinPrefs.BACKUP_BACKUPONOPEN, EvdatorData.PREFS_CHANGED), events.subList(0, 2));
            assertFalse(md.modified);

            // an unchanged value fires nothing; setPrefs tells of the values it changed
            events.clear();
            // Setting the value to false when it already is false fires nothing, so every recorded
            // event comes from setPrefs switching it back to true.
            TestApp.edt(() -> EvdatorApp.setPref(MerlinPrefs.BACKUP_BACKUPONOPEN, false));
            TeciProps props = new TeciProps();
            props.set(MerlinPrefs.BACKUP_BACKUPONOPEN, true);
            TestApp.edt(() -> EvdatorApp.setPrefs(props));
            assertEquals(List.of(MerlinPrefs.BACKUP_BACKUPONOPEN, EvdatorData.PREFS_CHANGED), events);
            TestApp.edt(() -> EvdatorApp.setPref(MerlinPrefs.BACKUP_BACKUPONOPEN, false));
        }
        finally
        {
            TestApp.edt(() -> {
                EvdatorApp.removePref(MerlinPrefs.BACKUP_BACKUPONOPEN);
                md.getEvents().removeObserver(watch);
            });
        }
        assertTrue(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN));
    }

    @Test
    void unitsSwitchBetweenSIAndEnglishAndAreKeptInThePreferences()
    {
        EvdatorData md = TestApp.newModel();
        try
        {
            // Switching to English takes effect on the model and on both menu toggles at once
            // without marking the model modified. savePreferences writes the system's name under
            // KEY_UNITSYSTEM_PROP.
            TestApp.edt(() -> UnitsAction.ENGLISH_ACTION.actionPerformed(null));
            assertEquals(EnglishUS.getInstance(), md.getUnitSystem());
            assertTrue(UnitsAction.ENGLISH_ACTION.isSelected());
            assertFalse(UnitsAction.SI_ACTION.isSelected());
            assertFalse(md.modified);
            TestApp.edt(() -> TestApp.app().savePreferences());
            assertEquals(EnglishUS.getInstance().getSystemName(), TestApp.app().getPrefs().getString(MerlinPrefs.KEY_UNITSYSTEM_PROP));
        }
        finally
        {
            TestApp.edt(() -> {
                // Selects SI and saves the preferences again so later tests start in SI units.
                UnitsAction.SI_ACTION.actionPerformed(null);
                TestApp.app().savePreferences();
            });
        }
        assertEquals(SIUS.getInstance(), md.getUnitSystem());
        assertTrue(UnitsAction.SI_ACTION.isSelected());
    }
}
