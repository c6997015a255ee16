/*
 * Holds one recipient's email address together with the link, title, body text and area for an
 * alert. The stored link always has the recipient's address appended as a form-encoded sentto
 * parameter. Equality and hashing use only email, link and body text, so title and area do not
 * affect membership in a set.
 */
package com.zenrelix.ascema.endpointcommon.emailalerts;

import com.google.common.net.UrlEscapers;

import java.util.Objects;

public class EmailToSend {
    private final String email;
    private final String link;
    private final String bodytext;
    private final String title;
    private final String area;

    public EmailToSend(String email, String link, String title, String bodytext, String area) {
        this.email = email;
        // The parameter is added with "&", so the given link is expected to already carry a query
        // string; the form escaper turns a space in the address into "+" and a plus sign into
        // "%2B".
        this.link = link + "&sentto=" + UrlEscapers.urlFormParameterEscaper().escape(email);
        this.bodytext = bodytext;
        this.title = title;
        this.area = area;
    }

    public String getEmail() {
        return email;
    }

    public String getLink() {
        return link;
    }

    public String getBodytext() {
        return bodytext;
    }

    public String getTitle() {
        return title;
    }

    public String getArea() {
        return area;
    }

    /**
     * Uses the same three fields as equals, which keeps hashCode consistent with it.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.email);
        hash = 97 * hash + Objects.hashCode(this.link);
        hash = 97 * hash + Objects.hashCode(this.bodytext);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final EmailToSend other = (EmailToSend) obj;
        if (!Objects.equals(this.email, other.email)) {
            return false;
        }
        if (!Objects.equals(this.link, other.link)) {
            return false;
        }
        if (!Objects.equals(this.bodytext, other.bodytext)) {
            return false;
        }
        return true;
    }

}
