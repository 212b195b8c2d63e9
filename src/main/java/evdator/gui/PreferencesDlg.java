/*
 * Shows a two-tab preferences dialog. The General tab holds backup, display, label, undo, shortcut
 * and tool settings. The Rendering tab holds GPU details and render settings. The constructor
 * builds and lays out every control, and init copies stored values into them and clears the
 * modified flag. validateData checks the base dialog and then the render settings. commit writes
 * each control back as a preference, gathers render and tool settings into one property set that
 * it applies last, and may offer to optimize room geometry when that option has just been turned
 * on.
 */
package evdator.gui;

import static org.jscience.physics.units.NonSI.MINUTE;
import static org.jscience.physics.units.NonSI.PERCENT;
import static thunderheadeng.gui.CrashCatcher.PROP_INFO_NAG;
import static thunderheadeng.gui.LinkStatus.link;
import static evdator.Intl.intl;
import static evdator.MerlinPrefs.BACKUP_AUTOSAVE;
import static evdator.MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL;
import static evdator.MerlinPrefs.BACKUP_BACKUPONOPEN;
import static evdator.MerlinPrefs.BACKUP_CUSTOMDIR;
import static evdator.MerlinPrefs.BACKUP_CUSTOMDIR_PATH;
import static evdator.MerlinPrefs.DISPLAY_EDGE_ERROR;
import static evdator.MerlinPrefs.DISPLAY_FACE_ERROR;
import static evdator.MerlinPrefs.LABEL_ALPHA;
import static evdator.MerlinPrefs.LABEL_AUTO_COLOR;
import static evdator.MerlinPrefs.LABEL_CUSTOM_COLOR;
import static evdator.MerlinPrefs.LABEL_FONT_SIZE;
import static evdator.MerlinPrefs.LIST_EDITORS_PROMPT_TO_SAVE;
import static evdator.MerlinPrefs.MESH_OPTIMIZATION;
import static evdator.MerlinPrefs.UNDO_STACK_SIZE;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXDirectoryChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.gui.ToolPrefsPnl;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.actions.MerlinActionMap;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;

/**
 * One instance holds all the controls: init fills them from stored values, validateData checks
 * them and commit reads them back.
 */
public class PreferencesDlg extends guiDialog{
    private static final long serialVersionUID = 3687627459355463425L;

    /**
     * Names the dialog's tabs; desc is the localized title shown on each tab, and setTab selects a
     * page by its constant.
     */
    public enum Tabs{
        GENERAL(intl("General")),
        RENDERING(intl("Rendering")),
        ;
        public final String desc;
        private Tabs(String libval){desc=libval;}
    }
    /**
     * Filled by the addTab helper in the constructor, so callers can pick a page by constant
     * instead of by position.
     */
    private final Map<Tabs,Integer> d_tabMap = new HashMap<>();
    private final guiCheckBox d_crashCatcherNag;
    private final guiCheckBox d_autosaveCB;
    private final guiCheckBox d_listEditorsPromptToSaveCB;
    private final ValueField<UnitDouble> d_autosaveIntervalFld;
    private final guiCheckBox d_backupCB;
    private final guiCheckBox d_customBackupDirCB;
    private final guiTextField d_customBackupDirTF;
    private final JButton d_customBackupDirButton;
    private final ValueField<Double> d_displayEdgeError;
    private final ValueField<Double> d_displayFaceError;
    private final guiCheckBox d_meshOptimization;
    private final ValueField<Integer> d_maxUndoHistory;
    private final guiCheckBox d_labelAutoColorCB;
    private final ColorButton d_labelColorButton;
    private final ValueField<UnitDouble> d_opacityFld;
    private final guiComboBox<Integer> d_labelSize;
    private final ToolPrefsPnl d_toolPrefs;
    private final RenderPrefs.PrefsUI d_rprefs;
    private final JTabbedPane d_tabs;

