package com.drararia.ui;

/**
 * A problem with a server-provided screen that is worth showing to the player.
 */
public class UiError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UiError(String message) {
        // No cause, suppression off and no stack trace: the exception only carries a message for
        // the player.
        super(message, null, false, false);
    }
}
