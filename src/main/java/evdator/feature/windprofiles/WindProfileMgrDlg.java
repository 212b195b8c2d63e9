/*
 * Provides the dialog for creating, importing from a library, renaming and deleting wind profiles.
 * The constructor builds the editor and registers the actions. `init` must run before `createNew`,
 * because it supplies the manager that `createNew` uses to reach the profile root. `createNew`
 * asks for a name in a modal dialog, checks it with the dialog's name validation, adds a new
 * profile to the root and refreshes the list.
 */
package evdator.feature.windprofiles;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.ManagerDlg;

public class WindProfileMgrDlg extends ManagerDlg<WindProfile,WindProfileManager>
{
    private static final long serialVersionUID = 1L;

    private final WindProfileEditor d_editor;
    /**
     * Assigned only in `init`, so it stays null until `init` has been called.
     */
    private WindProfileManager d_manager;

    public WindProfileMgrDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Wind Profiles"), WindProfile.class);
        d_editor = new WindProfileEditor();
        createActions();
        // Called here and again in `init`, once the data and manager are known.
        updateActions();
    }

    private void createActions()
    {
        addAction( new guiAction(Intl.intl("New..."),this::createNew) );
        // The library action finds the wind profile root in the loaded data through the feature
        // GUID.
        addAction( new LibraryAction(Intl.intl("Wind Profile"), vd -> vd.getComponentData(WindProfileFeature.GUID), "lib/windprofile", "windprofile") );
        addAction( new RenameAction(WindProfile.NAME), item -> super.canRename(item) );
        addAction( new DeleteAction(), item -> super.canDelete(item) );
    }

    public void init( final EvdatorData data, final WindProfileManager manager, final WindProfile node )
    {
        super.init(data, manager, d_editor, WindProfileFeature.s_icon_windProfile);
        d_manager = manager;
        updateActions();
        // The given node is selected in the list before `defaultInit` receives it with the editor.
        getList().select(node);
        defaultInit(d_editor, node, obj -> {} );
    }

    public void createNew( final ActionEvent event )
    {
        preSave();
        final WindProfileRoot root = d_manager.getRoot();
        // The field starts with the root's suggested name, which comes from the root's name
        // generator.
        final guiTextField nameField = new guiTextField( root.getSuggestedName() );
        final guiPanel namePanel = new guiPanel( new MigLayout("fill, insets 0") ) {
            private static final long serialVersionUID = 1L;
            @Override
            public boolean validateData( boolean showWarn, boolean allowModify ) {
                if( !super.validateData(showWarn, allowModify) ) return false;
                return WindProfileMgrDlg.this.validateName(true,true).test(null, nameField.getValue());
            }
        };
        namePanel.add( new guiLabel( Intl.intl("Name:") ), "growx" );
        namePanel.add( nameField, "growx, wrap" );

        guiDialog dlg = new guiDialog( this, Intl.intl("New Wind Profile"), 9 );
        dlg.setDialogComponent( namePanel );
        // The profile is added only when `doModal` returns 1. `root.add` also registers the name
        // with the generator, so the next suggestion is computed with this name included. The list
        // is then rebuilt from the manager.
        if( dlg.doModal() == 1 ) {
            root.add( new WindProfile( nameField.getValue() ));
            getList().updateModelView(d_manager);
        }
    }

}
