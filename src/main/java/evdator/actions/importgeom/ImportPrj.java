package evdator.actions.importgeom;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.stage.FileChooser;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.ImportType;
import evdator.data.ImportedGeom;
import evdator.gui.guiUtil;

/**
 * Reads back the levels and zones of a CONTAM project (.prj) file as written by
 * {@link evdator.io.contamx.PrjWriter}: one group per level, holding an object per zone of that
 * level. The file gives zones no shape, so the zone objects have no geometry.
 */
public class ImportPrj extends AImporter
{
    /**
     * A row that is exactly this, after trimming, ends a section.
     */
    private static final String END_OF_SECTION = "-999";
    private static final String LEVELS_SECTION = "! levels plus icon data:";
    private static final String ZONES_SECTION = "! zones:";

    public ImportPrj()
    {
        super(FileFilters.EXT_FILTER_CONTAM);
    }

    @Override
    public Result read(EvdatorApp app, String fn, IPropertySet options) throws IOException
    {
        List<List<String[]>> sections = readSections(new File(fn));
        List<String[]> levelRows = findSection(sections, LEVELS_SECTION);
        List<String[]> zoneRows = findSection(sections, ZONES_SECTION);
        // Both sections are required; anything else is taken as a file of another kind.
        if (levelRows == null || zoneRows == null)
            throw new IOException(Intl.intl("The file is not a CONTAM project file."));

        GeomComposite<IMerlinObj> root = new GeomComposite<>(new File(guiUtil.getFileNameNoExt(fn)).getName());
        try
        {
            // Level rows: # refHt delHt nicon u_rfht u_dlht name, each followed by nicon icon rows.
            Map<Integer, GeomComposite<IMerlinObj>> levels = new LinkedHashMap<>();
            Iterator<String[]> it = levelRows.iterator();
            // A section's first row holds its count. Example: "2 ! levels plus icon data:" gives 2
            // levels.
            int numLevels = Integer.parseInt(it.next()[0]);
            for (int j = 0; j < numLevels; j++)
            {
                String[] lev = it.next();
                int nr = Integer.parseInt(lev[0]);
                // Field 3 is the number of icon rows; they are skipped below.
                int numIcons = Integer.parseInt(lev[3]);
                // Without a seventh field, the level is named by its number.
                String name = lev.length > 6 ? lev[6] : String.format(Intl.intl("Level %d"), nr);
                GeomComposite<IMerlinObj> group = new GeomComposite<>(name);
                // Levels are keyed by their number so zones can find them; the map keeps file
                // order.
                levels.put(nr, group);
                root.add(group);
                for (int ni = 0; ni < numIcons; ni++)
                    it.next();
            }

            // Zone rows: Z# f s# c# k# l# relHt Vol T0 P0 name ...
            it = zoneRows.iterator();
            int numZones = Integer.parseInt(it.next()[0]);
            for (int z = 0; z < numZones; z++)
            {
                String[] zone = it.next();
                // Field 5 is the zone's level number, and field 10 its name.
                GeomComposite<IMerlinObj> level = levels.get(Integer.parseInt(zone[5]));
                if (level == null)
                    throw new IOException(String.format(Intl.intl("Zone %s is on a level the file does not define."), zone[10]));
                ImportedGeom obj = new ImportedGeom(zone[10]);
                // Zones come in as spaces with the IGNORED import type.
                obj.setBIMType(BIMType.Space);
                obj.setImportedType(ImportType.IGNORED);
                level.add(obj);
            }
        }
        catch (RuntimeException e)
        {
            // A missing row or a number that does not parse.
            throw new IOException(Intl.intl("The levels or zones of the project file could not be read."), e);
        }

        WarningReport warnings = options.get(CadImportUI.WARNINGS);
        // The warning is only added when a report is collected and at least one zone came in.
        if (warnings != null && !root.flatten(ImportedGeom.class).isEmpty())
            warnings.addWarning(new Warning(Intl.intl("The project file gives the zones no shape."),
                    Intl.intl("The zones were imported by name only, without geometry.")));
        return new Result(root);
    }

    /**
     * The rows of the file, split into the sections that end with "-999"; each row is split at
     * white space, and comment rows (starting with "!") are left out. The first row of a section
     * keeps its trailing comment, which names the section.
     */
    private static List<List<String[]>> readSections(File f) throws IOException
    {
        List<List<String[]>> sections = new ArrayList<>();
        List<String[]> section = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
        {
            String row = line.trim();
            if (row.equals(END_OF_SECTION))
            {
                sections.add(section);
                section = new ArrayList<>();
            }
            else if (!row.isEmpty() && (section.isEmpty() || !row.startsWith("!")))
                section.add(section.isEmpty() ? new String[] { row } : row.split("\\s+"));
        }
        // The rows after the last "-999" form a final section, which may be empty.
        sections.add(section);
        return sections;
    }

    /** The rows of the section whose first row ends with the given comment; that row is given as its count. */
    private static List<String[]> findSection(List<List<String[]>> sections, String comment)
    {
        for (List<String[]> section : sections)
        {
            if (section.isEmpty() || !section.get(0)[0].endsWith(comment))
                continue;
            // The section is copied, so that replacing its first row leaves the read sections
            // unchanged.
            List<String[]> rows = new ArrayList<>(section);
            // Splitting the first row makes field 0 the section's count.
            rows.set(0, section.get(0)[0].split("\\s+"));
            return rows;
        }
        return null;
    }
}
