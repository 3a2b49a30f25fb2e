/*
 * A growable int array list: storage starts at 16 slots and grows by 16 when full, and clear only
 * resets the count so the array is reused.
 */
package libs.framework;

public final class IntList {

	int[] data;
	int size = 0;

	public IntList() {
		data = new int[16];
	}

	public IntList(byte grow) {
		data = new int[16 + 4];
	}

	private void ensureCapacity() {
		if (size >= data.length) {
			int[] expandedArray = new int[data.length + 16];
			System.arraycopy(data, 0, expandedArray, 0, size);
			data = expandedArray;
		}
	}

	public final int getSize() {
		return size;
	}

	public final void add(int val) {
		ensureCapacity();
		data[size++] = val;
	}

	public final void clear() {
		size = 0;
	}

	public final int get(int i) {
		// Out-of-range indexes return 0 instead of throwing, so a 0 result can't tell a stored
		// zero from a missing one.
		return i >= 0 && i < size ? data[i] : 0;
	}

	public final void insert(int val, int index) {
		size++;
		ensureCapacity();

		for (int i = size - 1; i > index; i--) {
			data[i] = data[i - 1];
		}

		data[index] = val;

	}

	public final void removeAt(int index) {

		if (index < 0 || index >= size) {
			return;
		}

		for (int i = index; i < size - 1; i++) {
			data[i] = data[i + 1];
		}
		size--;

	}

}
