/*
 * Reads DWG, DXF, IFC and OBJ files through CadImportUI. Each mesh object it returns becomes one
 * ImportedGeom in a single group named after the file. Warnings from the read go to the report
 * stored in the options under CadImportUI.WARNINGS.
 */
package evdator.actions.importgeom;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import javafx.stage.FileChooser;

import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.IPropertySet;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.ImportedGeom;
import evdator.gui.guiUtil;

/**
 * Imports CAD drawings and BIM models through the CAD import component: one imported object,
 * shown in a plain color, for each object of the file.
 */
public class ImportCAD extends AImporter
{
    public ImportCAD()
    {
        super(new FileChooser.ExtensionFilter(Intl.intl("AutoCAD Drawing (*.dwg, *.dxf)"), "*.dwg", "*.dxf"),
              new FileChooser.ExtensionFilter(Intl.intl("Industry Foundation Classes (*.ifc)"), "*.ifc"),
              new FileChooser.ExtensionFilter(Intl.intl("Wavefront OBJ (*.obj)"), "*.obj"));
    }

    @Override
    public Result read(EvdatorApp app, String fn, IPropertySet options) throws IOException
    {
        // getName keeps only the last path element, so the group name has no folders.
        GeomComposite<IMerlinObj> root = new GeomComposite<>(new File(guiUtil.getFileNameNoExt(fn)).getName());
        // Every object keeps its own name and gets the same light gray face look, so imported
        // geometry shows one plain color whatever the file held.
        for (CadImportUI.MeshObject obj : CadImportUI.read(new File(fn), options.get(CadImportUI.WARNINGS)))
            root.add(new ImportedGeom(obj.name(), GeomNodeUtil.newNode(obj.mesh()), new IPrimProps.Face(Color.LIGHT_GRAY, null, 0)));
        return new Result(root);
    }
}
