/*
 * Edits the marker settings of the selected flow paths: whether to use a custom color, the color
 * itself, and the symbol diameter. Each control is a property connection bound to the selection
 * with live mode off, and save commits them. The color button is linked to the custom-color check
 * box. validateData rejects a checked custom color with no color chosen. getDescription summarises
 * the same settings across a selection as text.
 */
package evdator.feature.flowpaths;

import java.awt.Component;
import java.awt.Window;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.PropValue;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.CompositePropertyUtil;
import evdator.data.IMerlinObj;
import evdator.feature.comps.SelectionRibbonHelper;
import evdator.mv.gui.PropConnections;

/**
 * FlowPath Marker Dialog
 */
public class FlowPathMarkerDlg extends guiDialog {
    private static final long serialVersionUID = 1L;

    private PropConnections.BoolPropConnection d_overwriteColor =
            SelectionRibbonHelper.boolConn(FlowPath.OVERWRITE_COLOR);
    private PropConnections.ColorConn d_color;
    private PropConnections.UDPropConnection d_size;

    /**
     * Construct a new marker dialog
     * @param owner owner
     * @param objs selected objects
     */
    public FlowPathMarkerDlg(Window owner, Collection<? extends IMerlinObj> objs) {
        super(owner, Intl.intl("Marker"), 9);

        d_overwriteColor.getControl().setText(Intl.intl("Color:"));
        d_overwriteColor.getControl().setToolTipText(Intl.intl("Specify custom color."));

        // The color control binds to FlowPath.COLOR, while the check box above binds to
        // OVERWRITE_COLOR.
        d_color = new PropConnections.ColorConn(new ColorButton(),
                FlowPath.COLOR);
        d_color.getControl().setBorder(UIManager.getBorder("Button.border"));
        LinkStatus.link(d_overwriteColor.getControl(), new Component[]{d_color.getControl()});


        d_size = SelectionRibbonHelper.udConn(FlowPath.SIZE, 0);
        // Without an app instance, such as when the dialog is built outside the running
        // application, the size range uses metres.
        Unit u = EvdatorApp.getApp() != null ? EvdatorApp.getApp().getUnitSystem().getLength() : SI.METER;
        // Restricts the diameter field to values above zero in the chosen length unit.
        d_size.getControl().setValueRange(UnitDoubleVR.above(0, u, true));
        guiLabel szPropLabel = guiUtil.lbl(Intl.intl("Diameter:"), Intl.intl("Diameter of flow path symbol."));

        getDialogPane().setLayout(new MigLayout("insets 0, gap 6"));
        getDialogPane().add(d_overwriteColor.getControl());
        getDialogPane().add(d_color.getControl(), "growx, wrap");
        getDialogPane().add(szPropLabel);
        getDialogPane().add(d_size.getControl(), "wrap");

        // Live mode is turned off for all three connections before any is bound, and save commits
        // them afterwards.
        Stream.of(new PropConnections.ASinglePropConnection[]{d_overwriteColor, d_color, d_size})
                .forEach(e -> e.setLive(false));
        // The selection is copied into a list typed as IMerlinObj because bind takes that element
        // type, while objs uses a wildcard.
        List<IMerlinObj> imoView = objs.stream().<IMerlinObj>map(e -> e).toList();
        Stream.of(new PropConnections.ASinglePropConnection[]{d_overwriteColor, d_color, d_size})
                .forEach(e -> e.bind(imoView));
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }

        // A checked custom color with no color chosen would have nothing to commit, so the dialog
        // refuses it. The warning appears only when showWarn is set.
        if (d_overwriteColor.getControl().isSelected() && (d_color.getControl().getColor() == null)) {
            if (showWarn) {
                showInvalidEntryMessage(this, Intl.intl("Please select a color."));
            }
            return false;
        }

        return true;
    }

    public void save() {
        // Commits in a fixed order: override flag, color, then size.
        Stream.of(new PropConnections.ASinglePropConnection[]{d_overwriteColor, d_color, d_size})
                .forEach(e -> e.commit());
    }

    /**
     * Get Description
     *
     * @param objs objects
     * @return a description of the data being edited
     */
    public static String getDescription(Collection<? extends IMerlinObj> objs) {
        PropValue<Boolean> overwriteColor = CompositePropertyUtil.getValue(FlowPath.OVERWRITE_COLOR, objs);
        PropValue<UnitDouble> size = CompositePropertyUtil.getValue(FlowPath.SIZE, objs);

        String strColor = Intl.intl("Default");
        // Shows Custom when the flag differs across objects or is true for all of them. It shows
        // Default only when every object has the flag false.
        if (!overwriteColor.isUniform() || overwriteColor.get()) {
            strColor = Intl.intl("Custom");
        }

        // A uniform size prints through UnitDouble.toString, otherwise "Multi"; for example, mixed
        // sizes with no overrides give "Default, Multi".
        String strSz = size.isUniform() ? size.get().toString() : "Multi";
        return String.format("%s, %s", strColor, strSz);
    }
}
