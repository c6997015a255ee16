/*
 * RTCommand wraps one RTSearchConfiguration as a real-time search request of command type PROTECT.
 * It exposes that configuration both as the common search filter and as the routable
 * configuration. Equality and hashing depend on the configuration alone.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.IRouteableSearchConfig;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;

import java.util.Objects;
import java.util.Optional;

/**
 * Real time search request.
 */
public class RTCommand extends BaseCommand
{
    private static final long serialVersionUID = 1L;
    
    private final RTSearchConfiguration config; 
    
    public RTCommand()
    {
        super( BaseCommand.CommandType.PROTECT );
        // Left null here, so getCommonFilter and getRoutableConfig throw NullPointerException
        // instead of returning empty.
        config = null;
    }
    
    public RTCommand( RTSearchConfiguration config)
    {
        super( BaseCommand.CommandType.PROTECT );
        this.config = config;
    }

    public RTSearchConfiguration getConfig()
    {
        return config;
    }

    @Override
    public Optional<SearchFilterCommon> getCommonFilter() 
    {
        // Optional.of never gives an empty result here; a null common filter from the config
        // throws NullPointerException.
        return Optional.of( config.getCommon());
    }
    
    @Override
    public Optional<IRouteableSearchConfig> getRoutableConfig()
    {
        // The search configuration itself serves as the routable config.
        return Optional.of( config );
    }

    @Override
    public String toString()
    {
        return "RTCommand{" + "config=" + config + '}';
    }

    @Override
    public int hashCode()
    {
        // Only config contributes: the result is 59 * 7 plus config's hash, which is 413 when
        // config is null.
        int hash = 7;
        hash = 59 * hash + Objects.hashCode(this.config);
        return hash;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj ) {
            return true;
        }
        if ( obj == null ) {
            return false;
        }
        if ( getClass() != obj.getClass() ) {
            return false;
        }
        final RTCommand other = (RTCommand) obj;
        if ( !Objects.equals( this.config, other.config ) ) {
            return false;
        }
        return true;
    }  
}
