package com.zenrelix.ascema.indexingcommon.endpoint.o365;

/**
 * An Outlook category that a categorise action sets on mail or calendar events.
 */
public class O365Category {

    /**
     * Outlook's category colours, in Graph's order (NONE, PRESET0 to PRESET24).
     */
    public enum Colour {
        NONE, PRESET0, PRESET1, PRESET2, PRESET3, PRESET4, PRESET5, PRESET6, PRESET7, PRESET8, PRESET9,
        PRESET10, PRESET11, PRESET12, PRESET13, PRESET14, PRESET15, PRESET16, PRESET17, PRESET18,
        PRESET19, PRESET20, PRESET21, PRESET22, PRESET23, PRESET24
    }

    /**
     * There are only getters, so Jackson fills these private fields directly from "displayName"
     * and "colour".
     */
    private String displayName;
    /**
     * Stays NONE when the JSON has no colour.
     */
    private Colour colour = Colour.NONE;

    public O365Category() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public Colour getColour() {
        return colour;
    }
}
