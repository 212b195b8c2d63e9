package evdator.feature.sourcesink;

import java.awt.Component;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.APropsDisplay;
import evdator.util.MerlinProps;

/**
 * Editable stand-alone source/sink that collects room, location and element while the user places
 * one; create commits a clone of it.
 */
public class SourceSinkBuilder extends MerlinProps implements IEventObserver {
	/** Object sent to listeners when the source/sink is completed by a call
	 * to {@link #create(java.awt.Component)}.
	 */
	public static final Object COMPLETED = new Object();

	/** Properties of interest for the source/sink being built. */
	protected static final Object[] VALID_PROPS = new Object[] {
			SourceSink.ROOM, SourceSink.ELEMENT
	};

	/** The source/sink being built. */
	private final SourceSink sourceSink;

	/**
	 * The empty name makes create ask the root for the next generated name.
	 */
	public SourceSinkBuilder() {
		sourceSink = new SourceSink("");
		// Registers with the app data's events to track element additions and removals.
		EvdatorApp.getAppData().getEvents().addObserver( this );
	}

	private SourceSinkElement getDefaultElement() {
		var vd = EvdatorApp.getAppData();
		SourceSinkElementRoot elementRoot = vd.getComponentData(SourceSinkElementData.GUID);
		// Assumes the element root component exists.
		return elementRoot.getDefault();
	}

	@Override
	public void update(Events events) {
		// If the chosen element is deleted, the builder falls back to the default element. It also
		// picks one once elements first appear and none is set yet.
		var rec = events.< SourceSinkElement >getEvents( SourceSinkElement.class );
		// When the current element is removed, fall back to the default.
		if ( rec.getRemovedObjs().contains( sourceSink.get( SourceSink.ELEMENT ) ) )
			sourceSink.set( SourceSink.ELEMENT, getDefaultElement() );
		else if ( !rec.getAddedObjs().isEmpty() && sourceSink.get( SourceSink.ELEMENT ) == null )
			// For when the first element is added.
			sourceSink.set( SourceSink.ELEMENT, getDefaultElement() );
	}

	public SourceSink getSourceSink() {
		return sourceSink;
	}

	// - PROPERTY SETTERS/GETTERS -----------------------------------------------------------------

	@Override
	public < T > void set(IPropertySet.Prop< T > prop, T val) {
		// Re-entrant or contended calls are dropped silently while the lock is held.
		if ( !lock() ) return;
		try {
			sourceSink.set( ( TypedProp< T > ) prop, val );
			firePropChanged( prop );
		} finally { release(); }
	}

	@Override
	public < T > T get(IPropertySet.Prop< T > prop) {
		// Properties not defined by SourceSink are answered by the MerlinProps base.
		if ( prop instanceof TypedProp< T >
				&& SourceSink.PROP_TYPES.has( ( TypedProp< T > ) prop ) )
			return sourceSink.get( ( TypedProp< T > ) prop );
		return super.get( prop );
	}

	/** Sets the source/sink mounting location. */
	public void setLocation( ISchematicRoom room, Vector3d normal, Point3d location ) {
		// Pausing batches the three changes into one notification.
		pause();
		set( SourceSink.ROOM, room );
		set( SourceSink.LOCATION, location );
		set( SourceSink.ROOM_NORMAL, normal );
		resume();
	}

	/** Returns whether the source/sink is properly defined. */
	public boolean isValid() {
		return ( get( SourceSink.ROOM ) != null ) && get( SourceSink.ELEMENT ) != null;
	}

	/**
	 * Causes the source/sink being built to be reset to an unmounted state.
	 */
	public void reset() {
		pause();
		set(SourceSink.ROOM, SourceSink.ROOM.defVal);
		set( SourceSink.LOCATION, SourceSink.LOCATION.defVal );
		set( SourceSink.ROOM_NORMAL, SourceSink.ROOM_NORMAL.defVal );
		resume();
	}

	/** Cancels construction of the source/sink. */
	public void cancel() {
		reset();
	}

	/**
	 * Constructs the mounted source/sink and adds it to the model, then fires {@link #COMPLETED}.
	 *
	 * @param c	the component
	 */
	public void create(Component c) {
		// Nothing is added unless both a room and an element are set.
		if ( !isValid() )
			return;

		// The clone is committed, so the builder's instance can keep being edited and reused.
		var sourceSink = getSourceSink().clone();

		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				SourceSinkRoot root = md.getComponentData( SourceSinkFeature.GUID );
				if ( root == null )
					return;
				try (EvdatorData.WriteLock w = md.lockWrite()) {
					Undo.begin( Intl.intl( "New Source/Sink" ) );
					// An empty name is replaced with the root's next generated name; any other
					// name is kept.
					String nextName = sourceSink.getName().isEmpty() ? root.nextName() : sourceSink.getName();
					sourceSink.setName(nextName);
					// Appended at the end of the root's members inside one undo step.
					AddObject.add(md, root, root.getMembers().size(), sourceSink);
					Undo.end( md );
				}
			}
		};
		UIHook.run(c, "SourceSinkBuilder.create", op, 4);
		// COMPLETED fires even if the operation returned early because the root was missing.
		firePropChanged( COMPLETED );
	}

	// - OVERLAY RENDERER -------------------------------------------------------------------------

	/**
	 * Display overlay showing the source/sink being built.
	 */
	public static class Display extends APropsDisplay<SourceSinkBuilder> {
		public Display(ModelView mv) {
			super(mv);
		}

		@Override
		protected IMerlinGeomSrc constructGeom(SourceSinkBuilder builder) {
			if (builder.isValid()) {
				// A clone is used so that forcing visibility and an empty name for the preview
				// does not change the builder's object.
				SourceSink sourceSink = builder.getSourceSink().clone();
				sourceSink.setName("");
				sourceSink.setVisible( true );
				return sourceSink;
			}
			return null;
		}

		@Override
		protected Object[] getInterestingChanges() {
			return new Object[] {
					SourceSink.LOCATION, SourceSink.ROOM_NORMAL,
					SourceSink.ELEMENT
			};
		}
	}
}
