/*
 * Migrates flow path data while a model stream is read, through two hooks called by the stream
 * reader. applyVersionUpdates is called with an update version, and each of its blocks runs only
 * for its own version when the stream is older: the first repairs wind profile references that are
 * missing from the wind profile root, the second turns legacy tags into tag relations and records
 * them in the change tracker, and the third validates legacy initial connection types.
 * applyAlwaysPostUpdates takes, when VER_221.isLater reports true for the stream version, a
 * snapshot of each path's connections and loads a copy of the model into a temporary data object.
 * It then uses the nested Pre221 helpers to recompute the old elevation and zone pair and warns
 * wherever these differ from the current values.
 */
package evdator.feature.flowpaths;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

import evdator.Intl;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.tags.Tag;
import evdator.feature.windprofiles.WindProfile;
import evdator.feature.windprofiles.WindProfileFeature;
import evdator.feature.windprofiles.WindProfileRoot;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

public class FlowPathOISHandler implements IInputStreamFeatureHandler {

    private static final Logger LOGGER = Logger.getLogger(FlowPathOISHandler.class.getSimpleName());

    @Override
    public boolean applyVersionUpdates(int updateVersionNumber, int streamVersionNumber,
                                       EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes, WarningReport warns,
                                       EvdatorData vd) {
        boolean modified = false;

        // A stream already at or past VER_208 skips this block; the later blocks follow the same
        // rule for their own versions.
        if (updateVersionNumber == EvdatorIO.Version.VER_208.num && streamVersionNumber < EvdatorIO.Version.VER_208.num) {
            WindProfileRoot wpRoot = vd.getComponentData(WindProfileFeature.GUID);
            if (wpRoot == null) {
                // With no wind profile root nothing can be matched or added, so the method reports
                // no change.
                return false;
            }

            // An identity set in insertion order collects each orphan profile object once, even
            // when several paths point to it, and renames the orphans in a fixed order.
            Set<WindProfile> newProfiles = new LinkedIdentityHashSet<>();
            FlowPathRoot fproot = vd.getComponentData(FlowPathsFeature.GUID);
            for (FlowPath path : fproot.flatten(FlowPath.class)) {
                WindProfile wp = path.get(FlowPath.WIND_PROFILE);
                // Only a non-null profile that a deep search cannot find anywhere under the root
                // needs repair.
                if (wp == null || wpRoot.containsDeep(wp)) {
                    continue;
                }

                modified = true;
                // The match is made with WindProfile.DESC rejected by the filter, and the first
                // match found wins.
                Optional<WindProfile> existingProfile = wpRoot.flatten(WindProfile.class).stream()
                        .filter(existing -> existing.isMatch(wp, Filters.reject(WindProfile.DESC)))
                        .findFirst();
                if (existingProfile.isPresent()) {
                    warns.addWarning(new Warning(String.format(Intl.intl("Flow Path, \"%1$s\", referenced a Wind Profile, \"%2$s\", " +
                                    "that was not in the model."),
                                    path.getName(), wp.getName()),
                            String.format(Intl.intl("Replaced the missing reference with existing Wind Profile, \"%s\"."),
                                    existingProfile.get().getName())));
                    // The path is pointed at the profile already in the model, and the orphan is
                    // not added.
                    path.set(FlowPath.WIND_PROFILE, existingProfile.get());
                } else {
                    warns.addWarning(new Warning(String.format(Intl.intl("Flow Path, \"%1$s\", referenced a Wind Profile, \"%2$s\", " +
                                    "that was not in the model."),
                                    path.getName(), wp.getName()),
                            Intl.intl("Added missing Wind Profile to the model.")));
                    newProfiles.add(wp);
                }
            }

            if (!newProfiles.isEmpty()) {
                // Rename incoming new profiles to be unique from existing ones.
                Set<String> usedNames = wpRoot.flatten(WindProfile.class).stream()
                        .map(wp -> wp.getName())
                        .collect(Collectors.toCollection(() -> new HashSet<>()));
                // "%02d" pads the suffix to two digits: for base "Wind" with "Wind" and "Wind_01"
                // taken, the loop yields "Wind_02"; a renamed profile's new name joins usedNames.
                for (WindProfile newProf : newProfiles) {
                    String baseName = newProf.getName();
                    String name = baseName;
                    int i = 1;
                    while (usedNames.contains(name)) {
                        name = String.format("%s_%02d", baseName, i++);
                    }
                    if (!name.equals(baseName)) {
                        usedNames.add(name);
                        newProf.setName(name);
                    }
                }
                // The profiles are added only after renaming, so they enter the root under their
                // final names.
                wpRoot.addAll(newProfiles);
            }
        }

        if (updateVersionNumber == EvdatorIO.Version.VER_210.num && streamVersionNumber < EvdatorIO.Version.VER_210.num) {
            // Convert legacy tag references into active relationships
            Set<IMerlinObj> convertedTags = new IdentityHashSet<>();
            Set<IMerlinObj> flowpathsWithTagRefs = new IdentityHashSet<>();

            FlowPathRoot fproot = vd.getComponentData(FlowPathsFeature.GUID);
            for (FlowPath fp : fproot.flatten(FlowPath.class)) {
                Set<Tag> tags = fp.getLegacyTags();

                // Paths without legacy tags are left alone and are not recorded as changed.
                if (!tags.isEmpty()) {
                    convertedTags.addAll(tags);
                    fp.setTags(tags);
                    flowpathsWithTagRefs.add(fp);
                }
            }
            convertedTags.addAll(flowpathsWithTagRefs);
            // The tags and the flow paths that now refer to them are both stored under key 210;
            // this block does not set the modified flag.
            changes.changeObjs.put(210, convertedTags);
        }

        if (updateVersionNumber == EvdatorIO.Version.VER_214.num && streamVersionNumber < EvdatorIO.Version.VER_214.num) {
            // Validate the legacy initial connection types
            FlowPathRoot fproot = vd.getComponentData(FlowPathsFeature.GUID);
            for (FlowPath fp : fproot.flatten(FlowPath.class)) {
                // Each flow path checks its own legacy initial connection type; the return value
                // does not reflect this block.
                fp.validateLegacyInitCxnType();
            }
        }

        return modified;
    }

