/*
 * Checks how a repository page finds the next page for both response styles, and when it reports
 * that there is none.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class BBPaginationTest {

    @Test
    void nextPageComesFromServerStartOrCloudNextLink() {
        RepositoryCollection server = new RepositoryCollection(new JSONObject("""
            {"size":1,"isLastPage":false,"nextPageStart":25,"values":[{"slug":"r","project":{"key":"P"}}]}"""),
            "http://127.0.0.1/rest/api/1.0/repos?limit=25&start=0");
        // Server style: the start value in the requested URL is replaced by nextPageStart, so 0
        // becomes 25, while limit stays the same.
        assertEquals("http://127.0.0.1/rest/api/1.0/repos?limit=25&start=25", server.getNextUrl());
        // The full name is the project key and the slug joined by a slash.
        assertEquals("P/r", server.getRepositories().get(0).getFullName());

        RepositoryCollection cloud = new RepositoryCollection(new JSONObject("""
            {"pagelen":10,"next":"http://127.0.0.1/2.0/repositories?page=2","values":[]}"""), "http://127.0.0.1/2.0/repositories");
        // Cloud style: the next link is returned as it is given.
        assertEquals("http://127.0.0.1/2.0/repositories?page=2", cloud.getNextUrl());

        // isLastPage true means no next page, even with no other paging fields.
        assertFalse(new RepositoryCollection(new JSONObject("{\"isLastPage\":true,\"values\":[]}"), "u").hasNext());
    }
}
