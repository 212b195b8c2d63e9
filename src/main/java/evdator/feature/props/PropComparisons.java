/*
 * Builds comparison editors: small panels whose current settings become a Predicate over a
 * property value. Each public factory returns a supplier lambda, and every call of that lambda
 * with a parent and an EvdatorData creates a fresh private editor. Most editors lay out combo
 * boxes and a value control with GridBagHelper. Their getSimplePredicate reads those controls when
 * it is called (ScheduleCompare rereads its number field on each test), so a new predicate is
 * needed after the user edits the panel. convert wraps any editor so each property value is mapped
 * before the base editor's predicate sees it.
 */
package evdator.feature.props;

import java.awt.Color;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import thunderheadeng.Intl;
import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.CompositeFeatureGuid;
import evdator.gui.MerlinComboBox;
import evdator.gui.ObjSource;
import evdator.gui.SetChooser;
import evdator.unitsystem.UnitSystem;

/**
 * Contains implementations for common {@link IDisplayProp.ComparisonEditorSupplier comparison editors}.
 */
public class PropComparisons {
    /**
     * Converts a {@link IDisplayProp.ComparisonEditorSupplier comparison editor supplier} for a given value type into
     * a comparison editor supplier for a different value type.
     * <p>
     * Use this method to quickly build an editor for a property value as long as the property value can be mapped
     * by an existing/easier to create the comparison editor.
     * @param valMapper A function that maps from the target value type to the "base" value type that the given
     *                  comparison editor supports.
     * @param comparisonEd A comparison editor supplier for the "base" value type.
     * @return A comparison editor supplier which supports the target value type.
     */
    public static <PropValT, CompareValT> IDisplayProp.ComparisonEditorSupplier<PropValT> convert(Function<PropValT, CompareValT> valMapper,
            IDisplayProp.ComparisonEditorSupplier<CompareValT> comparisonEd
    ) {
        // Each call of the returned supplier builds a new base editor through comparisonEd and
        // wraps it, so the panel shown is the base editor's panel while each tested value first
        // passes through valMapper.
        return (parent, vd) -> new ConvertedComparison<>(valMapper, comparisonEd.get(parent, vd));
    }

    /** Comparison editor supplier used for {@code int} primitives (and their boxed equivalents). */
    public static IDisplayProp.ComparisonEditorSupplier<Integer> integer() {
        // The field starts at 0 with no bounds, and Integer::compare supplies the sign that the
        // selected operator tests.
        return (parent, vd) -> new NumberCompare<>(ValueFields.intFld(0, IntVR.unbounded()), Integer::compare);
    }

    /** Comparison editor supplier used for {@code double} primitives (and their boxed equivalents). */
    public static IDisplayProp.ComparisonEditorSupplier<Double> dbl() {
        // Doubles are ordered by theUtil.relCompare with a tolerance argument of 1e-9 instead of
        // exact ordering; the field starts at 0.0 with no bounds.
        return (parent, vd) -> new NumberCompare<>(ValueFields.doubleFld(0.0, DoubleVR.unbounded()),
                (c1, c2) -> theUtil.relCompare(c1, c2, 1e-9));
    }

    /** Comparison editor supplier for {@link UnitDouble} values of the specified type of unit. */
    public static IDisplayProp.ComparisonEditorSupplier<UnitDouble> unitdouble(int unitType) {
        return (parent, vd) -> {
            // The unit source is looked up each time the supplier builds an editor, and the
            // field's initial zero is expressed in that source's unit.
            IUnitSrc unitSrc = UnitSystem.getType(unitType, true);
            return new NumberCompare<>(ValueFields.udFld(new UnitDouble(0.0, unitSrc.getUnit()), UnitDoubleVR.unbounded(), unitSrc),
                    (c1, c2) -> {
                        // If compareToRel throws, the stack trace is printed and the assert fails
                        // when assertions are enabled; otherwise the raw values are compared with
                        // the same tolerance, so the test still gives a result.
                        try {
                            return c1.compareToRel(c2, 1e-9);
                        }
                        catch (Throwable t) {
                            t.printStackTrace();
                            assert false;
                            return theUtil.relCompare(c1.getRawValue(), c2.getRawValue(), 1e-9);
                        }
                    }
            );
        };
    }

