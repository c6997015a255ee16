/*
 * Turns Microsoft Graph sharing data into sets of FilePermission. The data covers drive items,
 * calendar events, Teams channels, chats and mail messages. Drive items and conversations are
 * fetched through the client, while events and messages are read from the objects passed in. Each
 * method builds a HashSet, so permissions that are equal under FilePermission's equality appear
 * once.
 */
package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.microsoft.graph.beta.models.AadUserConversationMember;
import com.microsoft.graph.beta.models.Attendee;
import com.microsoft.graph.beta.models.Channel;
import com.microsoft.graph.beta.models.Chat;
import com.microsoft.graph.beta.models.ConversationMember;
import com.microsoft.graph.beta.models.DriveItem;
import com.microsoft.graph.beta.models.Event;
import com.microsoft.graph.beta.models.Message;
import com.microsoft.graph.beta.models.Permission;
import com.microsoft.graph.beta.models.Recipient;
import com.microsoft.graph.beta.models.SharePointIdentitySet;
import com.microsoft.graph.beta.models.Team;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionHelper {
    public static Set<FilePermission> getPermissionsForDriveItem( final String driveId, final DriveItem doc, O365Client client ){
        
        List<Permission> permissions = client.getPermissions( driveId, doc.getId());
        return convertO365Permissions(permissions);
    }

    /**
     * Each Permission can add its single grantee, each of its multiple grantees, and a link entry.
     * A link with scope "anonymous" becomes everyone and "organization" becomes company-wide,
     * while any other scope adds nothing. For example, a user grant together with an organization
     * link yields two entries.
     */
    public static Set<FilePermission> convertO365Permissions( List<Permission> permissions ){
        Set<FilePermission> ret = new HashSet<>();

        for ( Permission p : permissions ){
            SharePointIdentitySet idset = p.getGrantedToV2();
            if ( null !=  idset ){
                addSharepointIdentity(ret, idset);
            }

            if ( null != p.getGrantedToIdentitiesV2()){
                for ( SharePointIdentitySet ids : p.getGrantedToIdentitiesV2() ){
                    addSharepointIdentity(ret, ids);
                }
            }

            if ( null != p.getLink() ){
                String scope = p.getLink().getScope();
                if ( scope.equals("anonymous")){
                    ret.add( FilePermission.newEveryone());
                }
                else {
                    if ( scope.equals("organization")){
                        ret.add( FilePermission.newCompanyWide());
                    }
                }
            }
        }
        
        return ret;
    }

    /**
     * Only one entry is made per identity set, picked in order: group, then site group, then site
     * user, then user. For example, a set with both a siteUser and a user records only the
     * siteUser. Groups use their display name for both name fields.
     */
    private static void addSharepointIdentity( Set<FilePermission> ret, final SharePointIdentitySet set ){
        if ( set.getGroup() != null ){            
            ret.add( FilePermission.newDepartment(new CloudGroup(set.getGroup().getDisplayName(), set.getGroup().getDisplayName(), set.getGroup().getId(), "")));
        } else {
            if ( set.getSiteGroup() != null ) {
                ret.add( FilePermission.newDepartment(new CloudGroup(set.getSiteGroup().getDisplayName(), set.getSiteGroup().getDisplayName(), set.getSiteGroup().getId(), "")));
            } else {
                if ( set.getSiteUser() != null ){
                    ret.add( FilePermission.newUser( set.getSiteUser().getDisplayName(), set.getSiteUser().getDisplayName(), set.getSiteUser().getId()));
                } else {
                    if ( set.getUser() != null ){
                        ret.add( FilePermission.newUser( set.getUser().getDisplayName(), set.getUser().getDisplayName(), set.getUser().getId()));
                    }
                }
            }
        }
    }

    

    public static boolean addPermission( O365Client client, final String driveId, final String itemId, final Permission p ){
        return client.addPermission( driveId, itemId, p);
    }

    
    /**
     * The organiser and each attendee are added by email address and name, without any id.
     */
    public static Set<FilePermission> getPermissionsForEvent( final Event event ){

        Set<FilePermission> ret = new HashSet<>();

        Recipient organiser = event.getOrganizer();
        if ( organiser != null ){
            ret.add( FilePermission.newUser( organiser.getEmailAddress().getAddress(), organiser.getEmailAddress().getName()));

        }

        for ( Attendee at : event.getAttendees() ){
            ret.add( FilePermission.newUser( at.getEmailAddress().getAddress(), at.getEmailAddress().getName() ));
        }

        return ret;
    }

    public static Set<FilePermission> getForChannel( O365Client client, final Team team, final Channel channel ){
        Set<FilePermission> ret = new HashSet<>();

        List<ConversationMember> members = client.getMembersFromChannel( team.getId(), channel.getId());
        for ( ConversationMember member : members ){
            // Members of type AadUserConversationMember carry an email. Any other member type gets
            // an empty email and keeps only its display name and id. getForChat applies the same
            // rule.
            if ( member instanceof AadUserConversationMember u ){
                ret.add( FilePermission.newUser( u.getEmail(), u.getDisplayName(), u.getId()));
            } else {
                ret.add( FilePermission.newUser( "", member.getDisplayName(), member.getId()));
            }
        }

        return ret;
    }

    public static Set<FilePermission> getForChat( O365Client client, final Chat chat ){
        Set<FilePermission> ret = new HashSet<>();

        List<ConversationMember> members = client.getMembersFromChat( chat );
        for ( ConversationMember member : members ){
            if ( member instanceof AadUserConversationMember u ){
                ret.add( FilePermission.newUser( u.getEmail(), u.getDisplayName(), u.getId()));
            } else {
                ret.add( FilePermission.newUser( "", member.getDisplayName(), member.getId()));
            }
        }

        return ret;
    }

    public static Set<FilePermission> getForOutlook( final Message message ){

        Set<FilePermission> ret = new HashSet<>();

        Recipient rec = message.getSender();
        if ( rec != null ) {
            if ( rec.getEmailAddress().getAddress() != null ) {
                ret.add( FilePermission.newUser( rec.getEmailAddress().getAddress(), rec.getEmailAddress().getName()));
            }
        }

        if ( message.getToRecipients() != null ){
            for ( Recipient r : message.getToRecipients() ){
                if ( r.getEmailAddress() != null ){
                    ret.add( FilePermission.newUser( r.getEmailAddress().getAddress(), r.getEmailAddress().getName()));
                }
            }
        }

        if ( message.getCcRecipients() != null ){
            for ( Recipient r : message.getCcRecipients() ){
                if ( r.getEmailAddress() != null ){
                    ret.add( FilePermission.newUser( r.getEmailAddress().getAddress(), r.getEmailAddress().getName()));
                }
            }
        }

        if ( message.getBccRecipients() != null ){
            for ( Recipient r : message.getBccRecipients() ){
                if ( r.getEmailAddress() != null ){
                    ret.add( FilePermission.newUser( r.getEmailAddress().getAddress(), r.getEmailAddress().getName()));
                }
            }
        }
        
        return ret;
    }

}
