/*
 * Gives read access to a search result's event date, file dates, device, path, job, owner, link
 * and user details, with setters only for the quarantine flag and path and for the user name and
 * id.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import java.util.Date;

public interface ISearchResult
{

    Date getEventDate();

    FileDates getFileDates();

    String getLastModifiedBy();

    String getLink();

    String getOwner();

    String getQuarantinePath();

    String getUser();

    String getUserId();

    String getUserOrOtherName();

    boolean isQuarantined();

    void setQuarantinePath(String quarantinePath);

    void setQuarantined(boolean quarantined);

    void setUser(String user);

    void setUserId(String userId);

    String getDeviceId();

    String getDeviceName();

    String getFilePath();

    String getInfo();

    String getJobId();

    String getSubPath();

}