    /** Comparison editor supplier for {@link Schedule} values of the specified type of unit. */
    public static IDisplayProp.ComparisonEditorSupplier<Schedule> schedule(int unitType) {
        // Uses the same unit lookup and tolerance as unitdouble, but its failure path goes
        // straight to the raw-value comparison without printing the stack trace.
        return (parent, vd) -> {
            IUnitSrc unitSrc = UnitSystem.getType(unitType, true);
            return new ScheduleCompare(ValueFields.udFld(new UnitDouble(0.0, unitSrc.getUnit()), UnitDoubleVR.unbounded(), unitSrc),
                    (c1, c2) -> {
                        try {
                            return c1.compareToRel(c2, 1e-9);
                        }
                        catch (Throwable t) {
                            assert false;
                            return theUtil.relCompare(c1.getRawValue(), c2.getRawValue(), 1e-9);
                        }
                    }
            );
        };
    }

    /** Comparison editor supplier for strings. */
    public static IDisplayProp.ComparisonEditorSupplier<String> string() {
        // The string editor needs nothing from the data, so parent and vd go unused.
        return (parent, vd) -> new StringCompare();
    }

    /** Comparison editor supplier for editing a prop that needs to select the presence of a single object. */
    public static <RefT extends IMerlinObj> IDisplayProp.ComparisonEditorSupplier<RefT> singleObj(
            ObjSrcSupplier<RefT> source
    ) {
        // The object source is resolved from vd each time an editor is built, so the choices come
        // from the data object passed to that call.
        return (parent, vd) -> new SingleObjCompare<>(vd, source.get(vd));
    }

    /** Comparison editor supplier for editing a prop that needs to select the presence of multiple objects. */
    public static <RefT extends IMerlinObj> IDisplayProp.ComparisonEditorSupplier<? extends Collection<? extends RefT>> multiObj(
            ObjSrcSupplier<RefT> source
    ) {
        // Works like singleObj, but the editor tests a collection of references against a selected
        // set.
        return (parent, vd) -> new MultiObjCompare<>(vd, source.get(vd));
    }

    /** Object source supplier for {@link Floor}s. */
    public static ObjSrcSupplier<Floor> getFloorSrc(String nullName) {
        // nullName is passed to ObjSource unchanged, as it is in the zone, material and feature
        // suppliers below.
        return vd -> ObjSource.getFloors(vd, nullName);
    }

    /** Object source supplier for {@link ISchematicRoom}s. */
    public static ObjSrcSupplier<ISchematicRoom> getZoneSrc(String nullName) {
        return vd -> ObjSource.getZones(vd, nullName);
    }

    /** Object source supplier for {@link Material}s. */
    public static ObjSrcSupplier<Material> getMaterialSrc(String nullName) {
        return vd -> ObjSource.getMaterials(vd, nullName);
    }

    /** Object source supplier for the objects of a feature. */
    public static <RootT extends Composite<ObjT>, ObjT extends IMerlinObj> ObjSrcSupplier<ObjT> getFeatureSrc(
            CompositeFeatureGuid<RootT, ObjT> guid, String nullName
    ) {
        return vd -> ObjSource.getFeature(vd, guid, nullName);
    }

    /** Comparison editor supplier that allows the user to select between {@code is YES/NO} for a boolean property. */
    public static IDisplayProp.ComparisonEditorSupplier<Boolean> booleanYesNo() {
        // Delegates with localized labels: the first label is paired with true and the second with
        // false.
        return booleanCustom(Intl.intl("is YES"), Intl.intl("is NO"));
    }

    /** Comparison editor supplier that allows the user to select between two custom strings for a boolean property. */
    public static IDisplayProp.ComparisonEditorSupplier<Boolean> booleanCustom(String trueOpt, String falseOpt) {
        // With exactly two values, OptionsCompare shows no is/is-not combo, so the user picks the
        // label to match; picking the false label matches properties that are false.
        return (parent, vd) -> new OptionsCompare<>(
                List.of(true, false),
                v -> v ? new Pair<>(trueOpt, null) : new Pair<>(falseOpt, null),
                theUtil::equal
        );
    }

