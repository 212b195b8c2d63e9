/*
 * Registers species as a data-model component. Each model gets a SpeciesRoot under GUID, which is
 * reset or restored in place on model reload and exposed as a tree root. registerEntryPointData
 * wires the tree entries for the root, groups and individual species, including their icons and
 * naming. It also attaches validation that flags invalid non-trace species setups as critical
 * simulation errors.
 */
package evdator.feature.species;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ImageIcon;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.GroupedSequence;

import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.SimError;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.IDataModel;
import evdator.gui.guiUtil;

/** Data model component containing data about simulation species. */
public class SpeciesData implements IDataModel
{
	/**
	 * GUID is the key under which the model stores the SpeciesRoot. It also pairs the root type
	 * with the leaf type Species.
	 */
	public static final CompositeFeatureGuid<SpeciesRoot, Species> GUID = 
			new CompositeFeatureGuid<>("Species.data", SpeciesRoot.class, Species.class);
	
	/**
	 * SEQ_IX sets the position of the species root among the tree roots.
	 */
	public static final int	SEQ_IX = 33;
	
	public static final ImageIcon ICON = guiUtil.loadIconSvg(
			FeatureUtil.getRequiredResource(Species.class, "icons/species.svg"), 16);
	
	//----------------------------------------------------------
	//           IDataModel methods
	//----------------------------------------------------------
	
	@Override
	public void init(EvdatorData md)
	{
		md.setComponentData( GUID, new SpeciesRoot() );
	}
	
	@Override
	public void reset(EvdatorData md)
	{
		// Reset clears the existing root rather than installing a new one, so references to the
		// root stay valid.
		md.getComponentData(GUID).reset();
	}

	private static SpeciesRoot getDataRoot( EvdatorData md)
	{
		return md.getComponentData(GUID);
	}
	
	@Override
	public void loadFrom(EvdatorData src, EvdatorData dest)
	{
		SpeciesRoot srcData = getDataRoot(src);
		SpeciesRoot destData = getDataRoot(dest);
		// The destination root is restored in place. The selection is then repointed from the
		// source root to the destination root, so selection entries do not keep referring to the
		// source model.
		destData.restoreFrom(srcData);
		dest.replaceInSel(srcData, destData);
	}

	@Override
	public void addTreeRoots(EvdatorData md, GroupedSequence roots)
	{
		roots.add( SEQ_IX, md.getComponentData(GUID) );
	}

	@Override
	public void registerEntryPointData()
	{
		EntryPointHelper<SpeciesRoot> rootHelper = EntryPointHelper.rootEP(SpeciesRoot.class, ICON, Intl.intl("Species Root"));
		
		// Example: N2 at 0.79 and O2 at 0.21, both non-trace, pass. A single non-trace species
		// fails the count check. H2O plus one other non-trace species passes the count check, but
		// the other species alone must then be 1.
		rootHelper.getErrors = (md, obj) -> {
			List<SimError> errors = new ArrayList<>();
			
			Collection<Species> speciesList = obj.flatten(Species.class);
			
			List<Species> nonTrace = new ArrayList<>();
			double concentrationNonTrace = 0;
			// get(Unit.ONE) reads each concentration as a plain fraction before it is summed.
			for( Species spec : speciesList)
				if (spec.get(Species.TRACE_CONTAMINANT) == Species.TraceContaminant.NON_TRACE)
				{
					nonTrace.add(spec);
					
					//H2O is excluded from the concentration sum
					if (!spec.getName().equals("H2O"))
						concentrationNonTrace += spec.get(Species.DEFAULT_CONCENTRATION).get(Unit.ONE);
				}
	
			if (nonTrace.size() == 1)
				errors.add(new SimError(SimError.Level.CRITICAL,
					Intl.intl("There must be at least two non-trace species if there are any."), 
					Intl.intl("Delete the non-trace species or add another."),
					nonTrace
				));
		
			// tolerate floating-point rounding in the sum
			if (!nonTrace.isEmpty() && Math.abs(concentrationNonTrace - 1) > 1e-9)
				errors.add(new SimError(
					SimError.Level.CRITICAL,
					String.format( Intl.intl("The total Default Concentration of all non-trace species, besides H2O, must be 1. (Currently %.2f)."), concentrationNonTrace),
					Intl.intl("Adjust default concentrations of non-trace species."),
					nonTrace
				));
			
			return errors;
		};
		
		rootHelper.register();
		
		EntryPointHelper<SpeciesRoot.SpeciesNode> compHelper = EntryPointHelper.groupEP(GUID, SpeciesRoot.SpeciesNode.class, SpeciesRoot.SpeciesNode.PROP_TYPES, ICON, Intl.intl("Species Group"));
		compHelper.register();
		
		EntryPointHelper<Species> nodeHelper = EntryPointHelper.objectEP(
				GUID,
				Species.class,
				Species.PROP_TYPES,
				
				(md, obj, openState) -> {
					// With no object, the generic icon is returned. Otherwise the species icon is
					// tinted with that species' COLOR.
					if (obj == null)
						return ICON;
					
					return guiUtil.loadIconSvg(
							Species.class.getResource( "icons/species.svg"),
							obj.get(Species.COLOR),
							16);
				},
					
				(md, obj) -> { return Intl.intl("Species"); });
		
		// The name group is built from every Species in the model's root, flattened across groups.
		nodeHelper.getNameGroup = EntryPointFactory.nameGroup( vd -> getDataRoot(vd).flatten( Species.class));
		
		nodeHelper.register();
	}
}
