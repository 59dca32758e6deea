/*
 * A blocking InputStream that hands out the ints held in a shared Box, one per read, taking each
 * from the front. Producers replace the boxed array and call notifyAll on the same lock object,
 * which wakes any reader waiting in read(). Reading ends with -1 once the buffer is empty and the
 * process is no longer alive. Because producers swap the whole array, they must share both the Box
 * and the lock with this stream.
 */
package com.zennotor.igneous.addons.cmd;

import com.zennotor.igneous.process.ProcessService;

import java.io.InputStream;
import java.util.Arrays;

public class ShellInputStream extends InputStream {
    public final String name;
    public final Box<int[]> buffer;
    public final Object lock;
    public final Process process;

    public ShellInputStream(String name, Process process, Object lock, Box<int[]> inputBuffer) {
        this.name = name;
        this.process = process;
        this.lock = lock;
        this.buffer = inputBuffer;
    }

    @Override
    public void close() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public int read() {
        synchronized (lock) {
            try {
                // The loop re-checks both conditions after every wakeup. wait releases the lock,
                // so a producer can append in the meantime.
                while (ProcessService.isAlive(process) || buffer.get().length > 0) {
                    if (buffer.get().length == 0) {
                        if (ProcessService.isAlive(process)) {
                            lock.wait();
                        } else {
                            return -1;
                        }
                    } else {

                        var b = buffer.get()[0];
                        // Copies the rest into a new array, so each byte read costs one copy of
                        // the remaining buffer.
                        buffer.set(Arrays.copyOfRange(buffer.get(), 1, buffer.get().length));
                        return b;
                    }
                }
            } catch (InterruptedException ignored) {
            }
            // Also reached when the wait is interrupted.
            return -1;
        }
    }

    @Override
    public String toString() {
        return "CustomInputStream{" +
                "name='" + name + '\'' +
                '}';
    }


    @Override
    public int read(byte[] b, int off, int len) {
        synchronized (lock) {

            if (b == null) {
                throw new NullPointerException();
            }
            if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0) {
                return 0;
            }

            // Only the first byte waits. Further bytes are taken only while the buffer already
            // holds some, so a call returns what has arrived instead of blocking until len bytes
            // are in.
            int c = read();
            if (c == -1) {
                return -1;
            }
            // appendToBuffer stores values from 0 to 255, and the byte cast keeps their bits.
            b[off] = (byte) c;

            int i = 1;
            for (; buffer.get().length > 0 && (i < len); i++) {
                c = read();
                if (c == -1) {
                    break;
                }
                b[off + i] = (byte) c;
            }
            return i;

        }
    }

    public static class Box<T> {
        public T value;

        public Box(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }

        public void set(T newValue) {
            this.value = newValue;
        }
    }
}
