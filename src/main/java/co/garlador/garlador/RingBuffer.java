/*
 * Fixed-capacity FIFO buffer over an array that overwrites its oldest element when full. head
 * marks the oldest item, tail the next write slot, and count how many items are held. Iteration
 * and toArray walk from head in insertion order.
 */
package co.garlador.garlador;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class RingBuffer<T> implements Iterable<T> {

    private final T[] buffer;
    private int count = 0;
    private int head = 0;
    private int tail = 0;

    RingBuffer(int capacity) {
        this.buffer = (T[]) new Object[capacity];
    }

    boolean isEmpty() {
        return count == 0;
    }

    public int size() {
        return count;
    }

    /**
     * When the buffer is full, the write at tail lands on the oldest slot, so head moves past it;
     * for example, capacity 3 holding a,b,c with head 0: adding d writes slot 0 and head becomes
     * 1, giving b,c,d.
     */
    public void add(T element) {
        buffer[tail] = element;
        tail = (tail + 1) % buffer.length;
        if (count == buffer.length) {
            head = (head + 1) % buffer.length;
        }
        count = Math.min(count + 1, buffer.length);
    }

    T remove() {
        if (isEmpty()) {
            throw new RuntimeException("Ring buffer underflow");
        }
        T result = buffer[head];
        buffer[head] = null;
        count--;
        head = (head + 1) % buffer.length;
        return result;
    }

    T[] toArray() {
        T[] array = (T[]) new Object[count];
        int i = 0;
        for (T t : this) {
            array[i++] = t;
        }
        return array;
    }

    @Override
    public Iterator<T> iterator() {
        return new RingBufferIterator();
    }

    private class RingBufferIterator implements Iterator<T> {

        private int index = 0;

        @Override
        public boolean hasNext() {
            return index < count;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Offsets from head wrap around the end of the array.
            T result = buffer[(head + index) % buffer.length];
            index++;
            return result;
        }
    }

}
