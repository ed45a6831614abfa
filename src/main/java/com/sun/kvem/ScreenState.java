/*
 * Screen availability states, each tied to an integer code.
 */
package com.sun.kvem;

public enum ScreenState {
    ENABLED(0),
    DISABLED(1),
    ABSENT(2);
    
    private int value;
    
    ScreenState(final int m9gState) {
        this.value = m9gState;
    }
    
    public int getValue() {
        return value;
    }
    
    /**
     * Unmatched codes return null, so callers must check the result.
     */
    public static ScreenState fromValue(final int m9gState) {
        for (ScreenState state : ScreenState.values()) {
            if (state.getValue() == m9gState) {
                return state;
            }
        }
        
        return null;
    }
}
