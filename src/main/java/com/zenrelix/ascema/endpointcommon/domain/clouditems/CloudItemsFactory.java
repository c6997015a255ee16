/*
 * Converts cloud items to and from CloudItemsMessage, which carries a device id, an item type and
 * a list of property maps. toMessage strips items down to their maps. fromMessage reads the type
 * tag and rebuilds each map as the matching item class, so a round trip restores equal items when
 * the same type is passed in.
 */
package com.zenrelix.ascema.endpointcommon.domain.clouditems;

import com.zenrelix.ascema.endpointcommon.messages.CloudItemsMessage;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CloudItemsFactory {
    
    private static final Logger LOG = Logger.getLogger( CloudItemsFactory.class.getName() );
    
    /**
     * The type argument is not checked against the items' own types; it alone decides which class
     * fromMessage later rebuilds.
     */
    public static CloudItemsMessage toMessage(String deviceId, Collection<? extends BaseCloudItem>spaces, CloudItemType type) {
        List<Map<String,String>> props = new ArrayList<>();
        for (BaseCloudItem sp : spaces) {
            // Adds each item's own map object, in the collection's iteration order, so the message
            // lists the same maps the items still hold.
            props.add(sp.getProperties());
        }
        return new CloudItemsMessage(deviceId, type, props);
    }
    
    public static List<? extends BaseCloudItem> fromMessage(CloudItemsMessage msg) {
        // Each case wraps every received map in a new item of one class, keeping the message's
        // order; the item holds that map itself.
        switch (msg.getPlatformType()) {
            case BITBUCKET_REPO : {
                List<BitbucketRepo> ret = new ArrayList<>();
                for (Map<String,String> props : msg.getProperties()) {
                    ret.add(new BitbucketRepo(props));
                }
                return ret;
            }
            
            case CONFLUENCE_SPACE : {
                List<AtlassianSpace> ret = new ArrayList<>();
                for (Map<String,String> props : msg.getProperties()) {
                    ret.add(new AtlassianSpace(props));
                }
                return ret;
            }
                
            case JIRA_PROJECT : {
                List<JiraProject> ret = new ArrayList<>();
                for (Map<String,String> props : msg.getProperties()) {
                    ret.add(new JiraProject(props));
                }
                return ret;
            }

            case JIRA_SECURITY_LEVEL : {
                List<JiraIssueSecurityLevel> ret = new ArrayList<>();
                for (Map<String,String> props : msg.getProperties()) {
                    ret.add(new JiraIssueSecurityLevel(props));
                }
                return ret;
            }

            case GOOGLE_DRIVE_LABELS : {
                List<GoogleDriveLabel> ret = new ArrayList<>();
                for (Map<String,String> props : msg.getProperties()) {
                    ret.add(new GoogleDriveLabel(props));
                }
                return ret;
            }
            
            case MIP_LABEL : {
                List<MIPLabel> ret = new ArrayList<>();
                for (Map<String,String> props : msg.getProperties()) {
                    ret.add(new MIPLabel(props));
                }
                return ret;
            }
            
            // Reached by NONE, the one constant with no case, which is logged and yields an
            // immutable empty list.
            default : {
                LOG.log(Level.SEVERE,"unknown platform object type {0}",msg.getPlatformType());
                return Collections.emptyList();
            }
        }
    }
}
