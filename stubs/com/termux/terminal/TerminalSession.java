// Stand-in for the Termux library's session (com.termux.terminal.TerminalSession): a process on a
// real pseudo-terminal (org.jetbrains.pty4j) whose output feeds a TerminalEmulator. Written from
// this app's callers; no source of the Termux library was used.
package com.termux.terminal;

import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;
import com.pty4j.WinSize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class TerminalSession implements TerminalOutput {
    public String mSessionName;

    private final PtyProcess process;
    private final TerminalEmulator emulator;
    private final TerminalSessionClient client;
    private final OutputStream input;
    private volatile boolean running = true;
    private volatile int exitStatus;

    /** Starts [command] in [cwd] with [env] on a pseudo-terminal of [columns] x [rows]. */
    public TerminalSession(String[] command, String cwd, Map<String, String> env, int columns, int rows,
                           TerminalSessionClient client) throws IOException {
        this.client = client;
        this.emulator = new TerminalEmulator(this, columns, rows);
        PtyProcessBuilder builder = new PtyProcessBuilder(command)
                .setEnvironment(env)
                .setInitialColumns(columns)
                .setInitialRows(rows)
                .setRedirectErrorStream(true);
        if (cwd != null) builder.setDirectory(cwd);
        this.process = builder.start();
        this.input = process.getOutputStream();
        Thread reader = new Thread(this::readLoop, "TerminalSession-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        byte[] buffer = new byte[4096];
        try (InputStream out = process.getInputStream()) {
            int n;
            while ((n = out.read(buffer)) > 0) {
                synchronized (emulator) { emulator.append(buffer, n); }
                if (client != null) client.onTextChanged(this);
            }
        } catch (IOException ignored) {
            // The pseudo-terminal closes when the process ends.
        }
        try {
            exitStatus = process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        running = false;
        if (client != null) client.onSessionFinished(this);
    }

    public TerminalEmulator getEmulator() { return emulator; }

    public boolean isRunning() { return running; }

    public int getExitStatus() { return exitStatus; }

    public long getPid() { return process.pid(); }

    /** Sends typed text to the program. */
    public void write(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        write(bytes, 0, bytes.length);
    }

    @Override
    public void write(byte[] data, int offset, int count) {
        if (!running) return;
        try {
            input.write(data, offset, count);
            input.flush();
        } catch (IOException ignored) {
            // The process is gone; the reader thread reports the end.
        }
    }

    /** Resizes the screen and tells the program through the pseudo-terminal. */
    public void updateSize(int columns, int rows) {
        synchronized (emulator) { emulator.resize(columns, rows); }
        if (!running) return;
        try {
            process.setWinSize(new WinSize(columns, rows));
        } catch (IllegalStateException ended) {
            // The process ended and its pseudo-terminal is closed; the reader thread reports the end.
        }
    }

    /** Ends the process if it still runs. */
    public void finishIfRunning() {
        if (running) process.destroy();
    }
}
