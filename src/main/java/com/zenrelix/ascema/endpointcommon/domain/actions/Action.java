/*
 * Immutable action built from a type, a value and a display text, where the no-argument
 * constructor leaves all three null. Equality and hashing use type and value only, so two actions
 * that differ only in display text are equal and land in the same set or map slot.
 */
package com.zenrelix.ascema.endpointcommon.domain.actions;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Objects;

public class Action implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The type is written to JSON as a number, which ActionType.toValue makes its ordinal, so
     * reordering the ActionType constants changes the numbers written and read.
     */
    @JsonFormat(shape = JsonFormat.Shape.NUMBER)
    private final ActionType type;
    private final String value;
    private final String displayString;

    public Action() {
        this.type = null;
        this.value = null;
        this.displayString = null;
    }

    public Action(final ActionType type, final String value, final String display) {
        this.type = type;
        this.value = value;
        this.displayString = display;
    }

    public ActionType getType() {
        return this.type;
    }

    public String getValue() {
        return this.value;
    }

    public String getDisplayString() {
        return displayString;
    }

    @Override
    public int hashCode() {
        // Seed 3 and multiplier 29 mix only type and value, matching equals, so equal actions
        // always hash alike.
        int hash = 3;
        hash = 29 * hash + Objects.hashCode(this.type);
        hash = 29 * hash + Objects.hashCode(this.value);
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Action other = (Action) obj;
        if (!Objects.equals(this.value, other.value)) {
            return false;
        }
        // Enum constants are single instances, so == compares types, and two null types count as
        // equal.
        return this.type == other.type;
    }

    @Override
    public String toString() {
        return "Action{" + displayString + '}';
    }
}
