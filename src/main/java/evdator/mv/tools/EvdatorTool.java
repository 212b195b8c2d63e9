package evdator.mv.tools;

import java.util.Observable;
import java.util.Observer;

import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;

import evdator.mv.ModelView;
import evdator.util.MerlinProps;

/**
 * A special type of tool that interacts with
 * {@link MerlinProps} instances.
 *
 * @param <PropType> The type of property.
 */
public class EvdatorTool<PropType extends MerlinProps> extends AEvdatorTool implements Observer {
   /**
    * The props are held through a weak reference owned by this tool, so the tool does not keep
    * them alive.
    */
   private final MerlinProps.WeakRef<PropType> d_props = new MerlinProps.WeakRef<>(this);

   /**
    * Called only when setProps actually changes the stored props. Subclasses may override it.
    */
   protected void propsChanged(final PropType newProps) {
   }

   /**
    * Called for every observer notification from the props, with the argument that was passed
    * along with it.
    */
   protected void propsChanged(final PropType props, final Object arg) {
   }

   /**
    * Set up a merlin tool.
    *
    * @param mv The model view
    */
   @SuppressWarnings("unchecked")
   public EvdatorTool(final ModelView mv) {
      this(mv, null);
   }

   /**
    * Set up a merlin tool.
    *
    * @param mv The model view
    * @param func The tool function
    */
   @SuppressWarnings("unchecked")
   public EvdatorTool(final ModelView mv, final IToolFunction<? extends CursorTool> func) {
      super(mv, func);
      // Any snap target is allowed by default. Subclasses can narrow this with their own
      // setSnapInfo call.
      this.setSnapInfo(SnapMode.ANY, null);
   }

   /**
    * Set the MerlinProps object for handling property changes.
    *
    * @param props The new properties
    */
   public void setProps(final PropType props) {
      if (this.d_props.set(props)) {
         this.propsChanged(props);
      }
   }

   @SuppressWarnings("unchecked")
   @Override
   public void update(final Observable o, final Object arg) {
      // This cast assumes only props of this tool's type register the tool as an observer.
      this.propsChanged((PropType) o, arg);
   }

   /**
    * Retrieve the properties for this tool.
    *
    * @return the properties, or null if none are set
    */
   public PropType props() {
      return this.d_props != null ? this.d_props.val() : null;
   }

   /**
    * Is the camera in ortho mode?
    *
    * @return true if the view uses an orthographic camera
    */
   protected boolean isOrthoView() {
      return this.getView().getCamera() instanceof OrthoCamera;
   }
}
