/*
 * Starts or reuses the shared application and reads its main window's menu bar. It checks the menu
 * titles in order, checks that chosen menus hold given command texts, and checks the version at
 * the start of the window title. Later menus are picked by index, so the title order checked first
 * is what makes getMenu(3) Analysis and getMenu(6) Help.
 */
package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

/** The program's test start builds the main window with its menus and their commands. */
class StartTest
{
    @Test
    void mainWindowHoldsItsMenusAndCommands()
    {
        EvdatorApp app = TestApp.app();
        // The menu bar is fetched on the Swing thread through TestApp.call, which waits for the
        // result.
        JMenuBar bar = TestApp.call(() -> app.getMainFrame().getJMenuBar());
        List<String> menus = new ArrayList<>();
        for (int i = 0; i < bar.getMenuCount(); i++)
            menus.add(bar.getMenu(i).getText());
        assertEquals(List.of("File", "Edit", "Model", "Analysis", "Results", "View", "Help"), menus);

        // containsAll lets other items and any order pass, and the message lists the menu's actual
        // items when the check fails.
        assertTrue(items(bar.getMenu(0)).containsAll(List.of("New", "Open...", "Save", "Save As...", "Preferences...", "Import...", "Screenshot...", "Exit")), items(bar.getMenu(0)).toString());
        assertTrue(items(bar.getMenu(1)).containsAll(List.of("Copy...", "Paste...", "Delete...", "Find...", "Hide", "Show")), items(bar.getMenu(1)).toString());
        assertTrue(items(bar.getMenu(2)).containsAll(List.of("Merge Rooms", "Separate")), items(bar.getMenu(2)).toString());
        assertTrue(items(bar.getMenu(3)).contains("Simulation Parameters..."), items(bar.getMenu(3)).toString());
        assertTrue(items(bar.getMenu(3)).contains("Run Simulation..."), items(bar.getMenu(3)).toString());
        assertTrue(items(bar.getMenu(4)).contains("Plot Primary Flows..."), items(bar.getMenu(4)).toString());
        assertTrue(items(bar.getMenu(6)).contains("About..."), items(bar.getMenu(6)).toString());
        // Only the start of the title is checked, so any text after the version still passes.
        assertTrue(app.getMainFrame().getTitle().startsWith("Evdator 2025.1.0728"));
    }

    private static List<String> items(JMenu menu)
    {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++)
        {
            JMenuItem item = menu.getItem(i);
            // JMenu.getItem gives null for entries that are not menu items, such as separators, so
            // they are skipped.
            if (item != null)
                names.add(item.getText());
        }
        return names;
    }
}
