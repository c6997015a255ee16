package com.zenrelix.ascema.endpointcommon.domain;

import java.io.Serializable;

/**
 * Alerting settings carried by an Atlassian search configuration; the agent reads nothing from it.
 */
public class AlertingConfig implements Serializable {

    /**
     * Changing this makes configurations serialised under the old value unreadable.
     */
    private static final long serialVersionUID = 1L;
}
