package evdator.mv.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitPoint3D;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.manip.TranslateManip;

public class TranslatePanel extends ATransformPanel<TranslateManip>
{
	private static final long serialVersionUID = 5852514131150857287L;
	
	private final MoveVecPanel d_moveVecPanel = new MoveVecPanel();
	
	
	/**************************************************************************
	 * Public functions
	 *************************************************************************/
	public TranslatePanel( EvdatorData data ) {
		// Integer.MAX_VALUE is passed to ATransformPanel unchanged.
		super(data, Integer.MAX_VALUE);
		
		addSeparator();
		addSection( d_moveVecPanel );
		addCompletionPanel();
		
		// Make sure that the panel is updated with the latest state
		// just prior to the user initiating the transform.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// Whatever values are in the fields are written to the manipulator before the user
				// starts the transform.
				d_moveVecPanel.updateToProps( d_moveVecPanel.props() );
			}
		});
	}
	
	@Override
	protected String getXformName() {
		return Intl.intl("Move");
	}
	
	
	/**************************************************************************
	 * Types
	 *************************************************************************/
	private static class MoveVecPanel extends LocationPanel<TranslateManip>
	{
		private static final long serialVersionUID = -5114545946641091222L;
		
		/**
		 * Construct a LocationPanel with the move prefixes.
		 */
		public MoveVecPanel() {
			super(
				Intl.intl("Move X"),
				Intl.intl("Move Y"),
				Intl.intl("Move Z"),
				new Object[] {
					TranslateManip.TRANSFORM_CHANGED,
					TranslateManip.CANCELLED,
					TranslateManip.OBJS_TRANSFORMED,
				}
			);
		}
		
		/* 
		 * Sync the property panel values to the current move vector of the manipulator.
		 */
		@Override
		protected void updateFromProps( TranslateManip props )
		{
			// Display the current value of the property
			final UnitPoint3D moveVec = props.getMoveVec();
			if (moveVec != null) {
				setValue( moveVec );
			}
			else {
				// With no move vector yet, the fields show zero metres instead of keeping stale
				// values.
				setValue( new UnitPoint3D(0.0, 0.0, 0.0, SI.METER) );
			}
		}
		
		@Override
		protected void updateToProps( TranslateManip props ) {
			props.setMoveVec( getValue() );
		}
	}
}
