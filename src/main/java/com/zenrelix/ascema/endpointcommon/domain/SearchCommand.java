/*
 * A command that carries a UnifiedSearchConfiguration and exposes it both as the common filter and
 * as the routable configuration. The public constructors fix the type to UNIFIED_SEARCH, while the
 * protected ones let subclasses such as RetrievalSearchCommand pass their own type.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.IRouteableSearchConfig;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;

import java.util.Optional;

public class SearchCommand extends BaseCommand {
    private static final long serialVersionUID = 1L;   
    private UnifiedSearchConfiguration config;

    protected SearchCommand(CommandType type){
        super(type);
    }
    
    protected SearchCommand(CommandType type, UnifiedSearchConfiguration config){
        super(type);
        this.config = config;
    }
    
    public SearchCommand(){
        super(CommandType.UNIFIED_SEARCH);
    }
    
    public SearchCommand(UnifiedSearchConfiguration config){
        super(CommandType.UNIFIED_SEARCH);
        this.config = config;
    }

    public UnifiedSearchConfiguration getConfig() {
        return config;
    }
    
    @Override
    public Optional<SearchFilterCommon> getCommonFilter(){
        return Optional.of(config.getCommonFilter());
    }
    
    @Override
    public Optional<IRouteableSearchConfig> getRoutableConfig(){
        // Optional.of(null) throws, so this also requires that a configuration was set through a
        // constructor.
        return Optional.of(config);
    }    
}
