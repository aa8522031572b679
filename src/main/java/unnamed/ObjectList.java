package unnamed;

/**
 * 
 * ArrayList example implementation for J2ME.
 */
public final class ObjectList{
	/** The internal objects array. */
	private Object[] items;
	/** The growth percentage the array should have if it needs to allocate more space. */
	private int growthPercent;
	/** The current size of this array. */
	public int size;
	
	/**
	 * Constructor of a new array with an initial capacity of 10 that grows
	 * by 75% when full.
	 */
	public ObjectList(){
		this(10,75);
	}

	/**
	 * Constructor of a new array.
	 * 
	 * @param size Use this to limit the initial internal array size, use 10 as
	 *            default
	 * @param grow The amount of percentage the array should grow by each time
	 *            there is a need to grow. <b>Tip: </b> When the list size is
	 *            known at construction time, setting this to 100 will probably
	 *            give a sufficient array after maybe one allocation.
	 */
	public ObjectList(int size, int grow){
		this.items = new Object[size];
		this.growthPercent = grow;
	}

	/**
	 * Add an object to this array.
	 * 
	 * @param obj Object to add
	 * @throws IllegalArgumentException If the parameter is null.
	 */
	public final void add(Object obj){
		// Nulls are refused, so the first size slots are always non-null.
		if(obj == null) throw new IllegalArgumentException("ArrayList cannot contain null.");
		// If we have run out of space, expand the array
		if(size >= items.length) grow();
		// insert object into next free slot
		items[size] = obj;
		// size is public, and callers read it directly to size the toArray target.
		size++;
      
	}

	/**
	 * Copy the elements of this list into the given array and return it. The
	 * array should be at least as big as the public size variable of this class:
	 * <code>Object[] objects = (YourClass []) yourArrayList.toArray(new YourClass[yourArrayList.size]);</code>
	 * 
	 * @return The given array
	 */
	public final Object[] toArray(Object[] array){
		// Throws if array is shorter than size. Slots past size in a longer array are left as they
		// were.
		System.arraycopy(items, 0, array, 0, size);
		return array;
	}

	/** Grow the array to a new size. */
	private void grow(){
		int oldSize = items.length;
		
		// Calculate the new size, with the percentage this ArrayList increases
		// by.
		int newSize = oldSize + oldSize * growthPercent / 100;
		// At 75% the length goes 10, 17, 29, 50. A length of 0 or 1 would not grow without this
		// step.
		if(newSize == oldSize){
			// This may happen if oldSize == 1 and percentage is too small!
			newSize++;
		}

		// Allocate the new array
		Object[] newArr = new Object[newSize];
		// Copy the elements to the new array
		System.arraycopy(items, 0, newArr, 0, size);

		// Set the new array as the internal data array
		items = newArr;
	}
}
