package com.evvovia.coolme.utils;

import java.util.ArrayList;
import java.util.List;

/** A Pool is a cache for objects that can be reused. This saves the frequent allocation (and thus garbage collection) of objects
 * such as Vector2, Color etc.
 * 
 * The Pool can handle any object type, has {@link #obtain()} and {@link #free(T)} methods and takes care of resetting the object
 * before giving it out again by calling its {@link Poolable#reset()} method.
 * 
 * A minimal implementation of a {@link Poolable} might look like this:
 * 
 * <pre>
 * class Vector implements Poolable {
 * 	float x, y;
 * </p>
 * 	public Vector () {
 * 	}
 * </p>
 * 	public Vector (float x, float y) {
 * 		this.x = x;
 * 		this.y = y;
 * 	}
 * </p>
 * 	public void reset () {
 * 		x = 0;
 * 		y = 0;
 * 	}
 * }
 * </p>
 * Pool<Vector> vectorPool = new Pool<Vector>(16) {
 * 	protected Vector newObject () {
 * 		return new Vector();
 * 	}
 * };
 * </p>
 * Vector v1 = vectorPool.obtain();
 * v1.x = 1; v1.y = 2;
 * Vector v2 = vectorPool.obtain();
 * v2.x = 1; v2.y = 2;
 * vectorPool.free(v1);
 * vectorPool.free(v2);
 * </pre>
 */
public abstract class Pool<T> {
	/**
	 * Caps only the stored free objects, not how many objects are handed out. There is no
	 * synchronization, so use from one thread or lock externally.
	 */
	private final int maxSize;
	private List<T> freeObjects;
	
	/** Creates a pool with no maximum capacity. It is recommended to
	 * pass a maximum capacity value to prevent the pool from exploding. */
	public Pool() {
		// Integer.MAX_VALUE makes the pool unbounded in practice.
		this(Integer.MAX_VALUE);
	}
	
	/** @param maxSize The maximum number of free objects to store in this pool. */
	public Pool(int maxSize) {
		this.maxSize = maxSize;
		freeObjects = new ArrayList<T>();
	}
	
	/** Creates a new object of type <T>.
	 * Subclasses should implement this method to create a new object when no objects are currently available to be reused. */
	protected abstract T newObject();

	/** Obtains an object from the pool. If the pool is empty, {@link #newObject} will be called. */
	public T obtain() {
		if (freeObjects == null) {
			freeObjects = new ArrayList<T>();
			return newObject();
		}
		// Takes from the end, so removal does not shift the list (LIFO reuse).
		return freeObjects.size() == 0 ? newObject() : freeObjects.remove(freeObjects.size() - 1);
	}

	/** Puts the specified object in the pool, making it eligible to be returned by {@link #obtain()}.
	 * Note that the object should <b>not</b> be reused after being placed into the pool. From this point onwards,
	 * the pool is considered to be its owner.
	 * </p>
	 * If the object implements {@link Poolable}, {@link Poolable#reset()} will be called.
	 * </p>
	 * The pool size is limited to the <code>maxSize</code> specified at the construction. If the pool is already full,
	 * the object is discarded.
	 * @return <code>true</code> if object was added to the pool, <code>false</code> otherwise */
	public boolean free(T object) {
		if (freeObjects.size() < maxSize) {
			freeObjects.add(object);
			// Objects are reset when freed, not when obtained; objects rejected by a full pool are
			// not reset.
			if (object instanceof Poolable) ((Poolable)object).reset();
			return true;
		}
		return false;
	}
	
	/** Removes all free objects from this pool. */
	public void clear () {
		freeObjects.clear();
	}

	public void freeAll(T... arr) {
		final int size = arr.length;
		for (int i = 0; i < size; i++) {
			// Stops at the first rejection, since a full pool rejects all the rest; the remaining
			// objects are simply dropped.
			if (!free(arr[i])) break;
		}
	}

	public void freeAll(List<T> arr) {
		final int size = arr.size();
		for (int i = 0; i < size; i++) {
			if (!free(arr.get(i))) break;
		}
	}

	/** Returns the number of objects available in the pool. */
	public int size() {
		return freeObjects.size();
	}

	/** @param deltaSize Prepare objects count */
	public Pool<T> prepare(int deltaSize) {
		final int maxSize = this.maxSize;
		int realSize = size();
		for (int i = 0; i < deltaSize && realSize < maxSize; i++, realSize++) {
			freeObjects.add(newObject());
		}
		return this;
	}
	
	/** The interface implemented by objects that can be managed in a {@link Pool}. A poolable object must be able to
	 * reset its state to after construction so it can be reused. */
	public static interface Poolable {
		/** Resets the object for reuse. Object references should be nulled and fields may be set to default values. */
		void reset();
	}
}