    @Override
    public boolean applyAlwaysPostUpdates(evdator.io.EvdatorOIS.DecisionMaker responseHandler, WarningReport warns, EvdatorData vd,
                                          int streamVersion) {
        boolean modified = false;

        if (EvdatorIO.Version.VER_221.isLater(streamVersion)) {
            // The temporary model is built before the try so that the finally block can always
            // reload it.
            EvdatorData tempVd = new EvdatorData(false, true);
            try {
                Collection<FlowPath> flowpaths = vd.getComponentData(FlowPathsFeature.GUID).flatten(FlowPath.class);
                if (!flowpaths.isEmpty()) {
                    // Backup pre-load connections.
                    Map<FlowPath, Pair<FlowPath.Connection, FlowPath.Connection>> fpConns = new LinkedIdentityHashMap<>();
                    for (FlowPath fp : flowpaths) {
                        FlowPath.Connection c1 = fp.getConnection(FlowPath.ConnectionProps.START);
                        FlowPath.Connection c2 = fp.getConnection(FlowPath.ConnectionProps.END);
                        fpConns.put(fp, new Pair<>(c1, c2));
                    }

                    // Load a copy of the original VD, so that we can reproduce pre-221 model state.
                    tempVd.loadFrom(vd);

                    // Compare the post-load model to the pre-load model, looking for differences
                    for (FlowPath fp : flowpaths) {
                        // ELEVATION
                        UnitDouble prevHeight = Pre221.Pre221FlowPath.getGeometryElevation(fp);
                        // The old elevation comes from projecting the start point onto its room. A
                        // difference within the 0.01 tolerance is treated as equal and gives no
                        // warning.
                        UnitDouble newHeight = fp.getRelativeElevation();
                        if (!prevHeight.epsilonEquals(newHeight, 0.01)) {
                            warns.addWarning(new Warning(String.format(Intl.intl("Flow Path, \"%1$s\", was previously assigned an incorrect <b>%2$s</b> of %3$.2f m."),
                                                                       fp.getName(),
                                                                       FlowPath.RELATIVE_ELEVATION.name,
                                                                       prevHeight.get(SI.METER)),
                                    String.format(Intl.intl("Corrected the <b>Rel. Height</b> to %.2f m."),
                                            newHeight.get(SI.METER))));
                            modified = true;
                        }

                        // CONNECTIONS
                        var prevConns = fpConns.get(fp);
                        // The old zones are resolved against tempVd, because the old floor rule
                        // searches the model for the room below the start point.
                        var prevZones = Pre221.Pre221FlowPath.getZones(tempVd, prevConns.v1, prevConns.v2);
                        var newZones = fp.getZones();

                        // The pairs are compared in order, so a reversed start and end also counts
                        // as a change.
                        if (!prevZones.equals(newZones)) {
                            warns.addWarning(new Warning(String.format(Intl.intl("Flow Path, \"%1$s\", was previously connected to zones, \"%2$s\" -> \"%3$s\", but is now connected to zones, \"%4$s\" -> \"%5$s\"."),
                                                                       fp.getName(),
                                                                       prevZones.v1.getName(),
                                                                       prevZones.v2.getName(),
                                                                       newZones.v1.getName(),
                                                                       newZones.v2.getName()),
                                                         Intl.intl("Check the connections and adjust if necessary.")));
                            modified = true;
                        }
                    }
                }
            } catch (Throwable t) {
                // A failure is logged and, when assertions are enabled, fails the assert; any
                // warnings and the modified flag set before the failure are kept.
                TeciLogging.log(LOGGER, t);
                assert false;
            } finally {
                // Reset the backup data
                try {
                    // This runs whether or not the comparison failed, and it replaces the copied
                    // model with a freshly built empty data object.
                    tempVd.loadFrom(new EvdatorData(false, false));
                } catch (Throwable t) {
                    TeciLogging.log(LOGGER, t);
                    assert false;
                }
            }
        }

        return modified;
    }