    /** Comparison editor supplier for a custom set of values. */
    public static <ValT> IDisplayProp.ComparisonEditorSupplier<ValT> options(Collection<? extends ValT> vals,
            Function<? super ValT, Pair<String, String>> format,
            BiPredicate<? super ValT, ? super ValT> compare
    ) {
        return (parent, vd) -> new OptionsCompare<>(vals, format, compare);
    }

    /** Comparison editor supplier for a custom set of values that are {@link ILabeled labeled}. */
    public static <ValT extends ILabeled> IDisplayProp.ComparisonEditorSupplier<ValT> options(ValT... vals) {
        // Labels come from each value's name and description through guiUtil.encodeToHtmlLabel,
        // and equality uses theUtil.equal.
        return options(List.of(vals),
                v -> guiUtil.encodeToHtmlLabel(v.getName(), v.getDescription()),
                theUtil::equal
        );
    }

    /** Comparison editor supplier for editing a prop that needs to select a color. */
    public static IDisplayProp.ComparisonEditorSupplier<Color> color(boolean includeAlpha) {
        // includeAlpha controls both whether the color button offers an alpha channel and whether
        // alpha counts when colors are compared.
        return (parent, vd) -> new ColorComparison(includeAlpha);
    }

    /**
     * Supplies, given a data object (i.e. a {@link EvdatorData} object), an {@link ObjSource} of possible
     * references of a provided typed object.
     * @param <RefT> The type of the referenced object.
     */
    public interface ObjSrcSupplier<RefT extends IMerlinObj> {
        /**
         * Called once for each editor construction, with the data object that editor is built for.
         */
        ObjSource<RefT> get(EvdatorData vd);
    }

    /** Comparison editor for properties that have numeric values, like integers or doubles. */
    private static class NumberCompare<NumT> extends guiPanel implements ISimplePropComparisonEd<NumT> {
        private static final long serialVersionUID = 1L;

        /**
         * Each operator tests the sign of comparator(propertyValue, fieldValue). For example, a
         * property of 3 against a field of 5 gives a negative result, so LT, LE and NEQ pass.
         */
        private enum Comparison {
            LT("<", c -> c < 0),
            LE("\u2264", c -> c <= 0),
            GT(">", c -> c > 0),
            GE("\u2265", c -> c >= 0),
            EQ("=", c -> c == 0),
            NEQ("\u2260", c -> c != 0)
            ;
            public final String desc;
            public final IntPredicate test;

            Comparison(String desc, IntPredicate test) {
                this.desc = desc;
                this.test = test;
            }
        }

        private final ValueField<NumT> d_field;
        private final guiComboBox<Comparison> d_comparisonCb;
        private final Comparator<NumT> d_comparator;

        public NumberCompare(ValueField<NumT> field, Comparator<NumT> comparator) {
            d_field = field;
            // The field accepts null so that a blank entry can be matched against null property
            // values in getSimplePredicate.
            d_field.setNullAllowed(true);
            // Combo items are labelled by their desc symbol and have no tooltip.
            d_comparisonCb = guiUtil.newCombo(c -> new Pair<>(c.desc, null), Comparison.values());
            d_comparator = comparator;

            GridBagHelper gb = new GridBagHelper(this);
            gb.add(d_comparisonCb, d_field);
            gb.finalizeRows();
        }

        @Override public guiPanel getUi() { return this; }
        @Override public void update(Events events) {}

        @Override
        public Predicate<NumT> getSimplePredicate() {
            // The operator and the field value are read once here, so later edits in the panel
            // take effect only when a new predicate is requested.
            Comparison comparison = d_comparisonCb.getSelectedItem();
            NumT fieldVal = d_field.getValue();

            return val -> {
                // When either side is null, only equality operators can pass: EQ holds when both
                // are null and NEQ when exactly one is, while ordering operators reject. A null
                // property against field 5 passes NEQ and fails LT.
                if (val == null || fieldVal == null) {
                    switch (comparison) {
                        case EQ: return val == null && fieldVal == null;
                        case NEQ: return val != null || fieldVal != null;
                        default: return false;
                    }
                }

                // The property value is the first argument, so GT means the property exceeds the
                // field value.
                int compared = d_comparator.compare(val, fieldVal);
                return comparison.test.test(compared);
            };
        }
    }

