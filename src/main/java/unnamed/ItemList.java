/*
 * Keeps objects in a growable array that starts with 8 slots and doubles when full. size counts
 * the used slots at the front, and index checks run against size, not capacity. Removal shifts the
 * tail down one and nulls the freed last slot.
 */
package unnamed;

public final class ItemList {
    public Object[] elements;
    public int size;

    public ItemList() {
        this(8);
    }

    private ItemList(int initialCapacity) {
        this.elements = new Object[initialCapacity];
        this.size = 0;
    }

    public final Object get(int index) {
        if (index >= this.size || index < 0) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return this.elements[index];
    }

    public final void add(Object element) {
        if (this.size >= this.elements.length) {
            grow();
        }
        Object[] objArr = this.elements;
        int i = this.size;
        this.size = i + 1;
        objArr[i] = element;
    }

    /**
     * Accepts an index equal to size, which appends; later elements shift up one, e.g. inserting x
     * at 1 into [a, b] gives [a, x, b].
     */
    public final void insert(Object obj, int i) {
        if (i > this.size || i < 0) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        if (this.size >= this.elements.length) {
            grow();
        }
        System.arraycopy(this.elements, i, this.elements, i + 1, this.size - i);
        this.size++;
        this.elements[i] = obj;
    }

    public final void removeAt(int index) {
        if (index >= this.size || index < 0) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        this.size--;
        System.arraycopy(this.elements, index + 1, this.elements, index, this.size - index);
        this.elements[this.size] = null;
    }

    /**
     * Removes only the first match, found with equals for a non-null argument and by a null test
     * otherwise; with no match the list is unchanged.
     */
    public final void remove(Object obj) {
        if (obj == null) {
            for (int i = 0; i < this.size; i++) {
                if (this.elements[i] == null) {
                    this.size--;
                    System.arraycopy(this.elements, i + 1, this.elements, i, this.size - i);
                    this.elements[this.size] = null;
                    return;
                }
            }
            return;
        }
        for (int i = 0; i < this.size; i++) {
            if (obj.equals(this.elements[i])) {
                this.size--;
                System.arraycopy(this.elements, i + 1, this.elements, i, this.size - i);
                this.elements[this.size] = null;
                return;
            }
        }
    }

    /**
     * Nulls the used slots from the end down so the array holds no references; the capacity stays
     * as it was.
     */
    public final void clear() {
        int i = this.size;
        while (true) {
            i--;
            if (i >= 0) {
                this.elements[i] = null;
            } else {
                this.size = 0;
                return;
            }
        }
    }

    /**
     * Doubles the capacity, e.g. from 8 to 16, copying every slot.
     */
    private void grow() {
        Object[] objArr = new Object[this.elements.length << 1];
        System.arraycopy(this.elements, 0, objArr, 0, this.elements.length);
        this.elements = null;
        this.elements = objArr;
    }

    public final boolean isEmpty() {
        if (this.size != 0) {
            return false;
        }
        return true;
    }
}
