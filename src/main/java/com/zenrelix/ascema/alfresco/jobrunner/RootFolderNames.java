/*
 * Names of the repository's root folders, kept as string constants; the class holds no state and
 * no behaviour.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

/**
 * Root folder names.
 */
public class RootFolderNames {

    public static final String GUEST_HOME = "Guest Home" ;
    public static final String USER_HOMES = "User Homes" ;
    public static final String SHARED = "Shared" ;
    public static final String IMAP_ATTACH = "Imap Attachments" ;
    public static final String IMAP_HOME = "IMAP Home" ;
    public static final String SITES = "Sites" ;

}
