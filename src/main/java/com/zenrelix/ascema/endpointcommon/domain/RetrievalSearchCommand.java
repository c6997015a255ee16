/*
 * A search command of type RETRIEVAL that carries a unified search configuration plus a data
 * folder. The no-arg form leaves both the configuration and the folder null.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;

public class RetrievalSearchCommand extends SearchCommand {
    private static final long serialVersionUID = 1L;
    
    private String dataFolder;

    public RetrievalSearchCommand(){
        super(CommandType.RETRIEVAL);
    }
    
    public RetrievalSearchCommand(String dataFolder, UnifiedSearchConfiguration config){
        super(CommandType.RETRIEVAL, config);
        this.dataFolder = dataFolder;               
    }

    public String getDataFolder() {
        return dataFolder;
    }

}
