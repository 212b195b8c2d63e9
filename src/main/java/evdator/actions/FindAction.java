/*
 * Asks for a text, offering the last one entered, and selects every named non-root object whose
 * name contains it, ignoring case. The selection change is one undo step, and the user is then
 * told how many objects were selected. If none match, the user is told so and the selection is
 * left untouched.
 */
package evdator.actions;

import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.util.MerlinUtil;

/**
 * Selects the objects whose name contains a given text (ignoring case).
 */
public class FindAction extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new FindAction(), Intl.intl("&Find...,F,Find objects by name,Find objects by name"));

    /**
     * Pre-fills the next prompt; it is kept per command instance.
     */
    private String d_lastText = "";

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        String text = (String) JOptionPane.showInputDialog(app.getActiveFrame(), Intl.intl("Find objects whose name contains:"),
                Intl.intl("Find"), JOptionPane.QUESTION_MESSAGE, null, null, d_lastText);
        // Cancel gives null and an empty entry is ignored, so both leave the last text and the
        // selection as they were.
        if (text == null || text.isEmpty())
            return;
        d_lastText = text;

        List<IMerlinObj> found = find(md, text);
        if (found.isEmpty())
        {
            JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.intl("No objects named \"%s\" were found."), text),
                    Intl.intl("Find"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Find"));
            // The old selection is recorded so undo restores it.
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(found);
            Undo.end(md);
        }
        JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.intl("%d objects selected."), found.size()),
                Intl.intl("Selected Objects"), JOptionPane.INFORMATION_MESSAGE);
    }

    /** The named objects of the model whose name contains the text, ignoring case. */
    public static List<IMerlinObj> find(EvdatorData md, String text)
    {
        // Both sides are lower-cased with the root locale, so matching doesn't depend on the
        // user's locale: "Room" and "ROOM" both contain "oo".
        String lower = text.toLowerCase(Locale.ROOT);
        return MerlinUtil.flatten(md.getChildren(), IMerlinObj.class,
                obj -> obj instanceof INamed && MerlinUtil.isNonRoot(obj) && MerlinUtil.getName(obj).toLowerCase(Locale.ROOT).contains(lower))
                .stream().toList();
    }
}
