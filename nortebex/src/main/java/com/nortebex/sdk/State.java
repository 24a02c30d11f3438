/*
 * Gives the load stream states as enums whose codes are their ordinals, so reordering or inserting
 * a constant changes the codes; REJECT, for example, has code 3.
 */
package com.nortebex.sdk;

/**
 * <p>
 * The states of a load's byte stream. Each code is the constant's ordinal.
 * </p>
 */
public class State {

    /** What the input handed to a load step holds. */
    public enum InputState {
        OK, END_OF_FILE;

        public int getCode() {
            return ordinal();
        }
    }

    /** What a load step needs next. */
    public enum StreamState {
        DONE, INPUT_NEEDED, OUTPUT_NEEDED, REJECT;

        public int getCode() {
            return ordinal();
        }
    }
}
