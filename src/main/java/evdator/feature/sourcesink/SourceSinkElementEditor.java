/*
 * Builds the form that edits one source/sink element. Each input component is registered in a
 * Bindings map with two callbacks, one copying a property from the element into the component and
 * one copying it back. init runs the first callback for every binding, while commit runs the
 * second only for components that are showing and enabled. A card panel driven by the model combo
 * shows one model's properties. Inside the constant-coefficient card, a second card panel switches
 * between mass-rate and volume-rate fields. The rate unit and its four rate fields share one
 * binding, so they load and store together.
 */
package evdator.feature.sourcesink;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Box;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.ComponentSizeFixer;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.props.IDisplayProp;
import evdator.feature.species.Species;
import evdator.gui.ManagerDlg;
import evdator.gui.MerlinComboBox;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

public class SourceSinkElementEditor extends guiPanel implements IEditor<SourceSinkElement> {
	private static final long serialVersionUID = 1L;
	
	// Maps each editor component to the code that loads it from and stores it to the data object
	private static class Bindings {
		/**
		 * Keyed by component identity, so binding the same component twice replaces its earlier
		 * callbacks. HashMap iteration order is unspecified, so no binding may rely on another
		 * having run before it.
		 */
		private final Map<Component, Binding<SourceSinkElement>> d_bindings = new HashMap<>();

		public Bindings() {
		}

		public void load(SourceSinkElement dataObj) {
			for (Binding<SourceSinkElement> binding : d_bindings.values()) {
				binding.updateComp.accept(dataObj);
			}
		}

		/**
		 * A component that is hidden, on an unselected card, not yet displayed or disabled writes
		 * nothing back, so the element keeps its previous value for that property.
		 */
		public void store(SourceSinkElement dataObj) {
			for (Map.Entry<Component, Binding<SourceSinkElement>> entry : d_bindings.entrySet()) {
				Component comp = entry.getKey();
				if (comp.isShowing() && comp.isEnabled()) {
					entry.getValue().updateData.accept(dataObj);
				}
			}
		}

		public <F extends Component> F bind(F comp, Binding<SourceSinkElement> binding) {
			d_bindings.put(comp, binding);
			return comp;
		}

		/**
		 * Chooses the callbacks by the field's runtime type: String for text fields, UnitDouble
		 * for value fields and Color for color buttons, each cast from the property value when
		 * loading. Any other type throws IllegalArgumentException. A null field throws
		 * NullPointerException because the pattern switch has no null case.
		 */
		public <T, F extends Component> F bind(TypedProp prop, F fld) {
			Binding<SourceSinkElement> bindObj;
			switch (fld) {
			case guiTextField textField ->
				bindObj = new Binding<>(
						data -> textField.setValue((String) data.get(prop)),
						data -> data.set(prop, textField.getValue()));
			case ValueField valField ->
				bindObj = new Binding<>(
						data -> valField.setValue((UnitDouble) data.get(prop)),
						data -> data.set(prop, valField.getValue()));
			case ColorButton colorButton ->
				bindObj = new Binding<>(
						data -> colorButton.setColor((Color) data.get(prop)),
						data -> data.set(prop, colorButton.getColor()));
			default -> throw new IllegalArgumentException(fld.getClass().getName() + " not supported");
			}
			return bind(fld, bindObj);
		}
	};

	private static class Binding<T> {
		public final Consumer<T> updateComp;
		public final Consumer<T> updateData;
		public Binding(Consumer<T> updateComp, Consumer<T> updateData) {
			this.updateComp = updateComp;
			this.updateData = updateData;
		}
	};

	private final Bindings d_bindings = new Bindings();
	/**
	 * Handlers run by init after every binding has loaded, each given the element being edited.
	 */
	private final List<Consumer<SourceSinkElement>> d_onInit = new ArrayList<>();