    /** Comparison editor for properties that have scheduled values. */
    private static class ScheduleCompare extends guiPanel implements ISimplePropComparisonEd<Schedule> {
        private static final long serialVersionUID = 1L;

        private enum Range {
            /**
             * INITIALLY tests only getInitialValue. EVER needs any value from allValues to pass,
             * and ALWAYS needs every one. Under stream rules an empty allValues fails EVER and
             * passes ALWAYS.
             */
            INITIALLY(Intl.intl("is initially"), (schedule, test) -> test.test(schedule.getInitialValue())),
            EVER(Intl.intl("is ever"), (schedule, test) -> schedule.allValues().anyMatch(test)),
            ALWAYS(Intl.intl("is always"), (schedule, test) -> schedule.allValues().allMatch(test))
            ;

            public final String desc;
            public final BiPredicate<Schedule, Predicate<UnitDouble>> test;

            Range(String desc, BiPredicate<Schedule, Predicate<UnitDouble>> test) {
                this.desc = desc;
                this.test = test;
            }
        }

        /**
         * Only ordering operators are offered; each tests the sign of comparator(scheduleValue,
         * fieldValue).
         */
        private enum Comparison {
            LT("<", c -> c < 0),
            LE("\u2264", c -> c <= 0),
            GT(">", c -> c > 0),
            GE("\u2265", c -> c >= 0),
            ;
            public final String desc;
            public final IntPredicate test;

            Comparison(String desc, IntPredicate test) {
                this.desc = desc;
                this.test = test;
            }
        }

        private final ValueField<UnitDouble> d_field;
        private final guiComboBox<Range> d_rangeCb;
        private final guiComboBox<Comparison> d_comparisonCb;
        private final Comparator<UnitDouble> d_comparator;

        public ScheduleCompare(ValueField<UnitDouble> field, Comparator<UnitDouble> comparator) {
            d_field = field;
            d_field.setNullAllowed(false); // Don't allow null unless we have a good way to test for null UnitDouble's
            d_rangeCb = guiUtil.newCombo(c -> new Pair<>(c.desc, null), Range.values());
            d_comparisonCb = guiUtil.newCombo(c -> new Pair<>(c.desc, null), Comparison.values());
            d_comparator = comparator;

            GridBagHelper gb = new GridBagHelper(this);
            gb.add(d_rangeCb, d_comparisonCb, d_field);
            gb.finalizeRows();
        }

        @Override public guiPanel getUi() { return this; }
        @Override public void update(Events events) {}

        @Override
        public Predicate<Schedule> getSimplePredicate() {
            // Range and operator are fixed when this method runs, but the field value is read
            // inside compareInstantaneous on every test. Later edits to the number therefore
            // affect the returned predicate, while later combo changes do not.
            Range range = d_rangeCb.getSelectedItem();
            Comparison comparison = d_comparisonCb.getSelectedItem();

            Predicate<UnitDouble> compareInstantaneous = val -> {
                // A null schedule value makes the test return false; when assertions are enabled,
                // the assertion fails first.
                if (val == null) {
                    assert false : "PropComparisons.ScheduleCompare does not yet support comparing to null values. Update ScheduleCompare to handle this case.";
                    return false;
                }

                int compared = d_comparator.compare(val, d_field.getValue());
                return comparison.test.test(compared);
            };

            // The range decides how the per-value test is applied across the schedule. For
            // example, ALWAYS with < 10 passes a schedule whose values are 4 and 8 and fails one
            // that reaches 12.
            return schedule -> range.test.test(schedule, compareInstantaneous);
        }
    }

    /**
     * Offers a fixed list of values in a combo and matches property values against the selected
     * one with the supplied equality test.
     */
    private static class OptionsCompare<ValT> extends guiPanel implements ISimplePropComparisonEd<ValT> {
        private static final long serialVersionUID = 1L;

