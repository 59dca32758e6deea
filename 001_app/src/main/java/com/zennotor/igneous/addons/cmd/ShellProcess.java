/*
 * Emulates a command shell as a java.lang.Process. Its output and error streams read from two int
 * buffers, and each line written to its output stream either runs a command or goes to a child
 * process. With no child running, the line is looked up in CommandLineImpl: help text and errors
 * are appended to the buffers, exit destroys the shell, and a tool command starts a child through
 * the launcher installed as addon 6. Two reader threads copy the child's stdout and stderr into
 * the buffers, and a prompt follows once the child exits; while a child runs, lines go to its
 * stdin.
 */
package com.zennotor.igneous.addons.cmd;

import app.io.DebugLog;
import app.launcher.JdtProcessLauncher;

import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.process.ProcessService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ShellProcess extends Process {

    /**
     * -1 means still running. waitFor and exitValue both test for it, and in this class only
     * destroy sets another value.
     */
    public volatile int exitCode = -1;
    public final Object readLock = new Object();
    public final Object writeLock = new Object();
    public final Object errorLock = new Object();
    public final Object commandLock = new Object();
    /**
     * Starts as the "> " prompt; the constructor puts the banner in front of it.
     */
    public final ShellInputStream.Box<int[]> inputBuffer = new ShellInputStream.Box<>(new int[]{'>', ' '});
    public ShellInputStream.Box<int[]> errorBuffer = new ShellInputStream.Box<>(new int[0]);

    public InputStream inputStream;
    public InputStream errorStream;
    public OutputStream outputStream;

    public Process innerProcess;

    /**
     * Bytes of the line being typed, collected until a newline arrives.
     */
    public int[] pendingInput = new int[0];

    public ShellProcess() {
        appendBanner("Igneous built-in Command Line\n" +
                "Type --help for more info\n"
                + "\n");
    }

    @Override
    public void destroy() {
        // Set before the streams are closed, so waitFor returns 0 once destroy has begun.
        exitCode = 0;
        if (innerProcess != null && ProcessService.isAlive(innerProcess)) {
            ProcessService.destroyProcess(innerProcess);
        }
        // Closing wakes any thread blocked in a stream's read.
        closeStreams();
    }

    @Override
    public int exitValue() {
        // Follows the Process contract: asking for the exit value while the shell still runs
        // throws IllegalThreadStateException.
        if (exitCode == -1) {
            throw new IllegalThreadStateException();
        }
        return exitCode;
    }

    @Override
    public InputStream getErrorStream() {
        // Created on first use and then kept, so every caller gets the same stream over
        // errorBuffer.
        if (errorStream == null) {

            errorStream = new ShellInputStream("Error Stream", this, errorLock,
                    errorBuffer);
        }
        return errorStream;
    }

    @Override
    public InputStream getInputStream() {
        if (inputStream == null) {
            inputStream = new ShellInputStream("Input Stream", this, readLock, inputBuffer);
        }
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        if (outputStream == null) {
            outputStream = new OutputStream() {
                // Runs until the child's stdout ends. It appends each chunk of up to 4096 chars
                // and wakes readers of the output stream.
                private void readStdout(BufferedReader stdout) {
                    char[] buf = new char[4096];
                    try {
                        int read;
                        while ((read = stdout.read(buf)) != -1) {
                            appendToBuffer(new String(buf, 0, read), false);
                            synchronized (readLock) {
                                readLock.notifyAll();
                            }
                        }

                    } catch (Exception ignore) {

                    }
                }

                private void readStderr(BufferedReader stderr) {
                    char[] buf = new char[4096];
                    try {
                        int read;
                        while ((read = stderr.read(buf)) != -1) {
                            appendToBuffer(new String(buf, 0, read), true);
                            synchronized (errorLock) {
                                errorLock.notifyAll();
                            }
                        }

                    } catch (Exception ignore) {

                    }
                }

                // Runs on a thread of its own, started from write, because it blocks until the
                // child exits and both reader threads finish.
                private void startReaders(BufferedReader stdout, BufferedReader stderr) {
                    // Continuously read stdout/stderr
                    Thread out = new Thread(() -> readStdout(stdout));
                    Thread err = new Thread(() -> readStderr(stderr));
                    out.start();
                    err.start();


                    try {
                        innerProcess.waitFor();
                        // The prompt follows the last of the output.
                        out.join();
                        err.join();

                    } catch (InterruptedException ignored) {

                    }
                    DebugLog.logInfo(ShellProcess.class.getSimpleName(), "Inner process exited");
                    // Reached even if the waiting was interrupted.
                    showPrompt();
                }

                @Override
                public void write(int b) {
                    // Keeps bytes written from several threads from mixing into one pending line.
                    synchronized (writeLock) {
                        // A byte passed as a negative int, such as 0xC3 sent as -61, becomes char
                        // 0xFFC3 here. The (byte) cast below turns it back into 0xC3, so
                        // multi-byte UTF-8 input survives.
                        char c = (char) b;

                        if (c == '\n') {
                            // Decode the collected pendingInput
                            byte[] bytes = new byte[pendingInput.length];
                            for (int i = 0; i < bytes.length; i++) {
                                bytes[i] = (byte) pendingInput[i];
                            }
                            StringBuilder sb = new StringBuilder(new String(bytes, StandardCharsets.UTF_8));
                            pendingInput = new int[0];

                            // Held for the whole dispatch, so the output stream cannot read
                            // between a command's text and the prompt that follows it.
                            synchronized (readLock) {
                                if (innerProcess == null || !ProcessService.isAlive(innerProcess)) {

                                    // Splits on runs of whitespace, so leading whitespace
                                    // makes items[0] empty and the line is not found as a command.
                                    String[] items = sb.toString().split("\\s+");
                                    // A line of only whitespace, such as "  ", splits to an empty
                                    // array, so it gets just a new prompt, like an empty line.
                                    if (sb.length() > 0 && items.length > 0) {
                                        var command = CommandLineImpl.getInstance().findCommand(items[0]);
                                        if (command == null) {
                                            appendToBuffer("Invalid input\nType --help for more info\n", true);
                                            // Wakes readers of the error stream, which waits on
                                            // errorLock rather than readLock.
                                            synchronized (errorLock) {
                                                errorLock.notifyAll();

                                            }
                                            showPrompt();
                                        } else if (command.type == CommandLineImpl.CommandType.HELP) {
                                            appendToBuffer("Usage: <command> ...\n" +
                                                    "where commands include:\n" + CommandLineImpl.commandNames, false);
                                            readLock.notifyAll();
                                            showPrompt();
                                        } else if (command.type == CommandLineImpl.CommandType.EXIT) {
                                            // No prompt is written here; the shell ends and its
                                            // streams are closed.
                                            ShellProcess.this.destroy();
                                        } else {

                                            // The typed command name is replaced by the entry's
                                            // main text, and the other words follow unchanged:
                                            // "javac -version" becomes [mainText, "-version"].
                                            String[] mainArgs = new String[items.length];
                                            mainArgs[0] = command.mainText;
                                            System.arraycopy(items, 1, mainArgs, 1, mainArgs.length - 1);
                                            DebugLog.logInfo(ShellProcess.class.getSimpleName(), "Inner process starting");
                                            // The addon installed under id 6 must be a
                                            // JdtProcessLauncher, or the cast throws
                                            // ClassCastException.
                                            innerProcess = ((JdtProcessLauncher) AddonManager.getInstalledAddon(6)).start(mainArgs);
                                            if (innerProcess == null) {
                                                DebugLog.logInfo(ShellProcess.class.getSimpleName(), "Inner process is null");
                                                return;
                                            }


                                            BufferedReader stdout = new BufferedReader(new InputStreamReader(innerProcess.getInputStream()));
                                            BufferedReader stderr = new BufferedReader(new InputStreamReader(innerProcess.getErrorStream()));
                                            // The readers are started from a separate thread, so
                                            // write returns and releases both locks while the
                                            // child runs.
                                            new Thread(() -> startReaders(stdout, stderr)).start();


                                        }

                                    } else {
                                        showPrompt();
                                    }
                                } else {
                                    try {
                                        DebugLog.logInfo(ShellProcess.class.getSimpleName(), "Writing to inner process");
                                        // A line typed while a child is alive goes to the child's
                                        // stdin with its newline restored and is flushed at once.
                                        // Failures are dropped.
                                        OutputStream out = innerProcess.getOutputStream();
                                        if (out != null) {
                                            out.write((sb.append('\n')
                                                    .toString()).getBytes(StandardCharsets.UTF_8));
                                            out.flush();
                                        }

                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        } else {
                            pendingInput = Arrays.copyOf(pendingInput, pendingInput.length + 1);
                            pendingInput[pendingInput.length - 1] = c;
                        }
                    }
                }
            };
        }
        return outputStream;
    }

    /**
     * Each getter creates its stream if needed, so this works even when a stream was never
     * requested. An error closing one stream does not stop the others from closing.
     */
    public final void closeStreams() {
        try {
            getInputStream().close();
        } catch (Throwable ignored) {
        }
        try {
            getErrorStream().close();
        } catch (Throwable ignored) {
        }
        try {
            getOutputStream().close();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int waitFor() throws InterruptedException {
        // Polls twice a second instead of waiting on a lock.
        while (exitCode == -1) {
            Thread.sleep(500);
        }
        return exitCode;
    }


    public final void showPrompt() {
        // The prompt after a command ends in a tab, unlike the "> " the buffer starts with.
        appendToBuffer(">\t", false);
        synchronized (readLock) {
            readLock.notifyAll();
        }
    }

    // Appends the text to the end of the output or error buffer
    public final void appendToBuffer(String s, boolean error) {
        // Builds a new array and swaps it into the box instead of mutating the old one. For
        // example, [a, b] plus "cd" gives [a, b, c, d].
        // Under the lock its stream reads with, so an append and a read never lose each other's change.
        synchronized (error ? errorLock : readLock) {
        var buffer = (error ? errorBuffer : inputBuffer).get();
        // The stream hands on bytes, so the text goes in as its UTF-8 bytes.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        var result = new int[bytes.length + buffer.length];
        for (int i = buffer.length; i < result.length; i++) {
            // & 0xFF turns the signed bytes into values from 0 to 255. For example, é encoded as
            // 0xC3 0xA9 is stored as 195 and 169, so no stored value equals the -1 the stream uses
            // for end of input.
            result[i] = bytes[i - buffer.length] & 0xFF;
        }
        // The old content goes to the front, and the new bytes follow it.
        System.arraycopy(buffer, 0, result, 0, buffer.length);
        if (error) {
            errorBuffer.set(result);
        } else {
            inputBuffer.set(result);
        }
        }
    }

    // Puts the text in front of what is already in the output buffer
    public final void appendBanner(String s) {
        // Takes no lock; the constructor calls it before any stream exists. Each char goes in as
        // its char value, not as UTF-8 bytes: "ab" in front of [>, space] gives [a, b, >, space].
        var buffer = new int[s.length() + inputBuffer.get().length];

        for (int i = 0; i < s.length(); i++) {
            buffer[i] = s.charAt(i);
        }

        for (int i = s.length(), j = 0; i < buffer.length; i++, j++) {
            buffer[i] = inputBuffer.get()[j];
        }
        inputBuffer.set(buffer);
    }


}
