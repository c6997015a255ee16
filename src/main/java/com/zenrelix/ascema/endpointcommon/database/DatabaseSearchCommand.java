/*
 * Command that carries a DatabaseSearchConfiguration. The public constructors fix the type to
 * DATABASE_SEARCH, while the protected ones let subclasses pass another type. The common filter is
 * read from the configuration, and getRoutableConfig always returns empty.
 */
package com.zenrelix.ascema.endpointcommon.database;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DatabaseSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.IRouteableSearchConfig;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

import java.util.Optional;

public class DatabaseSearchCommand extends BaseCommand {

    private static final long serialVersionUID = 1L;

    private DatabaseSearchConfiguration config;

    protected DatabaseSearchCommand(CommandType type) {
        super(type);
    }

    protected DatabaseSearchCommand(CommandType type, DatabaseSearchConfiguration config) {
        super(type);
        this.config = config;
    }

    public DatabaseSearchCommand() {
        super(CommandType.DATABASE_SEARCH);
    }

    public DatabaseSearchCommand(DatabaseSearchConfiguration config) {
        super(CommandType.DATABASE_SEARCH);
        this.config = config;
    }

    public DatabaseSearchConfiguration getConfig() {
        return config;
    }

    @Override
    public Optional<SearchFilterCommon> getCommonFilter() {
        // Optional.of throws NullPointerException on null. A command built without a
        // configuration, or whose filter is null, fails here instead of returning an empty
        // Optional.
        return Optional.of(config.getCommonFilter());
    }

    @Override
    public Optional<IRouteableSearchConfig> getRoutableConfig() {
        return Optional.empty();
    }
}