	public SourceSinkElementEditor(EvdatorData vd, UnitSystem us) {
		super(new MigLayout("insets 0", "[left][grow][right]"));

		// General Properties

		guiTextField name = d_bindings.bind(SourceSinkElement.NAME, new guiTextField());
		guiTextField desc = d_bindings.bind(SourceSinkElement.DESC, new guiTextField());
		ColorButton color = d_bindings.bind(SourceSinkElement.COLOR, guiUtil.newColorButton());
		guiComboBox<SourceSinkElement.SourceSinkModel> model = guiUtil.newCombo(
			(SourceSinkElement.SourceSinkModel m) -> new Pair<>(m.name, m.desc),
			SourceSinkElement.SourceSinkModel.values()
		);
		d_bindings.bind(model, new Binding<>(
			data -> model.setSelectedItem(data.get(SourceSinkElement.MODEL)),
			data -> data.set(SourceSinkElement.MODEL, model.getSelectedItem())
		));

		// Layout

		addRow(this, SourceSinkElement.NAME.name, Intl.intl("Unique source/sink element name."), name, "growx, wrap");
		addRow(this, SourceSinkElement.DESC, desc, "width pref*2.5, growx, wrap");
		// sg 1 puts the color button and the model and species combos in one size group so they
		// share a width.
		addRow(this, SourceSinkElement.COLOR, color, "sg 1, wrap");
		addRow(this, SourceSinkElement.MODEL, model, "sg 1, wrap");

		add(new guiSeparator(), "growx, span, wrap");

		// Source/Sink Element Properties

		// Species
		MerlinComboBox<Species> species = new MerlinComboBox<>(vd, Species.class, new Species[0]);
		d_bindings.bind(species, new Binding<>(
			data -> species.setSelectedItem(data.get(SourceSinkElement.SPECIES)),
			data -> data.set(SourceSinkElement.SPECIES, species.getSelectedItem())
		));
		addRow(this, SourceSinkElement.SPECIES, species, "sg 1, wrap");

		// models
		
		/*
			Each model defines a card in the layout.

			This allows the Editor to show one set of model properties at a time.
		*/
		guiPanel cardsPanel = new guiPanel(new CardLayout());

		// constant coefficient
		cardsPanel.add(createCardConstantCoefficient(us), SourceSinkElement.SourceSinkModel.CONSTANT_COEFFICIENT.toString());

		// Cards are named by the model enum's toString, and the listener below uses that string to
		// pick one. Selecting a model with no card leaves the current card showing, because
		// CardLayout.show ignores unknown names.
		add(cardsPanel, "grow, span, wrap");
	
		// reverse binding for SourceSinkModel

		model.addItemListener(evt -> {
			// Each selection change also fires DESELECTED for the previous item, and reacting to
			// it would show the card being left.
			if (evt.getStateChange() == ItemEvent.SELECTED) {
				CardLayout cards = (CardLayout) cardsPanel.getLayout();
				cards.show(cardsPanel, evt.getItem().toString());
			}
		});

		ComponentSizeFixer
			.fromExistingContainer(this)
			.setAllPreferredWidthToMax();

	}