        /**
         * IS passes the equality result through unchanged, and IS_NOT negates it.
         */
        private enum Comparison {
            IS(Intl.intl("is"), equal -> equal),
            IS_NOT(Intl.intl("is not"), equal -> !equal),
            ;
            public final String desc;
            public final Predicate<Boolean> test;

            Comparison(String desc, Predicate<Boolean> test) {
                this.desc = desc;
                this.test = test;
            }
        }

        private final guiComboBox<Comparison> d_comparisonCb;
        private final guiComboBox<? extends ValT> d_valuesCb;
        private final BiPredicate<? super ValT, ? super ValT> d_compare;

        public OptionsCompare(
                Collection<? extends ValT> valuesColl,
                Function<? super ValT, Pair<String, String>> formatVal,
                BiPredicate<? super ValT, ? super ValT> compare
        ) {
            // The is/is-not combo is created only when there are more than two values. With two or
            // fewer, the user picks the wanted value directly and the field stays null, which
            // getSimplePredicate checks.
            d_comparisonCb = valuesColl.size() > 2 ? guiUtil.newCombo(c -> new Pair<>(c.desc, null), Comparison.values()) : null;
            d_valuesCb = guiUtil.newCombo(formatVal, valuesColl);
            d_compare = compare;

            GridBagHelper gb = new GridBagHelper(this);
            if (d_comparisonCb != null) {
                gb.addRow(d_comparisonCb, d_valuesCb);
            }
            else {
                gb.addRow(d_valuesCb);
            }
            gb.finalizeRows();
        }

        @Override public guiPanel getUi() { return this; }
        @Override public void update(Events events) {}

        @Override
        public Predicate<? super ValT> getSimplePredicate() {
            // The selected value is captured now; without the combo the test is plain
            // d_compare(val, selVal).
            ValT selVal = d_valuesCb.getSelectedItem();

            if (d_comparisonCb != null) {
                Comparison comparison = d_comparisonCb.getSelectedItem();
                return val -> comparison.test.test(d_compare.test(val, selVal));
            }
            else {
                return val -> d_compare.test(val, selVal);
            }
        }
    }

    /** Comparison editor for properties that have string values. */
    private static class StringCompare extends guiPanel implements ISimplePropComparisonEd<String> {
        private static final long serialVersionUID = 1L;

        private final guiTextField d_findFld;
        private final guiCheckBox d_wholeWordCB;
        private final guiCheckBox d_caseSensitiveCB;

        public StringCompare() {
            d_findFld = new guiTextField();
            d_findFld.setColumns(20);
            d_wholeWordCB = new guiCheckBox(Intl.intl("Whole Word"));
            d_caseSensitiveCB = new guiCheckBox(Intl.intl("Case Sensitive"));

            GridBagHelper gb = new GridBagHelper(this);
            addTo(gb);
            gb.finalizeRows();
        }

        private void addTo(GridBagHelper gb) {
            gb.addRow(d_findFld, 1.0, d_wholeWordCB, d_caseSensitiveCB);
        }

        @Override public guiPanel getUi() { return this; }
        @Override public void update(Events events) {}

        @Override
        public Predicate<String> getSimplePredicate() {
            // The settings are read once. A null text is treated as empty and surrounding spaces
            // are trimmed, so "  ab " searches for "ab".
            boolean caseSensitive = d_caseSensitiveCB.isSelected();
            boolean wholeWord = d_wholeWordCB.isSelected();
            String query = d_findFld.getText() != null ? d_findFld.getText().trim() : "";

            if (wholeWord) {
                // Using regex in a simple way... this can potentially cause problems, but we'll assume that is is
                // a good regex pattern
                Pattern p;
                // The query is placed between word-boundary anchors and compiled as regular
                // expression text, so "cat" matches "the cat sat" but not "category".
                if (!caseSensitive) {
                    p = Pattern.compile("\\b" + query + "\\b", Pattern.CASE_INSENSITIVE);
                }
                else {
                    p = Pattern.compile("\\b" + query + "\\b");
                }

                return str -> p.matcher(str).find();
            }
            else {
                if (caseSensitive) {
                    // An empty query makes contains match every string.
                    return str -> str.contains(query);
                }
                else {
                    // The query is lowercased once here and each tested string on every call, so
                    // "Room" finds "BEDROOM A".
                    String lquery = query.toLowerCase();
                    return str -> str.toLowerCase().contains(lquery);
                }
            }
        }
    }

