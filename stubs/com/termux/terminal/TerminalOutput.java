// Stand-in for the Termux terminal library's output side (com.termux.terminal.TerminalOutput):
// where the emulator sends what is typed or pasted (the session's pseudo-terminal).
package com.termux.terminal;

public interface TerminalOutput {
    void write(byte[] data, int offset, int count);
}
