package com.sun.kvem.toolbar;

/**
 * Thrown by the toolbar's modal dialogs (New, Open, DebugPort) when the user cancels them.
 */
public class CancelException extends Exception {
    /**
     * Carries no message; the type alone signals the cancellation.
     */
    public CancelException() {
    }
}
