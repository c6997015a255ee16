package unnamed;

import com.zenrelix.ascema.core.serverconnection.State;

/**
 This class is used by the switch statements in ServerConnectionManager.java to map the State enum to a number value for the switch cases.
*/
final class StateSwitchMap {

    static final int[] $SwitchMap$com$zenrelix$ascema$core$serverconnection$State = new int[State.values().length];

    static {
        try {
            $SwitchMap$com$zenrelix$ascema$core$serverconnection$State[State.NO_CONNECTION.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$zenrelix$ascema$core$serverconnection$State[State.LAUNCHING.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$zenrelix$ascema$core$serverconnection$State[State.CONNECTING.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$zenrelix$ascema$core$serverconnection$State[State.NOT_REGISTERED.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$zenrelix$ascema$core$serverconnection$State[State.OK.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {
        }

    }
}