	private guiPanel createCardConstantCoefficient(UnitSystem us) {
		guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));

		// Initialize w/ defaults

		guiComboBox<SourceSinkElement.GenRateUnit> rateUnit = guiUtil.newCombo(
			(SourceSinkElement.GenRateUnit unit) -> new Pair<>(unit.name, unit.desc),
			SourceSinkElement.GenRateUnit.values()
		);

		// All four fields reject negative values. Mass fields use the unit system's mass-rate
		// unit, and volume fields use its volume unit divided by its time unit.
		ValueField<UnitDouble> generationRateMass = ValueFields.udFld(DoubleVR.ge(0.0), us.getMassRate());
		ValueField<UnitDouble> removalRateMass = ValueFields.udFld(DoubleVR.ge(0.0), us.getMassRate());
		ValueField<UnitDouble> generationRateVolume = ValueFields.udFld(DoubleVR.ge(0.0), us.getVolume().divide(us.getTime()));
		ValueField<UnitDouble> removalRateVolume = ValueFields.udFld(DoubleVR.ge(0.0), us.getVolume().divide(us.getTime()));

		/*
			Unit Cards Panel specifies a sub-panel for each unit.

			Here we switch between those sub-panels.
		*/
		guiPanel unitCardsPanel = new guiPanel(new CardLayout());

		// mass rate unit
		guiPanel massCard = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));
		
		addRow(massCard, SourceSinkElement.GENERATION_RATE_MASS, generationRateMass);

		addRow(massCard, SourceSinkElement.REMOVAL_RATE_MASS, removalRateMass);

		// volume rate unit
		guiPanel volumeCard = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));

		addRow(volumeCard, SourceSinkElement.GENERATION_RATE_VOLUME, generationRateVolume);

		addRow(volumeCard, SourceSinkElement.REMOVAL_RATE_VOLUME, removalRateVolume);
		
		unitCardsPanel.add(massCard, SourceSinkElement.GenRateUnit.MASS_RATE.toString());
		unitCardsPanel.add(volumeCard, SourceSinkElement.GenRateUnit.VOLUME_RATE.toString());

		// reverse binding for GenRateUnit

		rateUnit.addItemListener(evt -> {
			if (evt.getStateChange() == ItemEvent.SELECTED) {
				CardLayout cards = (CardLayout) unitCardsPanel.getLayout();
				cards.show(unitCardsPanel, evt.getItem().toString());
			}
		});

		// forward binding for GEN_RATE_UNIT and friends

		d_bindings.bind(rateUnit, new Binding<>(
			data -> {
				// update all generation rate fields

				SourceSinkElement.GenRateUnit unit = data.get(SourceSinkElement.GEN_RATE_UNIT);

				rateUnit.setSelectedItem(unit);
			
				// Only the selected unit's rates are read from the element, and the other unit's
				// fields are zeroed in that unit's default unit. For example, VOLUME_RATE with a
				// generation rate of 2 puts 2 in the volume field and 0 in both mass fields. A
				// null GEN_RATE_UNIT throws NullPointerException at this switch.
				switch (unit) {
				case MASS_RATE:
					generationRateMass.setValue(data.get(SourceSinkElement.GENERATION_RATE_MASS));
					removalRateMass.setValue(data.get(SourceSinkElement.REMOVAL_RATE_MASS));
					generationRateVolume.setValue(new UnitDouble(0., SourceSinkElement.GenRateUnit.VOLUME_RATE.defaultUnit));
					removalRateVolume.setValue(new UnitDouble(0., SourceSinkElement.GenRateUnit.VOLUME_RATE.defaultUnit));
					break;
				case VOLUME_RATE:
					generationRateMass.setValue(new UnitDouble(0., SourceSinkElement.GenRateUnit.MASS_RATE.defaultUnit));
					removalRateMass.setValue(new UnitDouble(0., SourceSinkElement.GenRateUnit.MASS_RATE.defaultUnit));
					generationRateVolume.setValue(data.get(SourceSinkElement.GENERATION_RATE_VOLUME));
					removalRateVolume.setValue(data.get(SourceSinkElement.REMOVAL_RATE_VOLUME));
					break;
				}
			},
			data -> {
				// store the generation rate fields of the selected unit

				var unit = rateUnit.getSelectedItem();

				// Only the selected unit's two rates are written, leaving the element's stored
				// rates for the other unit unchanged. The four value fields have no bindings of
				// their own, so Bindings.store writes them only when the rateUnit combo is showing
				// and enabled.
				data.set(SourceSinkElement.GEN_RATE_UNIT, unit);

				switch (unit) {
				case MASS_RATE:
					data.set(SourceSinkElement.GENERATION_RATE_MASS, generationRateMass.getValue());
					data.set(SourceSinkElement.REMOVAL_RATE_MASS, removalRateMass.getValue());
					break;
				case VOLUME_RATE:
					data.set(SourceSinkElement.GENERATION_RATE_VOLUME, generationRateVolume.getValue());
					data.set(SourceSinkElement.REMOVAL_RATE_VOLUME, removalRateVolume.getValue());
					break;
				}
			}
		));

		// layout w/ right-alignment for Value Fields

		addRow(card, SourceSinkElement.GEN_RATE_UNIT, rateUnit);
		card.add(unitCardsPanel, "grow, span, wrap");

		return card;
	}

	private static List<Component> addRow(guiPanel migPanel, IDisplayProp<?> prop, Component comp, String... compConstraints) {
		return addRow(migPanel, prop.getDisplayName(), prop.getDisplayDesc(), comp, compConstraints);
	}
	
	/**
	 * Adds the label, glue and input in that order so they fill the panel's three columns. Without
	 * constraints, the input gets wrap and ends the row. Given constraints are joined with commas
	 * and replace that default, so callers must include wrap themselves to end the row.
	 */
	private static List<Component> addRow(guiPanel migPanel, String intl, String tooltip, Component comp, String... compConstraints) {
		List<Component> comps = new ArrayList<>();

		// Add label

		guiLabel label = guiUtil.lblPropHtml(intl, tooltip);
		comps.add(label);
		migPanel.add(label);

		// Add glue

		Component glue = Box.createGlue();
		comps.add(glue);
		migPanel.add(glue, "");

		// Add component

		comps.add(comp);
		if (compConstraints.length > 0) {
			migPanel.add(comp, String.join(", ", compConstraints));
		} else {
			migPanel.add(comp, "wrap");
		}

		return comps;
	}

	@Override
	public void init(SourceSinkElement dataObj) {
		// Bindings load before the d_onInit handlers so those handlers see the loaded component
		// values. The form is then enabled only when an element was given.
		ManagerDlg.defaultInit(this, dataObj, obj -> {
			d_bindings.load(dataObj);
			d_onInit.forEach(handler -> handler.accept(dataObj));

			setEnabled(dataObj != null);
		});
	}

	@Override
	public SourceSinkElement commit(SourceSinkElement dataObj) {
		// Writes back through Bindings.store, so only components that are showing and enabled
		// change the element.
		return ManagerDlg.defaultCommit(this, dataObj, Intl.intl("Edit Source/Sink Element"), "SourceSinkElementEditor.commit", obj -> d_bindings.store(dataObj));
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

}
