package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.IRouteableSearchConfig;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

import java.io.Serializable;
import java.util.Optional;

/**
 * Base of every job command. Commands travel Java-serialised inside a Job (CommandSerialiser).
 */
public class BaseCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Java serialisation writes enum constants by name, so renaming one breaks commands already
     * serialised; reordering does not.
     */
    public enum CommandType {
        UNIFIED_SEARCH,
        KNOWLEDGEBASE_SEARCH,
        RETRIEVAL,
        CONFIRM,
        QUARANTINE,
        PROTECT,
        DATABASE_SEARCH,
        PERFORM_ACTIONS,
        PERFORM_DEFERRED_ACTION
    }

    /**
     * Final and set only by the constructor, so a command's type never changes.
     */
    private final CommandType commandType;

    public BaseCommand(CommandType commandType) {
        this.commandType = commandType;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    /**
     * Commands without a search filter (confirm, quarantine, actions) keep the empty default.
     */
    public Optional<SearchFilterCommon> getCommonFilter() {
        return Optional.empty();
    }

    /**
     * Empty unless a subclass overrides it.
     */
    public Optional<IRouteableSearchConfig> getRoutableConfig() {
        return Optional.empty();
    }
}
