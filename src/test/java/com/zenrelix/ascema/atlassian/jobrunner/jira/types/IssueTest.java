/*
 * Checks the Jira issue wrapper against one issue JSON, and the search-page wrapper against both
 * paging styles. Issue text is gathered per field into a map of string lists. Rendered HTML is
 * preferred over raw fields, empty and non-string values are skipped, and change history is added
 * only on request. IssueCollection exposes a next-page token for token-paged results and a
 * start/total check for offset-paged ones.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class IssueTest {

    /**
     * One issue that holds a plain string, an empty string, an object-valued custom field, a
     * rendered description, a security level, one comment and one history entry, so each rule of
     * getAllStrings has a case.
     */
    private static final String ISSUE = """
        {"id":"10001","key":"PR-1","self":"http://127.0.0.1/rest/api/2/issue/10001",
         "fields":{"summary":"card 4111","description":"raw *wiki*","labels":["a"],"environment":"",
                   "customfield_10010":"secret","customfield_10011":{"value":"option"},
                   "security":{"id":"100","name":"staff"},
                   "comment":{"comments":[{"id":"5","self":"http://127.0.0.1/rest/api/2/issue/10001/comment/5"}]}},
         "renderedFields":{"description":"<p>raw <b>wiki</b></p>"},
         "changelog":{"histories":[{"items":[{"field":"summary","fromString":"old text","toString":"card 4111"}]}]}}
        """;

    @Test
    void collectsTheIssueTextByPart() {
        Issue issue = new Issue(new JSONObject(ISSUE));

        Map<String, List<String>> strings = issue.getAllStrings(false);
        assertEquals(List.of("card 4111"), strings.get("summary"));
        // The rendered HTML wins over the raw wiki description of the same field.
        assertEquals(List.of("<p>raw <b>wiki</b></p>"), strings.get("description"));
        assertEquals(List.of("secret"), strings.get("customfield_10010"));
        assertFalse(strings.containsKey("customfield_10011"));
        assertFalse(strings.containsKey("environment"));
        assertFalse(strings.containsKey("history"));
        // With true, each history item adds both its old and its new value, old first.
        assertEquals(List.of("old text", "card 4111"), issue.getAllStrings(true).get("history"));
        assertEquals("100", issue.getSecurityLevel().get().getId());
        assertEquals("5", issue.getComments().get(0).getId());
    }

    @Test
    void readsSearchPagesOfBothFlavours() {
        IssueCollection cloud = new IssueCollection(new JSONObject("{\"issues\":[" + ISSUE + "],\"nextPageToken\":\"t2\"}"));
        assertEquals("t2", cloud.getNextPageToken());
        assertEquals("PR-1", cloud.getIssues().get(0).getKey());
        // A page without a token reports an empty string rather than null, which callers can test
        // to stop paging.
        assertEquals("", new IssueCollection(new JSONObject("{\"issues\":[]}")).getNextPageToken());

        IssueCollection onPrem = new IssueCollection(new JSONObject("{\"startAt\":0,\"total\":2,\"issues\":[" + ISSUE + "]}"));
        // startAt 0 plus one issue gives next start 1, below the total of 2, so more remain; a
        // page at startAt 1 with one issue reaches the total.
        assertTrue(onPrem.hasMoreByCount());
        assertEquals(1, onPrem.getNextStart());
        assertFalse(new IssueCollection(new JSONObject("{\"startAt\":1,\"total\":2,\"issues\":[" + ISSUE + "]}")).hasMoreByCount());
    }
}
