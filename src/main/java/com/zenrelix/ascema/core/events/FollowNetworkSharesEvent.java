/*
 * Event holding one follow-network-shares flag; every construction logs that flag at INFO level,
 * so each new event leaves a log line.
 */
package com.zenrelix.ascema.core.events;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FollowNetworkSharesEvent {

    private static final Logger LOG = Logger.getLogger(FollowNetworkSharesEvent.class.getName());
    private final boolean follow;

    public FollowNetworkSharesEvent(boolean t) {
        LOG.log(Level.INFO, "Set follow network shares. {0}", t);
        this.follow = t;
    }

    public boolean isFollow() {
        return follow;
    }
}
