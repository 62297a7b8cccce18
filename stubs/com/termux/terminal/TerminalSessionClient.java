// Stand-in for the Termux library's session callbacks (com.termux.terminal.TerminalSessionClient).
// Called on the session's reader thread.
package com.termux.terminal;

public interface TerminalSessionClient {
    /** The screen of [session] changed. */
    void onTextChanged(TerminalSession session);

    /** The process of [session] ended. */
    void onSessionFinished(TerminalSession session);
}
