/*
 * Swing text control that edits a set of tag names typed as a space-separated list. Its edit and
 * display formatters both wrap TagFormat, which hands parsing and formatting to StringTagsUtil.
 * The display formatter shows a null value as the localized mixed marker and parses that marker
 * back to null. Changing whether empty or null values are allowed rebuilds both formatters from
 * the stored flags.
 */
package evdator.feature.tags;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.AFormat;
import thunderheadeng.gui.guiFormattedFld;

import evdator.Intl;

/**
 * A control for editing a set of tags.
 */
public class TagsField extends ValueField<Set<String>> {

    private static final long serialVersionUID = 1L;
    
    private boolean d_emptyAllowed = true;
    private boolean d_nullAllowed = false;
    private final boolean d_allowPredef;
    private final Set<String> d_predefTags;
    
    public TagsField() {
        this(false);
    }
    
    public TagsField(boolean allowPredef) {
        this(allowPredef, StringTagsUtil.getDefaultPredefTags());
    }
    
    public TagsField(boolean allowPredef, Set<String> predefTags) {
        // The factory is built before the fields are set, so it takes the arguments directly:
        // empty allowed and null disallowed, matching the field defaults, with an empty
        // LinkedHashSet as the first value.
        super(getFormatterFactory(true, false, allowPredef, predefTags), new LinkedHashSet<>());
        d_allowPredef = allowPredef;
        d_predefTags = predefTags;
        setToolTipText(Intl.intl("Enter a space-separated list of tags."));
        setColumns(20);
    }
    
    public void setEmptyAllowed(boolean allowed) {
        // Returning early when nothing changes avoids swapping in a new formatter factory for no
        // reason.
        if(d_emptyAllowed == allowed) return;
        d_emptyAllowed = allowed;
        updateFormatterFactory();
    }
    
    @Override
    public void setNullAllowed(boolean allowed) {
        if(allowed == d_nullAllowed) return;
        d_nullAllowed = allowed;
        updateFormatterFactory();
    }
    
    private void updateFormatterFactory() {
        setFormatterFactory(getFormatterFactory(d_emptyAllowed, d_nullAllowed, d_allowPredef, d_predefTags));
    }
    
    public boolean getNullAllowed() {
        return d_nullAllowed;
    }

    /**
     * The edit formatter gets display=false and the display formatter gets display=true. Otherwise
     * both apply the same empty, null and predefined-tag rules.
     */
    private static JFormattedTextField.AbstractFormatterFactory getFormatterFactory(boolean allowEmpty, boolean allowNull, boolean allowPredef, Set<String> predefTags) {
        guiFormattedFld.Formatter<Set<String>> defFormatter = new guiFormattedFld.Formatter(new TagFormat(allowPredef, allowEmpty, false, predefTags));
        defFormatter.setNullAllowed(allowNull);
        guiFormattedFld.Formatter<Set<String>> displayFormatter = new guiFormattedFld.Formatter(new TagFormat(allowPredef, allowEmpty, true, predefTags));
        displayFormatter.setNullAllowed(allowNull);
        return new DefaultFormatterFactory(defFormatter, displayFormatter);
    }
    
    public static class TagFormat extends AFormat<Set<String>> {
        private static final long serialVersionUID = 1L;
        private static final String s_mixed = Intl.intl("<mixed>");
        private final boolean d_allowPredefs;
        private final Set<String> d_predefTags;
        private final boolean d_display;
        private final boolean d_allowEmpty;

        private TagFormat(boolean allowPredefs, boolean allowEmpty, boolean display, Set<String> predefTags) {
            d_allowPredefs = allowPredefs;
            d_display = display;
            d_allowEmpty = allowEmpty;
            d_predefTags = predefTags;
        }

        protected Map<String, Set<String>> newAliasMap() {
            return new LinkedHashMap<>();
        }

        @Override
        protected Set<String> parse(String text) throws ParseException {
            // Only the display formatter turns the mixed marker into null. In the edit formatter
            // that text goes to the parser like any other input.
            if(d_display && text.equals(s_mixed)) return null;
            return StringTagsUtil.parse(text, d_allowEmpty, d_allowPredefs, d_predefTags);
        }

        @Override
        protected String toString(Set<String> val) {
            if(val == null) {
                // A null value stands for differing tag sets across the selection, so the display
                // shows the marker. While editing, the text starts blank instead.
                if(d_display) return s_mixed;
                return "";
            }
            return StringTagsUtil.format(val);
        }
    }
}
