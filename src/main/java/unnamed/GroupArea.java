/*
 * Pairs a listener (the owner) with one named area so that a path node can hold several
 * registrations, and two pairs match only when both owner and area are equal.
 */
package unnamed;

import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

import java.util.Objects;

/**
 * link the active instance and area and owner.
 */
public final class GroupArea {

    final FileEventListener owner;
    final NamedArea area;

    public GroupArea(FileEventListener owner, NamedArea area) {
        this.owner = owner;
        this.area = area;
    }

    @Override
    public final int hashCode() {
        // The hash uses only the owner, so pairs with the same owner but different areas share a
        // hash value, and equals still tells them apart by area.
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.owner);

        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GroupArea other = (GroupArea) obj;
        if (!Objects.equals(this.owner, other.owner)) {
            return false;
        }
        if (!Objects.equals(this.area, other.area)) {
            return false;
        }
        return true;
    }

}
