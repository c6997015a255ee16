/*
 * Holds built-in sensitivity labels keyed by id string. MIPS_MAP gives the bare label name for
 * each id, while getDefaultLabels builds a list of selectable labels. The list names nest under
 * the map's General, Confidential and Highly Confidential entries, as in "Confidential / All
 * Employees". The list covers only some of the map's ids; the ids named General, Confidential,
 * Highly Confidential, Finance and DKE1 appear only in the map.
 */
package com.zenrelix.ascema.domainmodelpublic.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MIPLabelDefaults {

    /**
     * Map.ofEntries builds an unmodifiable map, so put throws UnsupportedOperationException, and a
     * repeated key would fail class initialisation with IllegalArgumentException. Values may
     * repeat, as "All Employees" does under two ids.
     */
    public static Map<String, String> MIPS_MAP = Map.ofEntries(
            Map.entry("defa4170-0d19-0005-0000-bc88714345d2", "Personal"),
            Map.entry("defa4170-0d19-0005-0001-bc88714345d2", "Public"),
            Map.entry("defa4170-0d19-0005-0002-bc88714345d2", "General"),
            Map.entry("defa4170-0d19-0005-0003-bc88714345d2", "Anyone (unrestricted)"),
            Map.entry("defa4170-0d19-0005-0004-bc88714345d2", "All Employees (unrestricted)"),
            Map.entry("defa4170-0d19-0005-0005-bc88714345d2", "Confidential"),
            Map.entry("defa4170-0d19-0005-0006-bc88714345d2", "Anyone (unrestricted)"),
            Map.entry("defa4170-0d19-0005-0007-bc88714345d2", "All Employees"),
            Map.entry("defa4170-0d19-0005-0008-bc88714345d2", "Trusted People"),
            Map.entry("6a6067cf-b972-45c0-a5ee-1ac16535698b", "Finance"),
            Map.entry("defa4170-0d19-0005-0009-bc88714345d2", "Highly Confidential"),
            Map.entry("defa4170-0d19-0005-000a-bc88714345d2", "All Employees"),
            Map.entry("defa4170-0d19-0005-000b-bc88714345d2", "Specified People"),
            Map.entry("44867fba-10b9-43b0-a00b-2672e310b2e3", "DKE1"));

    /**
     * id is a key of MIPS_MAP, name is the nested display path, and in each default entry tooltip
     * equals the map's value for that id.
     */
    public record DefaultLabel (String id, String name, String tooltip) {
    }


    /**
     * Builds a new ArrayList on each call, so callers may modify it without affecting one another;
     * the order is fixed, by parent label and then audience.
     */
    public static List<DefaultLabel> getDefaultLabels() {
        List<DefaultLabel> ret = new ArrayList<>();

        ret.add(new DefaultLabel("defa4170-0d19-0005-0000-bc88714345d2", "Personal", "Personal"));
        ret.add(new DefaultLabel("defa4170-0d19-0005-0001-bc88714345d2", "Public", "Public"));
        ret.add(new DefaultLabel("defa4170-0d19-0005-0003-bc88714345d2", "General / Anyone (unrestricted)", "Anyone (unrestricted)"));
        ret.add(new DefaultLabel("defa4170-0d19-0005-0004-bc88714345d2", "General / All Employees (unrestricted)", "All Employees (unrestricted)"));

        ret.add(new DefaultLabel("defa4170-0d19-0005-0006-bc88714345d2", "Confidential / Anyone (unrestricted)", "Anyone (unrestricted)"));
        ret.add(new DefaultLabel("defa4170-0d19-0005-0007-bc88714345d2", "Confidential / All Employees", "All Employees"));
        ret.add(new DefaultLabel("defa4170-0d19-0005-0008-bc88714345d2", "Confidential / Trusted People", "Trusted People"));

        ret.add(new DefaultLabel("defa4170-0d19-0005-000a-bc88714345d2", "Highly Confidential  / All Employees", "All Employees"));
        ret.add(new DefaultLabel("defa4170-0d19-0005-000b-bc88714345d2", "Highly Confidential  / Specific People", "Specified People"));
        return ret;
    }





}