    /*
     * Reproduces the pre-VER_221 flow path elevation and zone calculations.
     */
    private static class Pre221 {

        // Pre-VER_221 FlowPath Rel Height and connected ZONEs.
        private static class Pre221FlowPath {

            /**
             * The old rule only looked at the start connection; the end connection never changed
             * the elevation.
             */
            private static UnitDouble getGeometryElevation(FlowPath fp) {
                return Pre221FlowPathUtil.getGeometryElevation(fp.getConnection(FlowPath.ConnectionProps.START));
            }

            private static Pair<ISchematicRoom, ISchematicRoom> getZones(EvdatorData context,
                                                                         FlowPath.Connection startCxn,
                                                                         FlowPath.Connection endCxn) {
                ISchematicRoom startComp = startCxn.comp();
                ISchematicRoom endComp = endCxn.comp();

                // A missing room at either end cannot be resolved, so the invalid zone pair is
                // returned.
                if (startComp == null || endComp == null) {
                    return FlowPath.INVALID_ZONES;
                }

                // A start with no wall, and both ends on the same room, means a floor or ceiling
                // opening rather than a wall opening.
                if (isFloorPath(startCxn, endCxn)) {
                    // Without a model the room below cannot be searched, so the invalid zone pair
                    // is returned.
                    if (context == null) {
                        return FlowPath.INVALID_ZONES;
                    }

                    // Interpret as ceiling/floor connection
                    endComp = Pre221FlowPathUtil.getRoomBelow(context, startComp, startCxn.p());

                    // If no zone is found on the floor directly below, the opening leads to the
                    // ambient zone.
                    if (endComp == null) {
                        endComp = FlowPath.AMBIENT_ZONE;
                    }

                    // Always sort ceiling components
                    if (startComp.getType() == ISchematicRoom.Type.CEILING) {
                        // For a ceiling start, the zone under it becomes the start and ambient
                        // becomes the end; for example, a ceiling above zone A gives (A, ambient).
                        startComp = endComp;
                        endComp = FlowPath.AMBIENT_ZONE;
                    }

                    return new Pair<>(startComp, endComp);
                } else {
                    ISchematicRoom.IWallComponent startWall = startCxn.wall();
                    // A wall opening whose two ends lie on the same room is treated as an exterior
                    // opening to ambient.
                    if (startWall != null && startComp == endComp) {
                        return new Pair<>(startComp, FlowPath.AMBIENT_ZONE);
                    }

                    ISchematicRoom.IWallComponent endWall = endCxn.wall();
                    // Two wall ends on different rooms connect those rooms; any other mix, such as
                    // a start wall with no end wall, falls through to the invalid zone pair.
                    if (startWall != null && endWall != null) {
                        return new Pair<>(startComp, endComp);
                    }
                }

                return FlowPath.INVALID_ZONES;
            }

            private static boolean isFloorPath(FlowPath.Connection startCxn, FlowPath.Connection endCxn) {
                return startCxn.wall() == null && startCxn.comp() == endCxn.comp();
            }
        }

