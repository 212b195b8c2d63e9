/*
 * Root of the tag tree. The root and its groups both create TagNode groups with the same default
 * name, so groups nest to any depth using one group type.
 */
package evdator.feature.tags;

import evdator.Intl;
import evdator.data.Composite;

/**
 * Root of the tags of a model.
 */
public class TagsRoot extends Composite<Tag>
{
    private static final long serialVersionUID = 1L;

    public TagsRoot()
    {
        super(Intl.intl("Tags"));
    }

    @Override
    public Composite<Tag> newGroup(String name)
    {
        return new TagNode(name);
    }

    @Override
    public String getNewGroupName()
    {
        return Intl.intl("Tag Group");
    }

    /** Group of tags. */
    static class TagNode extends Composite<Tag>
    {
        private static final long serialVersionUID = 1L;

        public TagNode(String name)
        {
            super(name);
        }

        @Override
        public Composite<Tag> newGroup(String name)
        {
            // A group made inside a group is again a TagNode, with the same default group name as
            // at the root.
            return new TagNode(name);
        }

        @Override
        public String getNewGroupName()
        {
            return Intl.intl("Tag Group");
        }
    }
}
