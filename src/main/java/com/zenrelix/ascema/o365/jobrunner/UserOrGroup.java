/*
 * Holds either a Graph User or a Graph Group behind one set of accessors. The isUser flag, fixed
 * at construction, decides which object every getter reads.
 */
package com.zenrelix.ascema.o365.jobrunner;

import com.microsoft.graph.beta.models.Group;
import com.microsoft.graph.beta.models.User;

import java.io.Serializable;

public class UserOrGroup implements Serializable{ 
    private static final long serialVersionUID = 1L;

    private final boolean isUser;
    private final User user;
    private final Group group;
    
    /**
     * Leaves both objects null with isUser false, so calling getId, getDisplayName or getEmail on
     * such an instance throws NullPointerException.
     */
    UserOrGroup(){
        isUser = false;
        user = null;
        group = null;
    }
    
    public UserOrGroup( Group g ){
        isUser = false;
        user = null;
        group = g;
    }
    
    public UserOrGroup( User u ){
        isUser = true;
        user = u;
        group = null;
    }
    
    public String getId(){
        if ( isUser ) return user.getId();
        return group.getId();
    }
    
    public String getDisplayName(){
        if ( isUser ) return user.getDisplayName();
        return group.getDisplayName();
    }
    
    public String getEmail(){
        if ( isUser ) return user.getMail();
        return group.getMail();
    }
    
    public String getEmailOrDisplayName(){
        // Falls back to the display name when the mail is null or empty. For example, a group with
        // no mail returns its display name.
        String email = getEmail();
        if ( email == null ) email = "";
        
        if ( email.isEmpty() ){
            email = getDisplayName();
        }
        return email;
    }

    public boolean isIsUser() {
        return isUser;
    } 
    
    public User getUser() {
        return user;
    }

    public Group getGroup() {
        return group;
    }
}