    /**
     * The suppliers are only passed on to the GPU panel and the render-settings buttons; the
     * constructor never calls them itself.
     */
    public PreferencesDlg(JFrame  owner, MerlinActionMap hotkeys,Supplier<IRenderSurface.OpenGLInfo>p_getGpuInfo
                    ,Supplier<IPropertySet>p_getDefDefs,Supplier<IPropertySet>p_getLiveDefs,Supplier<IPropertySet>p_getLiveComp)
    {
        super(owner, intl("Preferences"), 9);

        d_crashCatcherNag = new guiCheckBox(intl("Always Prompt for Additional Info on Crash"));
        d_listEditorsPromptToSaveCB = new guiCheckBox(intl("List Editors Prompt to Save"));
        d_rprefs = new RenderPrefs.PrefsUI("Evdator");

        d_autosaveCB = new guiCheckBox(intl("Autosave:"));
        // The interval defaults to 10 minutes and is bounded below by zero; link ties the field to
        // the autosave checkbox.
        d_autosaveIntervalFld = ValueFields.udFld(10., DoubleVR.above(0., false), MINUTE);
        link(d_autosaveCB, new Component[]{d_autosaveIntervalFld});

        d_backupCB = new guiCheckBox(intl("Create Backup on Open"));
        d_customBackupDirCB = new guiCheckBox(intl("Custom Backup Directory:"));
        d_customBackupDirTF = new guiTextField();
        // The path can't be typed here; it changes only through the Edit button's directory
        // chooser.
        d_customBackupDirTF.setEditable(false);
        // Sets the preferred width to 100 pixels but keeps the field's own height, so a long path
        // does not widen the dialog.
        d_customBackupDirTF.setPreferredSize(new Dimension(100, (int)d_customBackupDirTF.getPreferredSize().height));
        d_customBackupDirButton = new JButton("Edit...");
        d_customBackupDirButton.addActionListener(evt->{handleCustomUserDirRequest();});
        link(d_customBackupDirCB, new Component[]{d_customBackupDirTF, d_customBackupDirButton});

        d_displayEdgeError = ValueFields.doubleFld(DoubleVR.above(0.,false));
        d_displayFaceError = ValueFields.doubleFld(DoubleVR.above(0.,false));
        guiLabel edgeErrorLbl = new guiLabel(intl("Curve error:"));
        edgeErrorLbl.setToolTipText(intl("Sets the amount of error when displaying curved CAD lines."));
        guiLabel faceErrorLbl = new guiLabel(intl("Face error:"));
        faceErrorLbl.setToolTipText(intl("Sets the amount of error when displaying curved CAD faces."));

        d_labelAutoColorCB = new guiCheckBox(intl("Match Label Color to Color Scheme"));
        d_labelColorButton = guiUtil.newColorButton();
        // Opacity is edited as a percent from 0 to 100, while the stored label alpha runs from 0
        // to 255; loadPrefs and commit convert between the two.
        d_opacityFld = ValueFields.udFld(100., DoubleVR.between(0., 100., true, true), PERCENT);
        // Because the combo is editable (set below), any text can be entered; the override accepts
        // the entry only if the selected item parses as an integer, so "15" passes and "abc"
        // fails.
        d_labelSize = new guiComboBox<Integer>(new Integer[]{8,10,12,14,16,18,20,22,24,26,28,32,36,40})
        {
            @Override
            public boolean validateData(boolean showWarn, boolean allowModify)
            {
                super.validateData(showWarn, allowModify);
                try {
                    Integer.parseInt(""+getSelectedItem());
                } catch (Exception e) {
                    // Returns false with or without a warning; only with showWarn is the user
                    // told, focus moved back to the combo and the selection cleared.
                    if(showWarn)
                    {
                        String msg = String.format(intl("Invalid font size."));
                        showMessageBox(msg);
                        requestFocusHack();
                        setSelectedItem(0);
                        setSelectedItem(null);
                    }
                    return false;
                }
                return true;
            }
        };
        d_labelSize.setEditable(true);
        d_labelAutoColorCB.setToolTipText(intl("When checked, label color is automatically determined by the current color scheme."));

        guiLabel lblLabelColorButton = new guiLabel(intl("Custom Color:"));
        lblLabelColorButton.setToolTipText(intl("Sets the color of text labels for objects in the model view."));
        guiLabel lblOpacity = new guiLabel(intl("Label Opacity:"));
        lblOpacity.setToolTipText(intl("Sets the opacity of text labels for objects in the model view"));
        guiLabel lblLabelSize = new guiLabel(intl("Label Font Size:"));
        lblLabelSize.setToolTipText(intl("Sets the font size of text labels for objects in the model view."));
        // The custom color label and button are linked to the auto-color checkbox, with the extra
        // true argument passed to link.
        link(d_labelAutoColorCB, true, new Component[]{lblLabelColorButton, d_labelColorButton});

        d_meshOptimization = new guiCheckBox(intl("Optimize Zone Geometry"));
        guiLabel hotkeyLbl = new guiLabel(intl("Keyboard Shortcuts:"));
        JButton editHotkeys = new JButton(intl("Edit..."));
        editHotkeys.addActionListener(e->{
            CustomKeyAcceleratorDlg dlg = new CustomKeyAcceleratorDlg(owner, hotkeys.getUiHelper());
            // Shortcuts are saved only when the accelerator dialog returns 1; any other result
            // leaves them unchanged.
            if (dlg.doModal() == 1)
                dlg.saveData();
        });
        guiLabel undoHistoryLabel = guiUtil.lbl(intl("Undo/Redo History:"),"<html>"+intl("Sets the maximum number of actions to remember for <b>Undo</b> and <b>Redo</b>."));
        // Undo history accepts 0 through 200 entries.
        d_maxUndoHistory = ValueFields.intFld(IntVR.between(0, 200, false, true));

        d_toolPrefs = new ToolPrefsPnl();

        d_tabs = new JTabbedPane();
        BiConsumer<Tabs,guiPanel>addTab = (tab, pnl) -> {
            // The tab count is read before the tab is added, so the stored index equals its
            // position: General gets 0 and Rendering gets 1.
            final int ix = d_tabs.getTabCount();
            d_tabs.addTab(tab.desc, pnl);
            d_tabMap.put(tab, ix);
        };

        GridBagHelper gb;
        final guiPanel generalPnl = new guiPanel();
        gb = new GridBagHelper(generalPnl, true);
        gb.addFilledRow(new TitleSeparator(intl("General")));
        gb.indent();
        gb.addRow(hotkeyLbl,editHotkeys);
        gb.addRow(undoHistoryLabel,d_maxUndoHistory);
        gb.addRow(d_listEditorsPromptToSaveCB,0);
        gb.unindent();
        gb.addFilledRow(new TitleSeparator(intl("File Backup")));
        gb.indent();
        gb.addRow(d_autosaveCB, d_autosaveIntervalFld, 0);
        gb.addRow(d_backupCB, 0);
        gb.addRow(d_customBackupDirCB, d_customBackupDirTF, d_customBackupDirButton);
        gb.unindent();
        gb.addFilledRow(new TitleSeparator(intl("Reporting")));
        gb.indent();
        gb.addRow(d_crashCatcherNag,0);
        gb.unindent();
        gb.addFilledRow(new TitleSeparator(intl("Display")));
        gb.indent();
        gb.addRow(edgeErrorLbl, d_displayEdgeError, 0);
        gb.addRow(faceErrorLbl, d_displayFaceError, 0);
        gb.unindent();
        gb.addFilledRow(new TitleSeparator(intl("Object Labels")));
        gb.indent();
        gb.addRow(d_labelAutoColorCB,0);
        gb.indent();
        gb.addRow(lblLabelColorButton, d_labelColorButton, 0);
        gb.unindent();
        gb.addRow(lblOpacity, d_opacityFld, 0);
        gb.addRow(lblLabelSize, d_labelSize, 0);
        gb.unindent();
        gb.addFilledRow(new TitleSeparator(intl("Zone Geometry")));
        gb.indent();
        gb.addRow(d_meshOptimization,0);
        gb.unindent();
        // The tool settings panel spans the full width under the other sections; it is filled
        // through load and read through save, not through MerlinPrefs keys.
        gb.addFilledRow(d_toolPrefs);
        gb.finalizeRows();
        addTab.accept(Tabs.GENERAL,generalPnl);

        final guiPanel renderingPnl = new guiPanel();
        gb = new GridBagHelper(renderingPnl, true);
        gb.addTitle(intl("GPU Information"));
        gb.indent();
        gb.addFilledRow(new GPUInfoPnl(p_getGpuInfo,true));
        gb.unindent();
        gb.addSeparator();
        // These buttons pass a property set to loadRenderPrefs with onlyIfDefined true and
        // clearRestart false, whereas init passes false and true.
        final guiPanel rendPrefBtns = RenderPrefs.getRenderPrefsBtns(p_getDefDefs,p_getLiveDefs,p_getLiveComp, props->loadRenderPrefs(props, true, false));
        gb.addRow(rendPrefBtns,1.0,0,GridBagHelper.Anchor.CENTER);
        d_rprefs.addTo(gb);
        gb.finalizeRows();
        addTab.accept(Tabs.RENDERING,renderingPnl);

        getDialogPane().add(d_tabs);
    }



    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        // Checks stop at the first failure, so render settings are checked only after the base
        // dialog's checks pass.
        if (!super.validateData(showWarn, allowModify))
            return false;

