/*
 * Gives each State constant a fixed case number from 1 to 5, indexed by its ordinal and filled
 * once when the class loads.
 */
package unnamed;

import com.zenrelix.ascema.core.serverconnection.State;

/**
 Maps the State enum to number values for switch cases.
*/
final class StateSwitchMap {

    static final int[] STATE_CASES = new int[State.values().length];

    static {
        try {
            // A constant that State lacks at run time throws NoSuchFieldError, which is caught so
            // that slot stays 0.
            STATE_CASES[State.NO_CONNECTION.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            STATE_CASES[State.LAUNCHING.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            STATE_CASES[State.CONNECTING.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }

        try {
            STATE_CASES[State.NOT_REGISTERED.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }

        try {
            STATE_CASES[State.OK.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {
        }

    }
}
