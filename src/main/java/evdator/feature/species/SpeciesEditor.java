/*
 * Builds the Swing editing panel used by the species manager dialog. Each editable property is
 * tied to a widget through a Binding, whose two consumers copy values from data to widget and from
 * widget to data. init loads every binding and then runs the extra init handlers. commit stores
 * back only from widgets that are showing and enabled, inside ManagerDlg's default commit. The
 * name is displayed through an init handler only, so it is never written back.
 */
package evdator.feature.species;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Box;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ComponentSizeFixer;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.feature.props.IDisplayProp;
import evdator.gui.ManagerDlg;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

public class SpeciesEditor extends guiPanel implements IEditor<Species>
{
	private static final long serialVersionUID = 1L;
	
	//-------------------------------------------------------------------------------------------------------------------
	//                Inner classes
	//-------------------------------------------------------------------------------------------------------------------
	
	private static class Binding<T>
	{
		public final Consumer<T> updateComp;
		public final Consumer<T> updateData;
		
		public Binding( Consumer<T> updateComp, Consumer<T> updateData)
		{
			this.updateComp = updateComp;
			this.updateData = updateData;
		}
	}
	
	private static class Bindings
	{
		/**
		 * The map is keyed by component, so binding the same component again replaces its earlier
		 * binding. Because it is a HashMap, load and store visit the bindings in no fixed order.
		 */
		private final Map<Component, Binding<Species>> d_bindings;
		
		public Bindings()
		{
			d_bindings = new HashMap<>();
		}
		
		public void load( Species dataObj)
		{
			for( Binding<Species> binding : d_bindings.values())
			{
				binding.updateComp.accept(dataObj);
			}
		}
		
		public void store( Species dataObj)
		{
			// Hidden or disabled widgets are skipped, so their properties keep their current
			// values on commit.
			for (Map.Entry<Component, Binding<Species>> entry : d_bindings.entrySet())
				
				if (entry.getKey().isShowing() && entry.getKey().isEnabled())
					entry.getValue().updateData.accept( dataObj);
		}
		
		public <F extends Component> F bind( F comp, Binding<Species> bindObj)
		{
			d_bindings.put( comp, bindObj);
			return comp;
		}
		
		public <T, F extends Component> F bind( TypedProp prop, F fld)
		{
			Binding<Species> bindObj;
			
			// The widget's runtime type picks how values are read and written. Any other widget
			// type throws IllegalArgumentException while the editor is being built. That is why
			// the combo box gets an explicit Binding instead.
			switch (fld)
			{
				case guiTextField textField ->
					 bindObj = new Binding<>( (data) -> textField.setValue((String) data.get(prop)), (data) -> data.set(prop, textField.getValue()));
				case ValueField vf ->
					 bindObj = new Binding<>( (data) -> vf.setValue(data.get(prop)), (data) -> data.set(prop, vf.getValue()));
				case ColorButton colorButton ->
					 bindObj = new Binding<>( (data) -> colorButton.setColor((Color) data.get(prop)), (data) -> data.set(prop, colorButton.getColor()));
				case guiCheckBox checkBox ->
					 bindObj = new Binding<>( (data) -> checkBox.setSelected((Boolean) data.get(prop)), (data) -> data.set(prop, checkBox.isSelected()));
				default -> throw new IllegalArgumentException( fld.getClass().getName() + " not supported");
			}
			
			return bind( fld, bindObj);
		}
	}
	
	//-------------------------------------------------------------------------------------
	//                  Private data
	//-------------------------------------------------------------------------------------
	
	private final Bindings d_bindings = new Bindings();
	
	/**
	 * These handlers run after the bindings load. They cover widgets that are filled but never
	 * committed.
	 */
	private final List<Consumer<Species>> d_onInit = new ArrayList<>();
	
	//-------------------------------------------------------------------------------------
	//                   static utils
	//-------------------------------------------------------------------------------------
	
	private static List<Component> addRow( guiPanel migPanel, IDisplayProp<?> prop, Component comp, String...compConstraints)
	{
		return addRow( migPanel, prop.getDisplayName(), prop.getDisplayDesc(), comp, compConstraints);
	}
	