    /** Comparison editor for properties that have object references. */
    private static class SingleObjCompare<RefT extends IMerlinObj> extends guiPanel implements ISimplePropComparisonEd<RefT> {
        private static final long serialVersionUID = 1L;
        private final guiComboBox<Comparison> d_comparisonCb;
        private final MerlinComboBox<RefT> d_compareSingle;
        private final SetChooser<RefT> d_compareMulti;

        /**
         * IS and IS_NOT compare by reference identity, not equals, while IS_ONE_OF and IS_NONE_OF
         * use the set's contains. single is true exactly when a singleTest is given, and each
         * constant supplies only one of the two tests.
         */
        private enum Comparison {
            IS(Intl.intl("is"), Intl.intl("Tests if the object's value is the selected value."), (o1, o2) -> o1 == o2, null),
            IS_NOT(Intl.intl("is not"), Intl.intl("Tests if the object's value is not the selected value."), (o1, o2) -> o1 != o2, null),
            IS_ONE_OF(Intl.intl("is any"), Intl.intl("Tests if the object's value is one of the selected values."), null, (o1, objs2) -> objs2.contains(o1)),
            IS_NONE_OF(Intl.intl("is none"), Intl.intl("Tests if the object's value is none of the selected values."), null, (o1, objs2) -> !objs2.contains(o1));
            public final String desc;
            public final String tooltip;
            public final boolean single;
            public final BiPredicate<Object, Object> singleTest;
            public final BiPredicate<Object, Set<?>> multiTest;

            Comparison(String desc, String tooltip, BiPredicate<Object, Object> singleTest, BiPredicate<Object, Set<?>> multiTest) {
                this.desc = desc;
                this.tooltip = tooltip;
                this.single = singleTest != null;
                this.singleTest = singleTest;
                this.multiTest = multiTest;
            }
        }

        @SuppressWarnings("unchecked")
        public SingleObjCompare(EvdatorData vd, ObjSource<RefT> src) {
            d_comparisonCb = guiUtil.newCombo(comp -> new Pair<>(comp.desc, comp.tooltip), Comparison.values());
            d_compareMulti = new SetChooser<>(vd, Intl.intl("Select Objects"), Intl.intl("Invalid Selection"), 1, src);
            d_compareSingle = new MerlinComboBox<>(vd, src);

            // Both pickers are removed as observers of the data's events right after construction;
            // this editor's update(Events) forwards events to them instead.
            vd.getEvents().removeObserver(d_compareMulti);
            vd.getEvents().removeObserver(d_compareSingle);

            // Shows the combo picker for IS and IS_NOT and the set chooser for the set operators.
            // It runs once so the first item's state is shown, then again on every selection
            // change.
            Runnable updateControls = () -> {
                boolean single = d_comparisonCb.getSelectedItem().single;
                d_compareSingle.setVisible(single);
                d_compareMulti.setVisible(!single);
            };
            updateControls.run();
            d_comparisonCb.addItemListener(e -> updateControls.run());

            GridBagHelper gb = new GridBagHelper(this);
            addTo(gb);
            gb.finalizeRows();
        }

        private void addTo(GridBagHelper gb) {
            gb.addRow(d_comparisonCb, d_compareSingle, d_compareMulti, 1.0);
        }

        @Override public guiPanel getUi() { return this; }

        @Override
        public void update(Events events) {
            // Forwarding is required because both pickers were detached from the data's observers
            // in the constructor.
            d_compareMulti.update(events);
            d_compareSingle.update(events);
        }

        @Override
        public Predicate<RefT> getSimplePredicate() {
            // Only the picker that matches the operator is read, and the hidden picker's selection
            // is ignored. For IS_ONE_OF with {A, B} selected, a property referencing B passes and
            // one referencing C fails.
            Comparison comparison = d_comparisonCb.getSelectedItem();

            if (comparison.single) {
                RefT ref = d_compareSingle.getSelectedItem();
                return val -> comparison.singleTest.test(val, ref);
            }
            else {
                Set<RefT> objs = d_compareMulti.getObjs();
                return val -> comparison.multiTest.test(val, objs);
            }
        }
    }

