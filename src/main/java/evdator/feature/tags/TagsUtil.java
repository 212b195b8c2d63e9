package evdator.feature.tags;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.PropertyDefs;
import evdator.util.Dependencies;

public class TagsUtil {
    
    /**
     * Tag names starting with "vt_" in any case are rejected by this predicate.
     */
    private final static RejectReservedPrefixes REJECT_RESERVED = new RejectReservedPrefixes("vt_");
    
    private static final class RejectReservedPrefixes implements Predicate<Tag> {
        private final HashSet<String> reservedPrefixes = new HashSet<>();
        
        public RejectReservedPrefixes(String... reservedPrefixes) {
            this.reservedPrefixes.addAll(Arrays.asList(reservedPrefixes));
        }
        
        public boolean test(Tag tag) {
            // Comparison uses the ROOT locale so lower-casing does not depend on the user's
            // locale.
            final String lower = tag.toString().toLowerCase(Locale.ROOT);
            return reservedPrefixes
                .stream()
                .noneMatch(lower::startsWith);
        }
        
        public String toString() {
            return String.format(Intl.intl("Tags must not start with \"%s\"."), String.join(",", reservedPrefixes));
        }
    }
    
    /**
     * Returns the names of the given tags.
     * @return strings, in the iteration order of the given set.
     */
    public static Set<String> tagsAsStrings(Set<Tag> tags) {
        return tags
            .stream()
            .map(tag -> tag.getName())
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * <p>
     * returns the subset of tags that exist in vd. No tags are added to vd.
     * </p>
     * @param tagIds : names of the tags to convert to objects.
     * @param vd
     * @param unconverted : invoked when tag was not found in vd.
     * @return insertion ordered.
     */
    public static Set<Tag> getExistingTags(Set<String> tagIds, EvdatorData vd, Consumer<String> unconverted) {
        // Lookup is case-insensitive, and the callback receives the lower-cased name, not the
        // original text.
        return getTagsCustom(tagIds, vd, (existingTags, lowTagStr)-> {
            final Tag existing = existingTags.get(lowTagStr);
            if(existing == null)
                unconverted.accept(lowTagStr);
            return existing;
        });
    }
    
    public static LinkedHashSet<Tag> parse(String text, boolean allowEmpty, boolean allowPredefined, Set<String> predefinedTags) throws ParseException {
        // Spaces, commas and semicolons all separate tags, and runs of them count as one; "a,
        // b;;c" gives a, b, c. Names are lower-cased, so duplicates differing only in case
        // collapse.
        List<Tag> tags = Stream.of(text.split("[ ,;]+"))
            .filter(Predicate.not(String::isBlank))
            .map(s->new Tag(s.toLowerCase(Locale.ROOT)))
            .collect(Collectors.toCollection(ArrayList::new));
        
        // Input of only separators or blanks counts as empty.
        if(!allowEmpty && tags.isEmpty())
            throw new ParseException(Intl.intl("At least one tag must be specified."), 0);
        
        return new LinkedHashSet<>(tags);
    }
    
    public static String formatTags(Set<Tag> tags) {
        return joinTags(" ", tags);
    }
    
    public static String joinTags(String delimeter, Set<Tag> tags) {
        return tags.stream()
            .map(NamedMerlinObj::getName)
            .collect(Collectors.joining(delimeter));
    }
    
    /**
     * Given tag names, finds the corresponding tags, creating and inserting the missing ones.
     * @param tagIds
     * @param vd
     */
    public static Set<Tag> getOrCreateTags(Set<String> tagIds, EvdatorData vd) {
        // Collects only the tags created here, so just those are inserted into the root.
        Set<Tag> newTags = new LinkedIdentityHashSet<>();
        Set<Tag> result = getTagsCustom(tagIds, vd, (existingTags, lowTagStr)-> {
            if(existingTags.containsKey(lowTagStr)) {
                return existingTags.get(lowTagStr);
            } else {
                Tag newTag = new Tag(lowTagStr);
                existingTags.put(lowTagStr, newTag);
                newTags.add(newTag);
                return newTag;
            }
        });
        
        if(!newTags.isEmpty()) {
            TagsRoot root = vd.getComponentData(TagFeature.GUID);
            // New tags are appended after the current top-level members of the root, and the
            // insert is recorded for undo.
            Undo.InsertOp op = new Undo.InsertOp<>(root, newTags, root.getMembers().size());
            Undo.insertEntry(vd, op.perform());
        }
        
        return result;
    }
    
    @SuppressWarnings("PMD.CompareObjectsWithEquals")
    private static Set<Tag> getTagsCustom(Set<String> tagIds, EvdatorData vd, BiFunction<Map<String, Tag>, String, Tag> convertTag) {
        TagsRoot root = vd.getComponentData(TagFeature.GUID);
        //map all tags by names.
        Map<String, Tag> existingTags = root.flatten(Tag.class)
            .stream()
            .collect(Collectors.toMap(tag->tag.getName().toLowerCase(), tag->tag));
        
        LinkedHashSet<Tag> tags = tagIds
            .stream()
            .map(String::toLowerCase)
            .map(stag->convertTag.apply(existingTags, stag))
            .filter(tag -> tag != null)             //might not be added e.g. if we skip unfound tags
            .collect(Collectors.toCollection(LinkedHashSet::new));
        
        return tags;
    }
    
    /**
     * Creates a dependency callback for any tag links added to the specified set (for any {@link EvdatorData#TAGS}) tag set contained
     * in some IMerlinObj. This is used when tags are defined in a set and you care to detect when they're deleted or modified.
     * @param tagsProp
     */
    public static <T extends IMerlinObj> DepCallback<EvdatorData, T, Set<Tag>, Tag> newTagCallback(TypedProp<Set<Tag>> tagsProp) {
        // Links are weak, so a tag can be deleted while objects still refer to it, and the
        // callback then reacts to the change.
        return Dependencies.newDependencyInSet(tagsProp, DLink.WEAK, Tag.class, Predicates.alwaysTrue());
    }
    
    /**
     * A single shared callback for the standard tags property, built once at class load.
     */
    private final static DepCallback TAG_CALLBACK = newTagCallback(EvdatorData.TAGS);
    
    /**
     * Creates a dependency callback for {@link EvdatorData#TAGS} prop
     */
    public static <T extends IMerlinObj> DepCallback<EvdatorData, T, Set<Tag>, Tag> newTagCallback() {
        return TAG_CALLBACK;
    }
    
    /**
     * Creates a model to use to store tag set in evdator objects.
     * @param set
     */
    public static <SrcT extends IMerlinObj> DisplayProp<Set<Tag>> newTagsProp(PropertyDefs<SrcT> set) {
        // Tags are stored as plain data on the object, with the dependency callback tying each
        // stored tag to its Tag object.
        return (DisplayProp) set.storeAsPlainOldData(EvdatorData.TAGS)
            .attrDependency(prop->newTagCallback(prop))
        .attrFinish();
    }
}
