/*
 * Holds RDS connection settings as string entries under five fixed keys in one map, which is
 * exposed whole through getMap and setMap. The has methods treat a missing, empty or blank value
 * as unset. update merges another set of values into a fresh object.
 */
package com.zenrelix.ascema.endpointcommon.database;

import java.util.HashMap;
import java.util.Map;

/**
 * The AWS RDS settings of a database connection (region, secret id, endpoint, access and secret
 * key), kept as a property map so that they travel inside DatabaseCredentials.
 */
public class RDSCredentials {

    private static final String REGION = "region";
    private static final String SECRET_ID = "secretId";
    private static final String ENDPOINT = "endpoint";
    private static final String ACCESS_KEY = "accessKey";
    private static final String SECRET_KEY = "secretKey";

    private Map<String, String> map = new HashMap<>();

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        // A null map is replaced by an empty one, so the getters never meet a null map.
        this.map = map == null ? new HashMap<>() : map;
    }

    /**
     * Values set in other replace the ones here; the others stay.
     */
    public RDSCredentials update(RDSCredentials other) {
        // Builds a new object from a copy of this map and leaves this object unchanged. For
        // example, region "a" here, merged with a blank region and endpoint "e" from other, gives
        // region "a" and endpoint "e".
        Map<String, String> merged = new HashMap<>(map);
        if (other != null) {
            other.getMap().forEach((k, v) -> {
                // Null or blank values in other never erase a value that is already set.
                if (v != null && !v.isBlank()) {
                    merged.put(k, v);
                }
            });
        }
        RDSCredentials ret = new RDSCredentials();
        ret.setMap(merged);
        return ret;
    }

    public boolean anySet() {
        return hasRegion() || hasSecretId() || hasEndpoint() || hasAccessKey() || hasSecretKey();
    }

    private boolean has(String key) {
        String v = map.get(key);
        return v != null && !v.isBlank();
    }

    public boolean hasRegion() {
        return has(REGION);
    }

    public boolean hasSecretId() {
        return has(SECRET_ID);
    }

    public boolean hasEndpoint() {
        return has(ENDPOINT);
    }

    public boolean hasAccessKey() {
        return has(ACCESS_KEY);
    }

    public boolean hasSecretKey() {
        return has(SECRET_KEY);
    }

    public String getRegion() {
        return map.get(REGION);
    }

    public String getSecretId() {
        return map.get(SECRET_ID);
    }

    public String getEndpoint() {
        return map.get(ENDPOINT);
    }

    public String getAccessKey() {
        return map.get(ACCESS_KEY);
    }

    public String getSecretKey() {
        return map.get(SECRET_KEY);
    }
}
