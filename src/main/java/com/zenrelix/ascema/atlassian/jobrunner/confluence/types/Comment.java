/*
 * Content subtype that reads its own container field without the global-type filter that
 * BaseContent applies.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.util.Optional;

import org.json.JSONObject;

public class Comment extends BaseContent {
    private static final long serialVersionUID = 42L;
    private BaseContent container = null;
    
    public Comment(JSONObject obj) {
        super(obj);
        // Any container object is parsed here, even one of type global, and getContainer returns
        // this field instead of the one BaseContent set.
        JSONObject containerObj = obj.optJSONObject("container");
        if (containerObj != null) {
            this.container = new BaseContent(containerObj);
        }
    }

    @Override
    public Optional<BaseContent> getContainer() {
        if (this.container == null) {
            return Optional.empty();
        }
        return Optional.of(this.container);
    }
    
}
