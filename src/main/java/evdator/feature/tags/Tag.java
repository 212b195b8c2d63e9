package evdator.feature.tags;

import java.io.Serializable;

import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.TypedProp;

import evdator.data.NamedMerlinObj;
import evdator.feature.props.PropertyDefs;

public class Tag extends NamedMerlinObj implements Serializable, ISurrogate
{
	private static final long serialVersionUID = 1L;
	
	public static final PropertyDefs<Tag> PROP_TYPES = new PropertyDefs<>(Tag.class,
		NamedMerlinObj.PROP_TYPES, null);
	
	// Override NAME property to make it case-insensitive-equals() matching, so that tags
	// with distinct names of differing case will not both be added.
	public static final TypedProp<String> NAME = buildCustomNameProp(Tag.PROP_TYPES)
		.attrSurrogateEquals((o1, name1, o2, name2, ignore) -> name1.toLowerCase().equals(name2.toLowerCase()))
		.attrFinish();

	public Tag(String name)
	{
		super(name);
	}
	
	@Override
	public String toString()
	{
		// Lists and combo boxes display the tag's name.
		return getName();
	}

	@Override
	protected PropertyDefs<Tag> getPropertyDefs()
	{
		return PROP_TYPES;
	}
	
	@Override
	public Tag clone()
	{
		return (Tag)super.clone();
	}
}
