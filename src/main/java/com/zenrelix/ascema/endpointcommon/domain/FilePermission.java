/*
 * Represents one access grant on a file: a type from FilePermissionType, a value such as an e-mail
 * or a name, a display name and an external id. Factory methods build grants from file system
 * principals, from cloud users and groups, or for fixed types. toString renders a grant as text
 * that fromString parses, and formatCollection joins many grants into one line grouped by kind.
 * Equality, hashing and ordering use only type and value, so grants that differ only in display
 * name or external id count as the same.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;

import java.io.Serializable;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserPrincipal;
import java.util.Collection;
import java.util.Objects;

public class FilePermission implements Serializable, Comparable<FilePermission> {

    private static final long serialVersionUID = 42L;

    private final FilePermissionType type;
    private final String thevalue;
    private final String displayName;
    private final String externalId;

    public FilePermission() {
        this.type = FilePermissionType.DEPT;
        this.thevalue = "";
        this.displayName = "";
        this.externalId = "";
    }

    public FilePermission(FilePermission other) {
        this.type = other.type;
        this.thevalue = other.thevalue;
        this.displayName = other.displayName;
        this.externalId = other.externalId;
    }

    public FilePermission(FilePermissionType type, String value, String display, String extId) {
        this.type = type;
        this.thevalue = value;
        this.displayName = display;
        this.externalId = extId;

    }

    /**
     * GroupPrincipal extends UserPrincipal, so the group test must come first; otherwise groups
     * would become users. Both branches keep only the principal name.
     */
    public static FilePermission fromUserPrincipal(UserPrincipal principal) {
        if (principal instanceof GroupPrincipal) {
            return newDepartment(principal.getName());
        }
        return newUser(principal.getName());
    }

    public static FilePermission newUser(CloudUser au) {
        return new FilePermission(FilePermissionType.USER, au.getEmail(), au.getDisplayName(), au.getId());
    }

    /**
     * Uses the name as both value and display name with an empty external id, so fullValue shows
     * just the name.
     */
    public static FilePermission newUser(String pname) {
        return new FilePermission(FilePermissionType.USER, pname, pname, "");
    }

    public static FilePermission newUser(String email, String name) {
        return new FilePermission(FilePermissionType.USER, email, name, "");
    }

    public static FilePermission newUser(String email, String name, String id) {
        return new FilePermission(FilePermissionType.USER, email, name, id);
    }

    public static FilePermission newDepartment(CloudGroup group) {
        return new FilePermission(FilePermissionType.DEPT, group.getEmail(), group.getDisplayName(), group.getId());
    }

    /**
     * Repeats the name in the value, the display name and the external id.
     */
    public static FilePermission newDepartment(String name) {
        return new FilePermission(FilePermissionType.DEPT, name, name, name);
    }

    public static FilePermission newDomain(String domainName) {
        return new FilePermission(FilePermissionType.DOMAIN, domainName, domainName, domainName);
    }

    /**
     * Fixed strings make every company-wide grant equal to every other one, and the same holds for
     * newEveryone and newUnknown.
     */
    public static FilePermission newCompanyWide() {
        return new FilePermission(FilePermissionType.COMPANY_WIDE, "Company Wide", "Company Wide", "Company Wide");
    }

    public static FilePermission newEveryone() {
        return new FilePermission(FilePermissionType.PUBLIC, "Everyone", "Everyone", "Everyone");
    }

    public static FilePermission newUnknown() {
        return new FilePermission(FilePermissionType.UNKNOWN, "UNKNOWN", "UNKNOWN", "UNKNOWN");
    }

    public String getValue() {
        return thevalue;
    }

    public String getDisplayName() {
        return displayName;
    }

    public FilePermissionType getTypeForPersistence() {
        return type;
    }

    public boolean isDomain() {
        return type.equals(FilePermissionType.DOMAIN);
    }

    public boolean isUser() {
        return type.equals(FilePermissionType.USER);
    }

    public boolean isPublic() {
        return type.equals(FilePermissionType.PUBLIC);
    }

    public boolean isCompanyWide() {
        return type.equals(FilePermissionType.COMPANY_WIDE);
    }

    public boolean isDepartment() {
        return type.equals(FilePermissionType.DEPT);
    }

    public boolean isUnknown() {
        return type.equals(FilePermissionType.UNKNOWN);
    }

    public String getExternalId() {
        return externalId;
    }

    @Override
    public int compareTo(FilePermission o) {
        // Compares the other grant against this one, so sorting is descending: first by type in
        // reverse declaration order (UNKNOWN, USER, DEPT, COMPANY_WIDE, DOMAIN, PUBLIC), then by
        // value in reverse within a type.
        int ret = o.type.compareTo(this.type);
        if (0 == ret) {
            ret = o.thevalue.compareTo(this.thevalue);
        }
        return ret;
    }

    /**
     * Reads toString output by its prefix. Company Wide, Unknown and Public Access map to fixed
     * grants, Domain keeps the text after its eight-character prefix, and Group keeps the display
     * name.
     */
    public static FilePermission fromString(String s) {
        if (s.startsWith("Company Wide")) {
            return newCompanyWide();
        }
        if (s.startsWith("Unknown")) {
            return newUnknown();
        }
        if (s.startsWith("Public Access")) {
            return newEveryone();
        }
        if (s.startsWith("Domain: ")) {
            String dom = s.substring(8);
            return newDomain(dom);
        }
        // For Group: Eng (eng@x ) the part before the first space and parenthesis is kept, giving
        // newDepartment(Eng) with Eng as its value. An empty split result falls back to an unknown
        // grant.
        if (s.startsWith("Group: ")) {
            String rest = s.substring(7);
            String[] parts = rest.split(" \\(");
            if (parts.length > 0) {
                return newDepartment(parts[0]);
            } else {
                return newUnknown();
            }
        } else {
            // Any other text is read as a user after a six-character prefix such as User: ; a
            // single part is a plain name used as both value and display name.
            String rest = s.substring(6);
            String[] parts = rest.split(" \\(");
            if (parts.length == 1) {
                return newUser(parts[0]);
            }
            // For User: Alice (a@x ) the second part is a@x ), and dropping its last two
            // characters removes the space and parenthesis that fullValue appended, which gives
            // newUser(a@x, Alice). More than two parts yields an unknown grant.
            if (parts.length == 2) {
                String email = parts[1];
                email = email.substring(0, email.length() - 2);
                return newUser(email, parts[0]);
            }
            return newUnknown();
        }
    }

    /**
     * Builds three pieces in input order: other grants as their toString text, and groups and
     * users as fullValue text without a prefix, each piece separated by commas.
     */
    public static String formatCollection(Collection<FilePermission> permissions) {
        String delimiter = "";
        String userDelimiter = "";
        String groupDelimiter = "";
        StringBuilder builder = new StringBuilder();
        StringBuilder userBuilder = new StringBuilder();
        StringBuilder groupBuilder = new StringBuilder();
        for (FilePermission p : permissions) {
            switch (p.type) {
                case USER:
                    userBuilder.append(userDelimiter).append(p.fullValue());
                    userDelimiter = ", ";
                    break;
                case DEPT:
                    groupBuilder.append(groupDelimiter).append(p.fullValue());
                    groupDelimiter = ", ";
                    break;
                case COMPANY_WIDE:
                    builder.append(delimiter).append(p.toString());
                    delimiter = ", ";
                    break;
                case PUBLIC:
                    builder.append(delimiter).append(p.toString());
                    delimiter = ", ";
                    break;
                case DOMAIN:
                    builder.append(delimiter).append(p.toString());
                    delimiter = ", ";
                    break;
                case UNKNOWN:
                    builder.append(delimiter).append(p.toString());
                    delimiter = ", ";
                    break;
            }
        }

        // Joins the pieces as others, then groups, then users. Public Access plus user Alice with
        // value a@x gives Public Access, Users: Alice (a@x ); group Eng plus user Bob gives
        // Groups: Eng Users: Bob, with a single space between the lists.
        String groups = "";
        if (!groupBuilder.isEmpty()) {
            groups = "Groups: " + groupBuilder.toString();
            groupDelimiter = " ";
        }
        String users = "";
        if (!userBuilder.isEmpty()) {
            users = "Users: " + userBuilder.toString();
        } else {
            // With no users, no space follows the groups.
            groupDelimiter = "";
        }

        // With only other grants present, the trailing comma delimiter is dropped.
        if (groups.isEmpty() && users.isEmpty()) {
            delimiter = "";
        }

        return builder.toString() + delimiter + groups + groupDelimiter + users;
    }

    @Override
    public String toString() {
        // The prefixes here are the ones fromString looks for; any type not listed, which is
        // UNKNOWN, becomes Unknown.
        String s;
        switch (type) {
            case COMPANY_WIDE:
                s = "Company Wide";
                break;
            case PUBLIC:
                s = "Public Access";
                break;
            case DOMAIN:
                s = "Domain: " + fullValue();
                break;
            case USER:
                s = "User: " + fullValue();
                break;
            case DEPT:
                s = "Group: " + fullValue();
                break;
            default:
                s = "Unknown";
                break;
        }

        return s;
    }

    /**
     * Shows the display name with the value in parentheses when both are set and differ, so Alice
     * and a@x give Alice (a@x ), with a space before the parenthesis that fromString strips. An
     * empty or null display name gives the value, an equal or empty value gives the display name,
     * and both null give an empty string.
     */
    private String fullValue() {
        if (this.displayName == null && this.thevalue == null) {
            return "";
        }
        if (this.displayName != null && !this.displayName.isEmpty()) {
            if ((this.thevalue != null)
                    && !this.thevalue.isEmpty()
                    && !this.thevalue.equals(this.displayName)) {
                return this.displayName + " (" + this.thevalue + " )";
            } else {
                return this.displayName;
            }
        }
        return this.thevalue;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 97 * hash + Objects.hashCode(this.type);
        hash = 97 * hash + Objects.hashCode(this.thevalue);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so an instance of a subclass never equals a
        // FilePermission.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FilePermission other = (FilePermission) obj;
        if (this.type != other.type) {
            return false;
        }
        if (!Objects.equals(this.thevalue, other.thevalue)) {
            return false;
        }
        return true;
    }

}
