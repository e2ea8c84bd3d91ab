/*
 * Session lifecycle states coded as bit flags: bit 0x200 marks the open states and bit 0x100 the
 * closed ones.
 */
package com.welviro.sdk;

public enum SessionState {
    Created(0),
    CreatedTokenLoaded(0x001),
    Open(0x202),
    OpenActivated(0x203),
    OpenRecalled(0x204),
    OpenDisconnected(0x205),
    ClosedLoginFailed(0x100 | 0x006),
    Closed(0x100 | 0x007);

    int code;

    SessionState(int code) {
        this.code = code;
    }

    // Bit 0x200 marks the open states.
    public boolean isOpen() {
        return (code & 0x200) != 0;
    }
}