    /** Comparison editor for properties that have multiple object references. */
    private static class MultiObjCompare<RefT extends IMerlinObj> extends guiPanel implements ISimplePropComparisonEd<Collection<? extends RefT>> {
        private static final long serialVersionUID = 1L;
        private final guiComboBox<Comparison> d_comparisonCb;
        private final SetChooser<RefT> d_compareMulti;

        private enum Comparison {
            /**
             * EXACT requires equal sizes and every property element to be in the selection. For
             * example, property {A, B} passes against selection {A, B} and fails against {A, B, C}
             * on size.
             */
            EXACT(Intl.intl("contains exactly"), Intl.intl("Tests if the object's value set matches the selection."),
                    (o1, o2) -> o1.size() == o2.size() && o1.stream().allMatch(o2::contains)
            ),
            ANY(Intl.intl("contains any"), Intl.intl("Tests if the object's value set contains any of the selected values."),
                    (o1, o2) -> o1.stream().anyMatch(o2::contains)
            ),
            /**
             * ALL first rejects when the property has fewer elements than the selection, since it
             * cannot then hold every distinct selected object; {A} against {A, B} fails without
             * scanning.
             */
            ALL(Intl.intl("contains all"), Intl.intl("Tests if the object's value set contains all of the selected values."),
                    (o1, o2) -> {
                        if (o1.size() < o2.size()) { return false; }

                        if (o1 instanceof Set) return ((Set<?>)o1).containsAll(o2);

                        // For a collection that is not a Set, fewer than ten selected objects are
                        // checked with containsAll on o1 directly. With ten or more, o1 is first
                        // copied into a LinkedIdentityHashSet and the check runs against that
                        // copy.
                        if (o2.size() < 10) {
                            return o1.containsAll(o2);
                        }
                        else {
                            return new LinkedIdentityHashSet<>(o1).containsAll(o2);
                        }
                    }
            ),
            /**
             * An empty selection makes ANY fail and NONE pass for every property value, because no
             * element can be contained. ALL passes it, since the size check cannot fail and
             * containsAll of nothing is true.
             */
            NONE(Intl.intl("contains none"), Intl.intl("Tests if the object's value set doesn't contain any of the selected values."),
                    (o1, o2) -> o1.stream().noneMatch(o2::contains)
            ),
            ;
            public final String desc;
            public final String tooltip;
            public final BiPredicate<? super Collection<?>, Set<?>> test;

            Comparison(String desc, String tooltip, BiPredicate<? super Collection<?>, Set<?>> test) {
                this.desc = desc;
                this.tooltip = tooltip;
                this.test = test;
            }
        }

        public MultiObjCompare(EvdatorData vd, ObjSource<RefT> source) {
            d_comparisonCb = guiUtil.newCombo(comp -> new Pair<>(comp.desc, comp.tooltip), Comparison.values());
            d_compareMulti = new SetChooser<>(vd, Intl.intl("Select Objects"), Intl.intl("Invalid Selection"), 1, source);

            // Detached as in SingleObjCompare; update(Events) forwards events to the chooser.
            vd.getEvents().removeObserver(d_compareMulti);

            GridBagHelper gb = new GridBagHelper(this);
            addTo(gb);
            gb.finalizeRows();
        }

        private void addTo(GridBagHelper gb) {
            gb.addRow(d_comparisonCb, d_compareMulti, 1.0);
        }

        @Override public guiPanel getUi() { return this; }

        @Override
        public void update(Events events) {
            d_compareMulti.update(events);
        }

        @Override
        public Predicate<? super Collection<? extends RefT>> getSimplePredicate() {
            // Operator and selection are captured now, so a new predicate is needed after the user
            // edits either one.
            Comparison comparison = d_comparisonCb.getSelectedItem();
            Set<RefT> selection = d_compareMulti.getObjs();
            return val -> comparison.test.test(val, selection);
        }
    }

