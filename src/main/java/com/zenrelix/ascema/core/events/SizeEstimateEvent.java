/*
 * Event carrying one UnifiedSearchConfiguration, set once in the constructor and returned
 * unchanged by getConfig.
 */
package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;

public class SizeEstimateEvent {
    private final UnifiedSearchConfiguration config;

    public SizeEstimateEvent(UnifiedSearchConfiguration config) {
        this.config = config;
    }

    public UnifiedSearchConfiguration getConfig() {
        return config;
    }

    
}
