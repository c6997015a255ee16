/*
 * Sub types of cloud providers, with helpers that turn a set of them into a comma-separated string
 * and back.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Possible sub types for cloud providers. 
 */
public enum PlatformSubType 
{
    NONE,
    CONFLUENCE,
    JIRA,
    BITBUCKET;
    
    public static String collectionToString( Collection<PlatformSubType> types ) 
    {
        // Joins the constant names with commas in the collection's iteration order. For example,
        // JIRA then BITBUCKET gives "JIRA,BITBUCKET".
        return types.stream().map( Enum::toString ).collect( Collectors.joining( "," ) );        
    }
    
    public static Set<PlatformSubType> stringToCollections( String in )
    {
        Set<PlatformSubType> ret = new HashSet<>();
        if ( in == null || in.isEmpty() ) 
        {
            return ret;
        }
        
        String[] parts = in.split( "," );
        for ( String s : parts ) 
        {
            // valueOf needs exact names, so an unknown name or padded text such as " JIRA" throws
            // IllegalArgumentException. Repeated names collapse into one entry in the set.
            ret.add( PlatformSubType.valueOf( s ));
        }
        
        return ret;
    }
}
