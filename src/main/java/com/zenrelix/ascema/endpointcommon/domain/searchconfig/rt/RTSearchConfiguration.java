/*
 * Bundles one common filter with a realtime endpoint configuration and optional O365, Alfresco,
 * Atlassian and Google configurations, exposing them to routing code through
 * IRouteableSearchConfig. It mirrors UnifiedSearchConfiguration except for the endpoint route:
 * getEndpointRTConfig returns the realtime endpoint settings and getEndpointSearchConfig is always
 * empty. Each part stays null when absent and the Optional getters turn that null into empty. The
 * common filter must be set before setNotChangedBefore is called.
 */
package com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt;

import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AlfrescoSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.GoogleSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.IRouteableSearchConfig;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.O365SearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Optional;
import java.util.Set;

/**
 * Realtime search configuration: the common filter plus the realtime endpoint
 * configuration and the per-route search configurations.
 */

public class RTSearchConfiguration implements Serializable, IRouteableSearchConfig{

    private static final long serialVersionUID = 1L;

    /**
     * Filled by the constructor's search argument or setSearch, and read back by getEndpoint and
     * getEndpointRTConfig.
     */
    private RTEndpointSearchConfiguration endpoint = null;
    private O365SearchConfiguration o365 = null;
    private AlfrescoSearchConfiguration alfresco = null;
    private AtlassianSearchConfiguration atlassian = null;
    private GoogleSearchConfiguration google = null;

    private SearchFilterCommon common = null;
    
    public RTSearchConfiguration() {
    }


    /**
     * Combines the common filter and the per-route search configurations.
     */
    public RTSearchConfiguration(SearchFilterCommon common, RTEndpointSearchConfiguration search, O365SearchConfiguration o365, AlfrescoSearchConfiguration alfresco, AtlassianSearchConfiguration atlassian, GoogleSearchConfiguration google ) {
     
        // References are stored without copying and any of them may be null, which the Optional
        // getters report as an absent route.
        this.endpoint = search;
        this.alfresco = alfresco; 
        this.o365 = o365;
        this.atlassian = atlassian;
        this.google = google;
        this.common = common; 

    }


    public SearchFilterCommon getCommon() {
        return common;
    }

    public void setCommon(SearchFilterCommon commonFilter) {
        this.common = commonFilter;
    }

    
    /**
     * Delegates to the common filter, which stores the date as its start modify date; throws
     * NullPointerException if the common filter is still null, as after the no-arg constructor.
     */
    public void setNotChangedBefore(LocalDate date) {
        common.setNotChangedBefore(date);
    }

    
    public RTEndpointSearchConfiguration getEndpoint() {
        return endpoint;
    }


    /**
     * The setter name differs from the getter getEndpoint; both work on the endpoint field.
     */
    public void setSearch(RTEndpointSearchConfiguration search) {
        this.endpoint = search;
    }


    public O365SearchConfiguration getO365() {
        return o365;
    }


    public void setO365(O365SearchConfiguration o365) {
        this.o365 = o365;
    }


    public AlfrescoSearchConfiguration getAlfresco() {
        return alfresco;
    }


    public void setAlfresco(AlfrescoSearchConfiguration alfresco) {
        this.alfresco = alfresco;
    }


    public AtlassianSearchConfiguration getAtlassian() {
        return atlassian;
    }


    public void setAtlassian(AtlassianSearchConfiguration atlassian) {
        this.atlassian = atlassian;
    }



    @Override
    public boolean hasAtlassian(Set<PlatformSubType> agentSubTypes) {
        
        if ( atlassian == null )
            return false; 
        
        // Stops at the first agent subtype whose Atlassian flag is on: with subtypes {BITBUCKET,
        // CONFLUENCE} and only Confluence searching enabled, the CONFLUENCE entry gives true. A
        // null atlassian gives false, and a null set throws NullPointerException.
        for (PlatformSubType sub : agentSubTypes ) {
            
            if ( (sub.equals(PlatformSubType.BITBUCKET) ) && ( atlassian.isSearchBitbucket() == true ))
                return true; 
            
            if ( (sub.equals(PlatformSubType.JIRA) ) && ( atlassian.isSearchJira() == true ))
                return true; 
            
            if ( (sub.equals(PlatformSubType.CONFLUENCE) ) && ( atlassian.isSearchConfluence() == true ))
                return true; 

        }
        
        return false; 
        
    }


    public GoogleSearchConfiguration getGoogle() {
        return google;
    }


    public void setGoogle(GoogleSearchConfiguration google) {
        this.google = google;
    }


    @Override
    public Optional<RTEndpointSearchConfiguration> getEndpointRTConfig() {
       
        // Optional.of rejects null, so the null check picks empty instead.
        if ( endpoint != null )
            return Optional.of(endpoint);
        
        return Optional.empty();
        
    }


    @Override
	public Optional<O365SearchConfiguration> getO365Config() {
	
		if (o365 != null)
			return Optional.of(o365);
		
		return Optional.empty();
	}


	@Override
	public Optional<AlfrescoSearchConfiguration> getAlfrescoConfig() {

		if (alfresco != null)
			return Optional.of(alfresco);
		
		return Optional.empty();
	
	}


	@Override
	public Optional<AtlassianSearchConfiguration> getAtlassianConfig() {
	
		if (atlassian != null)
			return Optional.of(atlassian);
		
		return Optional.empty();
	}


	@Override
	public Optional<GoogleSearchConfiguration> getGoogleConfig() {

		if (google != null)
			return Optional.of(google);
		
		return Optional.empty();
	}


	@Override
	public Optional<EndpointSearchConfiguration> getEndpointSearchConfig() {
	
		// Realtime searches carry no regular endpoint configuration here, so this is always empty;
		// endpoint settings come from getEndpointRTConfig.
		return Optional.empty();
	}



}