	/**
	 * Each row holds the label, then glue, then the component. With no constraints the component
	 * gets "wrap", which ends the row. Otherwise the constraints are joined with commas. The three
	 * added components are returned.
	 */
	private static List<Component> addRow( guiPanel migPanel, String name, String desc, Component comp, String...compConstraints)
	{
		List<Component> comps = new ArrayList<>();
		
		guiLabel label = guiUtil.lblPropHtml(name, desc);
		comps.add(label);
		migPanel.add( label );
			
		Component glue = Box.createGlue();
		comps.add(glue);
		migPanel.add( glue, "" );
	
		comps.add(comp);
		if (compConstraints.length > 0)
			migPanel.add( comp, String.join(", ", compConstraints) );
		else
			migPanel.add( comp, "wrap" );
			
		return comps;
	}
	
	//-------------------------------------------------------------------------------
	//                  ctor
	//-------------------------------------------------------------------------------
	
	public SpeciesEditor( UnitSystem us)
	{
		// The columns are label, growing glue column and right-aligned value column.
		super(new MigLayout( "insets 0", "[left][grow][right]" ));
			
		guiTextField name = new guiTextField();
		// The name field is disabled after it is filled, so the name cannot be edited here. It is
		// also not in d_bindings, so commit never writes it.
		d_onInit.add( (spec) -> {
			name.setText( spec.getName() );
			name.setEnabled(false);
		});
		
		guiTextField desc = d_bindings.bind( Species.DESC, new guiTextField() );
		
		ColorButton color = d_bindings.bind(Species.COLOR, guiUtil.newColorButton() );
		
		addRow( this, Species.NAME.name, Intl.intl("Unique species name\nIf this is <b>H2O</b>, this species will be used as water vapor and concentration will be affected by humidity."), name, "growx, wrap");
		addRow( this, Species.DESC, desc, "width pref*2.5, growx, wrap");
		addRow( this, Species.COLOR, color, "sg 1, wrap");

		add( new guiSeparator(), "growx, span, wrap");
		
		// Molar mass must be at least 1 g/mol.
		ValueField<UnitDouble> molarMass = d_bindings.bind( Species.MOLAR_MASS, ValueFields.udFld(
				UnitSystem.getType(18, false),
				UnitDoubleVR.ge(1, SI.GRAM.divide( SI.MOLE) )) );

		// Concentration must be 0 or more as a dimensionless value. The sum-to-1 rule is checked
		// elsewhere, by SpeciesData's validation.
		ValueField<UnitDouble> defaultConcentration = d_bindings.bind(Species.DEFAULT_CONCENTRATION, ValueFields.udFld(
				UnitSystem.getType(25, false),
				UnitDoubleVR.ge(0, Unit.ONE)));

		guiComboBox<Species.TraceContaminant> traceContaminant = guiUtil.newCombo( (trace) -> new Pair<>( trace.name, trace.desc ),
				Species.TraceContaminant.values());
		d_bindings.bind( traceContaminant, new Binding<>(
				(data) -> traceContaminant.setSelectedItem(data.get(Species.TRACE_CONTAMINANT)),
				(data) -> data.set(Species.TRACE_CONTAMINANT, (Species.TraceContaminant) traceContaminant.getSelectedItem() ))
		);
		
		guiPanel propsPanel = new guiPanel(new MigLayout( "insets 0", "[left][grow][fill, right]" ));
		addRow( propsPanel, Species.MOLAR_MASS, molarMass);
		addRow( propsPanel, Species.TRACE_CONTAMINANT, traceContaminant);
		addRow( propsPanel, Species.DEFAULT_CONCENTRATION, defaultConcentration);
		
		add( propsPanel, "grow, span, wrap" );
		
		// Every component's preferred width is widened to the largest one, so the fields line up.
		ComponentSizeFixer.fromExistingContainer(this).setAllPreferredWidthToMax();
	}

	//-----------------------------------------------------------------------
	//                   explicit methods
	//-----------------------------------------------------------------------
	
	@Override
	public void init(Species dataObj)
	{
		ManagerDlg.defaultInit(this, dataObj, (obj) -> {
			// The panel is enabled only for a non-null species. The init handlers run after
			// loading, so the name field's disabled state is applied last.
			setEnabled(dataObj != null);
			
			d_bindings.load(dataObj);
			
			d_onInit.forEach(handler -> handler.accept(dataObj) );
		});
	}

	@Override
	public Species commit(Species dataObj)
	{
		// The lambda stores into dataObj and ignores its own argument.
		return ManagerDlg.defaultCommit(this, dataObj, Intl.intl("Edit Species"), "SpeciesEditor.commit", (obj) -> d_bindings.store(dataObj) );
	}

	@Override
	public guiPanel getEditorPanel()
	{
		return this;
	}
}