        if (!d_rprefs.validateData(showWarn, allowModify))
            return false;

        return true;
    }

    public void setTab(Tabs tab)
    {
        // Both Tabs constants are added in the constructor, so the lookup always finds an index.
        d_tabs.setSelectedIndex(d_tabMap.get(tab));
    }

    /**Initialize gui data*/
    public void init(final EvdatorApp app)
    {
        // Controls are filled first and setModified(false) comes last, so loading values does not
        // leave the dialog marked as changed.
        loadPrefs(app);
        loadRenderPrefs(MerlinPrefs.instance(), false, true);
        setModified(false);
    }

    private void loadPrefs(final EvdatorApp app)
    {
        d_crashCatcherNag.setSelected(MerlinPrefs.getBoolean(PROP_INFO_NAG));
        d_listEditorsPromptToSaveCB.setSelected(MerlinPrefs.getBoolean(LIST_EDITORS_PROMPT_TO_SAVE));
        //Backup
        d_autosaveCB.setSelected(MerlinPrefs.getBoolean(BACKUP_AUTOSAVE));
        // The interval is read in minutes, and commit writes it back in minutes, so the stored
        // unit stays the same.
        d_autosaveIntervalFld.setValue(MerlinPrefs.getUnitDouble(BACKUP_AUTOSAVE_INTERVAL, MINUTE));
        d_backupCB.setSelected(MerlinPrefs.getBoolean(BACKUP_BACKUPONOPEN));
        d_customBackupDirCB.setSelected(MerlinPrefs.getBoolean(BACKUP_CUSTOMDIR));
        d_customBackupDirTF.setText(MerlinPrefs.getString(BACKUP_CUSTOMDIR_PATH));
        d_customBackupDirTF.setToolTipText(MerlinPrefs.getString(BACKUP_CUSTOMDIR_PATH));
        //Display
            d_displayEdgeError.setValue(MerlinPrefs.getDouble(DISPLAY_EDGE_ERROR));
            d_displayFaceError.setValue(MerlinPrefs.getDouble(DISPLAY_FACE_ERROR));
            d_labelAutoColorCB.setSelected(MerlinPrefs.get(LABEL_AUTO_COLOR).booleanValue());
            d_labelColorButton.setColor(MerlinPrefs.get(LABEL_CUSTOM_COLOR));
            // Shows the stored 0 to 255 alpha as a rounded percent: 255 gives 100%, and 128 gives
            // 128*100/255 = 50.2, rounded to 50%.
            d_opacityFld.setValue(new UnitDouble(Math.round(MerlinPrefs.get(LABEL_ALPHA).intValue()*100./255.), PERCENT));
            d_labelSize.setSelectedItem(MerlinPrefs.getInt(LABEL_FONT_SIZE));
        d_meshOptimization.setSelected(MerlinPrefs.get(MESH_OPTIMIZATION).booleanValue());
        //Undo
        d_maxUndoHistory.setValue(MerlinPrefs.get(UNDO_STACK_SIZE));
        // Tool settings are loaded from the application's own preference set.
        d_toolPrefs.load(app.getPrefs());
    }

    private void loadRenderPrefs(IPropertySet props, boolean onlyIfDefined, boolean clearRestart)
    {
        d_rprefs.loadData(props, onlyIfDefined, clearRestart);
    }

    /**
     * Shorthand that writes one typed preference through EvdatorApp.setPref.
     */
    private static <T>void set(TypedProp<T> prop, T value){EvdatorApp.setPref(prop, value);}
    public void commit(EvdatorApp app)
    {
        // Render and tool settings are gathered here and applied together by setPrefs at the end,
        // not one at a time.
        TeciProps tprops = new TeciProps();
        // Each set call that follows writes one control straight to its preference. The opacity
        // conversion truncates rather than rounds, so 50% gives 50/100*255 = 127.5, stored as 127.
        d_rprefs.saveData(tprops);

        set(PROP_INFO_NAG, d_crashCatcherNag.isSelected());
        set(LIST_EDITORS_PROMPT_TO_SAVE, d_listEditorsPromptToSaveCB.isSelected());
        //Display
        set(DISPLAY_EDGE_ERROR, d_displayEdgeError.getValue());
        set(DISPLAY_FACE_ERROR, d_displayFaceError.getValue());
        set(LABEL_AUTO_COLOR, d_labelAutoColorCB.isSelected());
        set(LABEL_CUSTOM_COLOR, d_labelColorButton.getColor());
        set(LABEL_ALPHA, (int)(d_opacityFld.getValue().getRawValue() / 100. * 255.));
        set(LABEL_FONT_SIZE, (Integer)d_labelSize.getSelectedItem());
        //Backup
        set(BACKUP_AUTOSAVE, d_autosaveCB.isSelected());
        set(BACKUP_AUTOSAVE_INTERVAL, d_autosaveIntervalFld.getValue().get(MINUTE));
        set(BACKUP_BACKUPONOPEN, d_backupCB.isSelected());
        //Backup Custom Directory
        set(BACKUP_CUSTOMDIR, d_customBackupDirCB.isSelected());
        // The path is written only while the custom directory box is checked, so unchecking it
        // keeps the path saved earlier.
        if(d_customBackupDirCB.isSelected())
            set(BACKUP_CUSTOMDIR_PATH, d_customBackupDirTF.getText());
        //Optimize Mesh option
        if(d_meshOptimization.isSelected()!=MerlinPrefs.get(MESH_OPTIMIZATION).booleanValue())
        {
            set(MESH_OPTIMIZATION, d_meshOptimization.isSelected());
            // Reached only when the checkbox differs from the value stored before this commit. The
            // optimization prompt appears only when the option is switched on, not when it is
            // switched off.
            if(d_meshOptimization.isSelected())
                optimizeMesh();
        }
        //Undo/Redo
        set(UNDO_STACK_SIZE, d_maxUndoHistory.getValue());
        // Tool settings join the render settings in the same property set.
        d_toolPrefs.save(tprops);

        // The display refresh runs after the individual preferences are written and before the
        // gathered set is applied.
        app.getModelView().getDisplayManager().updateAll();
        EvdatorApp.setPrefs(tprops);
    }

    private void optimizeMesh()
    {
        // The prompt can be declined; the preference then stays on without the existing geometry
        // being changed.
        int reply = JOptionPane.showConfirmDialog(this,
                        intl("Would you like to optimize all navigation geometry now?"),
                        intl("Optimize navigation geometry?"),
                        JOptionPane.YES_NO_OPTION);
        if (reply == JOptionPane.YES_OPTION) {

            EvdatorData md = EvdatorApp.getApp().getData();
            // Rooms are gathered from every floor, so the undo entry and the cleanup cover the
            // same collection.
            final Collection<SchematicRoom> rooms = md.floors.flatten(SchematicRoom.class);
                // The write lock spans the whole undo group, and try-with-resources releases it
                // even if cleanup throws.
                try (EvdatorData.WriteLock lock = md.lockWrite();)
                {
                    Undo.begin(intl("Optimize Geometry"));
                    // The restore entry is inserted inside the undo group and before cleanup, so
                    // it is recorded from the rooms as they were before optimization.
                    Undo.insertUndoEntry_restore(md, rooms);
                    SchematicRoom.cleanup(md, rooms);
                    Undo.end(md);
                }
        }
    }

    private void handleCustomUserDirRequest()
    {
        final String currentDir  = d_customBackupDirTF.getText();
        final String initialDir = MerlinPrefs.get(BACKUP_CUSTOMDIR_PATH);
        // The chooser starts at the path shown in the field and falls back to the stored
        // preference only if the field text is null.
        final guiJFXDirectoryChooser chooser = new guiJFXDirectoryChooser(currentDir!=null?currentDir:initialDir,null);
        final File f = chooser.showDirDialog();
        // A null result leaves the field's current path unchanged.
        if(f==null)
            return;
        // Only the field changes here; the path reaches preferences when commit runs with the
        // custom directory box checked.
        d_customBackupDirTF.setText(f.getAbsolutePath());
        d_customBackupDirTF.setToolTipText(f.getAbsolutePath());
    }


}
