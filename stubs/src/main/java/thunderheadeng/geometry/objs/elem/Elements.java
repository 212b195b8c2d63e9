package thunderheadeng.geometry.objs.elem;

import java.util.Optional;

import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Per-primitive attributes ("elements") of geometry, kept in a property set under
 * {@link ElemProp} keys whose values are {@link IElemSource}s.
 */
public final class Elements
{
	/** Face normals. */
	public static final ElemProp<Vector3d> NORMAL = new ElemProp<>(1, "Elements.NORMAL", Vector3d.class, new ElementUniform<>(null));
	/** Whether the edges of a face are creases (drawn sharp). */
	public static final ElemProp<Boolean> CREASE = new ElemProp<>(2, "Elements.CREASE", Boolean.class, new ElementUniform<>(false));
	/** Whether faces run counter-clockwise about their normal. */
	public static final ElemProp<Boolean> ORIENT = new ElemProp<>(3, "Elements.ORIENT", Boolean.class, new ElementUniform<>(true));
	/** Texture coordinates. */
	public static final ElemProp<Point2d> UV = new ElemProp<>(4, "Elements.UV", Point2d.class, new ElementUniform<>(null));

	public static final IElemSource<Boolean> NO_CREASE = new ElementUniform<>(false);
	public static final IElemSource<Boolean> ALL_CREASE = new ElementUniform<>(true);
	public static final IElemSource<Boolean> CCW = new ElementUniform<>(true);
	public static final IElemSource<Boolean> CW = new ElementUniform<>(false);
	/** Marks geometry without texture coordinates. */
	public static final IElemSource<Point2d> NO_UV = UV.defSource;

	/** Elements of a primitive with nothing set: every element has its default. */
	public static final IPrimElements NO_ELEMENTS = new IPrimElements()
	{
		@Override
		public <T> Optional<T> getElement(ElemProp<T> prop)
		{
			return Optional.ofNullable(prop.defSource.get(0));
		}
	};

	private Elements()
	{
	}

	public static IPropertySet newElements()
	{
		return new PropertySet();
	}

	/** The elements, ready to be attached to geometry. */
	public static IPropertySet finalizeElements(IPropertySet elements)
	{
		return elements;
	}

	/** The source of prop in elements, or its default. */
	public static <T> IElemSource<T> getSource(IPropertySet elements, ElemProp<T> prop)
	{
		IElemSource<T> src = elements == null || !elements.isDefined(prop) ? null : elements.get(prop);
		return src == null ? prop.defSource : src;
	}

	/** Key of an element attribute with values of type T. */
	public static class ElemProp<T> extends IPropertySet.Prop<IElemSource<T>>
	{
		private static final long serialVersionUID = 1L;

		public final int id;
		public final String name;
		public final Class<T> type;
		public final IElemSource<T> defSource;

		public ElemProp(int id, String name, Class<T> type, IElemSource<T> defSource)
		{
			super(name, defSource);
			this.id = id;
			this.name = name;
			this.type = type;
			this.defSource = defSource;
		}
	}

	/** The element values of primitive primIx of geometry with the given elements. */
	public static class PrimElements implements IPrimElements
	{
		public final IPropertySet elements;
		public final int primIx;

		public PrimElements(IPropertySet elements, int primIx)
		{
			this.elements = elements;
			this.primIx = primIx;
		}

		@Override
		public <T> Optional<T> getElement(ElemProp<T> prop)
		{
			return Optional.ofNullable(getSource(elements, prop).get(primIx));
		}
	}
}