        private static class Pre221SchematicRoom {
            private static Point3d getZProjectedLoc(ISchematicRoom room, Point3d loc) {
                // The start is raised by 1e-3 so that a point lying exactly on a surface is still
                // hit by the downward ray.
                final Point3d tolLoc = Util3D.add(loc, new Point3d(0, 0, 1e-3));// add a tiny tolerance in pos Z
                // project down
                final Collection<GeomUtil.FindResult> isects = GeomUtil.findRoomIsects(
                    Collections.singleton(room),
                    () -> {},
                    tolLoc,
                    Util3D.VEC3D_ZNEG,
                    Double.MAX_VALUE,
                    (r, comp) -> !ISchematicRoom.IWallComponent.class.isInstance(comp));
                // The caller falls back to the floor's working Z when the ray hits nothing.
                if (isects.isEmpty()) {
                    return null;
                }
                return isects.iterator().next().p;
            }
        }

        private static class Pre221FlowPathUtil {
            private static UnitDouble getGeometryElevation(FlowPath.Connection conn) {
                final Point3d startLocation = conn.p();
                final ISchematicRoom startComp = conn.comp();
                final ISchematicRoom.IWallComponent startWall = conn.wall();

                // An elevation is only measured for a wall connection that has a point; every
                // other connection gets 0.
                if (startLocation != null && startComp != null && startWall != null) {
                    final double projZ = getProjectedLoc(startComp, startLocation);
                    // Example: a start point at z = 3.2 above a surface hit at z = 2.0 gives an
                    // elevation of 1.2 in Geometry.LENGTH_UNIT.
                    final double startElevation = startLocation.getZ() - projZ;
                    return new UnitDouble(startElevation, Geometry.LENGTH_UNIT);
                } else {
                    return new UnitDouble(0, Geometry.LENGTH_UNIT);
                }
            }

            private static double getProjectedLoc(ISchematicRoom room, Point3d loc) {
                // project Z
                final Point3d proj = Pre221SchematicRoom.getZProjectedLoc(room, loc);
                if (proj != null) {
                    return proj.z;
                }

                // return room working Z
                final Floor level = room.getLevel();
                // The fallbacks apply in order: the projection, then the level's working Z, then
                // the point's own z. The last one makes the elevation exactly 0.
                if (level != null) {
                    return level.getWorkingZ().get(Geometry.LENGTH_UNIT);
                } else {
                    return loc.z;
                }
            }

            private static ISchematicRoom getRoomBelow(EvdatorData vd, ISchematicRoom room1, Point3d point1) {
                final Collection<GeomUtil.FindResult> rooms = GeomUtil.findRooms(
                    Objects.requireNonNull(vd),
                    () -> {},
                    point1,
                    Util3D.VEC3D_ZNEG,
                    Double.MAX_VALUE,
                    1,
                    (r, c) -> r != room1 && !(c instanceof ISchematicRoom.IWallComponent) && isDirectlyBelow(room1, r)
                );
                if (rooms.isEmpty()) {
                    return null;
                }
                ISchematicRoom first = rooms.iterator().next().room;
                // A hit that is not a ZONE counts as nothing found, and the caller then uses the
                // ambient zone.
                return (first.getType() == ISchematicRoom.Type.ZONE) ? first : null;
            }

            private static boolean isDirectlyBelow(ISchematicRoom room1, ISchematicRoom room2) {
                final Floor floor1 = getLevel(room1);
                if (floor1 == null) {
                    return false;
                }
                final Floor floor2 = getLevel(room2);
                if (floor2 == null) {
                    return false;
                }
                // Floor order comes from the domain's floor list, so room1 must belong to an
                // EvdatorData domain.
                final EvdatorData domain = Objects.requireNonNull((EvdatorData) room1.getDomain());
                final int index1 = domain.floors.indexOf(floor1);
                final int index2 = domain.floors.indexOf(floor2);
                // room2 qualifies only on the floor just before room1's floor in the list: indices
                // 3 and 2 match, while the same floor or a floor missing from the list (-1) does
                // not.
                return (index1 >= 0 && index2 >= 0 && index2 == (index1 - 1));
            }

            private static Floor getLevel(ISchematicRoom obj) {
                // Returns null for a null room, so callers can treat a missing room and a missing
                // level the same way.
                return (obj == null) ? null : obj.getLevel();
            }
        }
    }

}
