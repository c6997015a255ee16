/*
 * Parses a paged JSON result whose "results" array holds group objects into a list of Group, and
 * keeps the raw array alongside it. The constructor and setGroups both fill the list and the array
 * together, so getGroupJsonArr matches whatever list was last supplied. The array is transient and
 * travels through custom serialization as JSON text.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCollection extends BaseCollection<GroupCollection> implements Serializable {

    private static final long serialVersionUID = 42L;

    private List<Group> groups = new ArrayList<>();
    private transient JSONArray groupJsonArr;

    public GroupCollection(JSONObject obj) {
        super(obj);

        final JSONArray arr = obj.getJSONArray("results");
        groupJsonArr = arr;

        for (int i = 0; i < arr.length(); i++) {
            groups.add(new Group(arr.getJSONObject(i)));
        }
    }

    public List<Group> getGroups() {
        return groups;
    }

    /**
     * Stores the given list as passed, without copying, and rebuilds the array from each group's
     * JSON, so changes made to the list afterwards don't reach the array.
     */
    public void setGroups(List<Group> groups) {
        this.groups = groups;

        JSONArray arr = new JSONArray();
        for (Group g : groups) {
            arr.put(g.toJsonObject());
        }
        groupJsonArr = arr;
    }

    public JSONArray getGroupJsonArr() {
        return groupJsonArr;
    }

    @Override
    public GroupCollection create(JSONObject obj) {
        return new GroupCollection(obj);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(this.groupJsonArr.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.groupJsonArr = new JSONArray((String) in.readObject());
    }

}
