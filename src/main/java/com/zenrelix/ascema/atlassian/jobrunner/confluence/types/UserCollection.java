/*
 * Builds a set of users from a paged JSON result's "results" array through
 * UserGroupSpaceCache.fromJson and keeps the raw array alongside it. The constructor and setUsers
 * each replace the set and the array together. The array is transient and is serialized as JSON
 * text after the default fields.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCollection extends BaseCollection<UserCollection> implements Serializable {

    private static final long serialVersionUID = 42L;

    /**
     * A HashSet, so entries equal by type, accountId and accountType collapse: two such entries in
     * "results" give one user while usersJsonArr still has two elements.
     */
    private Set<User> users = new HashSet<>();
    private transient JSONArray usersJsonArr;

    public UserCollection(JSONObject obj) {
        super(obj);

        final JSONArray arr = obj.getJSONArray("results");
        usersJsonArr = arr;

        for (int i = 0; i < arr.length(); i++) {
            users.add(UserGroupSpaceCache.fromJson(arr.getJSONObject(i)));
        }
    }

    public Set<User> getUsers() {
        return users;
    }

    /**
     * The array is rebuilt from toJsonObj, so afterwards it holds the reduced known-user form, not
     * the server's original objects.
     */
    public void setUsers(Set<User> users) {
        this.users = users;

        JSONArray arr = new JSONArray();
        for (User u : users) {
            arr.put(u.toJsonObj());
        }
        usersJsonArr = arr;
    }

    @Override
    public UserCollection create(JSONObject obj) {
        return new UserCollection(obj);
    }

    public JSONArray getUsersJsonArr() {
        return usersJsonArr;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(this.usersJsonArr.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.usersJsonArr = new JSONArray((String) in.readObject());
    }

}
