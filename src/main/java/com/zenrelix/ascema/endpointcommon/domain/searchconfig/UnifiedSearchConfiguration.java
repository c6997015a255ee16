/*
 * Bundles one common filter with optional per-route search configurations (endpoint, O365,
 * Alfresco, Atlassian, Google) so routing code can ask, through the IRouteableSearchConfig
 * methods, which routes this search covers. Each route field stays null when not configured, and
 * the Optional getters turn that null into empty. The realtime endpoint route never applies here:
 * getEndpointRTConfig is always empty, while getEndpointSearchConfig carries the regular endpoint
 * settings. The common filter must be set, by the full constructor or setCommonFilter, before
 * setNotChangedBefore is called.
 */
package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTEndpointSearchConfiguration;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Optional;
import java.util.Set;

public class UnifiedSearchConfiguration implements Serializable, IRouteableSearchConfig{

    private static final long serialVersionUID = 1L;

    /**
     * A null field means the route is not part of this search; the route Optional getters below
     * report it as empty.
     */
    private EndpointSearchConfiguration search = null;
    private O365SearchConfiguration o365 = null;
    private AlfrescoSearchConfiguration alfresco = null;
    private AtlassianSearchConfiguration atlassian = null;
    private GoogleSearchConfiguration google = null; 

    private SearchFilterCommon commonFilter = null; 
    
    public UnifiedSearchConfiguration() {
    }


    /**
     * Combines the common filter and the per-route search configurations.
     */
    public UnifiedSearchConfiguration(SearchFilterCommon common , EndpointSearchConfiguration search, O365SearchConfiguration o365, AlfrescoSearchConfiguration alfresco, AtlassianSearchConfiguration atlassian, GoogleSearchConfiguration google ) {
     
        // Stores the given references as they are, with no copies, so later changes to those
        // objects show through here; any argument may be null.
        this.search = search;
        this.alfresco = alfresco; 
        this.o365 = o365;
        this.atlassian = atlassian;
        this.google = google;
        this.commonFilter = common; 

    }


    public SearchFilterCommon getCommonFilter() {
        return commonFilter;
    }

    public void setCommonFilter(SearchFilterCommon commonFilter) {
        this.commonFilter = commonFilter;
    }

    
    /**
     * Passes the date to the common filter, which stores it as its start modify date; after the
     * no-arg constructor with no setCommonFilter call the filter is null and this throws
     * NullPointerException.
     */
    public void setNotChangedBefore(LocalDate date) {
        commonFilter.setNotChangedBefore(date);
    }

    
    public EndpointSearchConfiguration getSearch() {
        return search;
    }


    public void setSearch(EndpointSearchConfiguration search) {
        this.search = search;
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
        
        // Returns true on the first agent subtype whose matching Atlassian flag is on; for example
        // subtypes {JIRA} with only Bitbucket searching enabled give false. Subtypes other than
        // these three never match, and a null agentSubTypes throws NullPointerException.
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
       
        // This configuration has no realtime endpoint part, so the result is always empty.
        return Optional.empty();
        
    }


    @Override
   	public Optional<O365SearchConfiguration> getO365Config() {

       	// The null check is needed because Optional.of rejects null.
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
        
        if ( search != null )
            return Optional.of(search);
        
        return Optional.empty();

    }


}
