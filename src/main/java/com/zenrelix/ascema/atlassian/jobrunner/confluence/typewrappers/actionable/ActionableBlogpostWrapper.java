/*
 * Treats a blog post as a page but reports BLOG as its type and renders its contents as the title,
 * a newline, then the body text.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.BaseWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ContentType;

import java.util.Optional;

public class ActionableBlogpostWrapper extends ActionablePageWrapper {
    /**
     * Own reference to the content, because the parent keeps its field private.
     */
    private final BaseContent content;

    public ActionableBlogpostWrapper(Space space, BaseContent content, ConfluenceConfirmInfo idAndVersion) {
        super(space, content, idAndVersion);
        this.content = content ;
    }

    public ContentType getContentType() {
        return ContentType.BLOG ;
    }

    /**
     * Unlike the page form, which joins title and body with a space and still emits the title when
     * the body is missing, this returns an empty array when no body text was loaded; e.g. title
     * "Q3" and body "done" give the bytes of "Q3\ndone".
     */
    public byte[] getContents(ConfluenceRestBase rest) {
        Optional<String> str = content.getBodyText() ;
        if (str.isPresent()) {
            String withTitle = getTitle() + "\n" + str.get() ;
            return BaseWrapper.getContents(Optional.of(withTitle)) ;
        }
        return new byte[] {} ;

    }
}
