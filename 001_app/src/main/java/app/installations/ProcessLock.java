/*
 * Exclusive file lock on a named file in the app's files directory, used to hold a lock across
 * processes. acquire opens the file, blocks until the lock is granted and returns a ProcessLock.
 * On failure it releases whatever it obtained and returns null. release frees the lock and closes
 * the channel.
 */
package app.installations;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class ProcessLock {

    public final FileChannel channel;
    public final FileLock lock;

    public ProcessLock(FileChannel channel, FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    public static ProcessLock acquire(Context context, String name) {
        FileLock lock = null;
        FileChannel channel = null;
        try {
            File file = new File(context.getFilesDir(), name);
            channel = new RandomAccessFile(file, "rw").getChannel();
            // Blocks until no other process holds a lock on the file; an overlapping lock already
            // held in this JVM throws instead.
            lock = channel.lock();
            return new ProcessLock(channel, lock);
        } catch (IOException | Error | OverlappingFileLockException e) {
            // ignored
        }

        if (lock != null) {
            try {
                lock.release();
            } catch (IOException e) {
                // ignored
            }
        }

        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                // ignored
            }
        }
        return null;
    }

    public void release() {
        try {
            lock.release();
            channel.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
