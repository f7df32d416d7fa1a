/**
 * A growable list of game objects; size is read directly by the loops that walk it.
 */
public final class ObjectList
{

	public int size;
	private Object[] items;

	public ObjectList()
	{
		items = new Object[16];
		size = 0;
	}

	public final void add(Object o)
	{
		if (size == items.length) {
			// Capacity doubles when full: 16, 32, 64.
			Object[] grown = new Object[size << 1];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = o;
	}

	public final Object get(int i)
	{
		return items[i];
	}

	public final void remove(int i)
	{
		// Later items move down one place, so order is kept, and the freed last slot is set to
		// null.
		System.arraycopy(items, i + 1, items, i, size - i - 1);
		items[--size] = null;
	}

	public final void clear()
	{
		for (int i = size; --i >= 0;) items[i] = null;
		size = 0;
	}
}
