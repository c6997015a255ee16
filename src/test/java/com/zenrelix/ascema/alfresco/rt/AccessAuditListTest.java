/*
 * Checks that an audit list built from a parsed audit answer counts every entry and tracks the
 * highest entry id, yet keeps only the content change. It also checks that the kept entry's path
 * and object id come out in their short forms.
 */
package com.zenrelix.ascema.alfresco.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParser;
import org.junit.jupiter.api.Test;

class AccessAuditListTest {

    // Two entries of an audit query answer: a content update, and a read, which is left out.
    private static final String AUDIT = """
        {"count":2,"entries":[
         {"id":41,"user":"alice","values":{
           "/alfresco-access/transaction/action":"UPDATE CONTENT",
           "/alfresco-access/transaction/type":"cm:content",
           "/alfresco-access/transaction/path":"/app:company_home/st:sites/cm:hr/cm:documentLibrary/cm:pay.txt",
           "/alfresco-access/transaction/properties/to":"{{http://www.alfresco.org/model/system/1.0}node-uuid=abc-1, {http://www.alfresco.org/model/content/1.0}versionLabel=1.2}"}},
         {"id":42,"user":"bob","values":{"/alfresco-access/transaction/action":"READ","/alfresco-access/transaction/type":"cm:content"}}]}
        """;

    @Test
    void keepsContentChangesAndMovesPastIgnoredEntries() throws Exception {
        // The parser yields nested maps and lists; the unchecked cast gives the map the
        // constructor takes.
        Map<String, Object> map = (Map<String, Object>) new JSONParser().parse(new StringReader(AUDIT));

        AccessAuditList list = new AccessAuditList(map);

        // The count of 2 and the highest id of 42 include the dropped read entry, so a dropped
        // entry still moves the highest id on.
        assertEquals(2, list.getNumberOfEntries());
        assertEquals(42, list.getMaxEventNum());
        assertEquals(1, list.getEntries().size());
        AccessAuditEntry entry = list.getEntries().first();
        assertEquals("alice", entry.getUser());
        assertTrue(entry.isEditFile());
        // The prefixes before each colon are removed and the company home part is cut off, so
        // /app:company_home/st:sites/cm:hr/... becomes /sites/hr/....
        assertEquals("/sites/hr/documentLibrary/pay.txt", entry.getPath());
        // The node uuid abc-1 and the version label 1.2 are taken from the properties value and
        // joined by a semicolon.
        assertEquals("abc-1;1.2", entry.getObjectId());
    }
}