    /**
     * Adapts a base editor to another value type. UI, comm and updates are forwarded unchanged,
     * and only the predicate changes, mapping each property value first.
     */
    private static class ConvertedComparison<PropValT, CompareValT> implements ISimplePropComparisonEd<PropValT> {
        private final Function<PropValT, CompareValT> d_valMapper;
        private final ISimplePropComparisonEd<CompareValT> d_baseComparisonEd;

        public ConvertedComparison(
                Function<PropValT, CompareValT> valMapper,
                ISimplePropComparisonEd<CompareValT> baseComparisonEd
        ) {
            d_valMapper = valMapper;
            d_baseComparisonEd = baseComparisonEd;
        }

        @Override public guiPanel getUi() { return d_baseComparisonEd.getUi(); }

        /**
         * getComm is forwarded, so the wrapper exposes the base editor's Comm rather than one of
         * its own.
         */
        @Override public Comm getComm() { return d_baseComparisonEd.getComm(); }

        @Override
        public void update(Events events) {
            d_baseComparisonEd.update(events);
        }

        @Override
        public Predicate<? super PropValT> getSimplePredicate() {
            // The base predicate is built once per call and carries the base editor's settings at
            // that moment. For example, with valMapper String::length over integer() set to > 3,
            // "abcd" maps to 4 and passes.
            Predicate<? super CompareValT> basePred = d_baseComparisonEd.getSimplePredicate();
            return propVal -> basePred.test(d_valMapper.apply(propVal));
        }
    }

    /**
     * Matches color properties against the color picked on a ColorButton, and observes the button
     * so color changes are signalled.
     */
    private static class ColorComparison extends guiPanel implements ISimplePropComparisonEd<Color>, Observer {
        private static final long serialVersionUID = 1L;

        private enum Comparison {
            IS(Intl.intl("is"), equal -> equal),
            IS_NOT(Intl.intl("is not"), equal -> !equal),
            ;
            public final String desc;
            public final Predicate<Boolean> test;

            Comparison(String desc, Predicate<Boolean> test) {
                this.desc = desc;
                this.test = test;
            }
        }

        private final boolean d_includeAlpha;
        private final guiComboBox<Comparison> d_comparisonCb;
        private final ColorButton d_colorBtn;

        public ColorComparison(boolean includeAlpha) {
            d_includeAlpha = includeAlpha;
            d_comparisonCb = guiUtil.newCombo(c -> new Pair<>(c.desc, null), Comparison.values());

            int colorOpts = 0;
            if (!includeAlpha) { colorOpts |= 1; } // leave out the alpha channel
            d_colorBtn = new ColorButton(colorOpts);
            // Registering as an observer makes update(Observable, Object) run when the button
            // reports a change.
            d_colorBtn.addObserver(this);

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(d_comparisonCb, d_colorBtn);
            gb.finalizeRows();
        }

        @Override
        public guiPanel getUi() {
            return this;
        }

        @Override
        public void update(Events events) {
            // updates not handled in this editor
        }

        /**
         * This is the Observer callback, separate from update(Events) above, and its arguments are
         * ignored.
         */
        @Override
        public void update(Observable o, Object arg) {
            // notify that the selected color changed
            d_comm.touch(this);
        }

        @Override
        public Predicate<? super Color> getSimplePredicate() {
            // Operator and color are captured now. With alpha excluded, only red, green and blue
            // decide equality, so (255, 0, 0) with alpha 128 equals (255, 0, 0) with alpha 255.
            Comparison comparison = d_comparisonCb.getSelectedItem();
            Color selColor = d_colorBtn.getColor();

            BiPredicate<Color, Color> compareColors = d_includeAlpha ?
                    theUtil::equal :
                    (c1, c2) -> {
                        // Two nulls count as equal, and a null against a real color does not.
                        if (c1 == null) {
                            return c2 == null;
                        }
                        else if (c2 == null) {
                            return false; // c1 is non-null, c2 is null
                        }
                        else {
                            return c1.getRed() == c2.getRed() && c1.getGreen() == c2.getGreen() && c1.getBlue() == c2.getBlue();
                        }
                    };

            return color -> comparison.test.test(compareColors.test(color, selColor));
        }
    }
}
