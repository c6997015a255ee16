/*
 * Carries a file's dates together with its last modifier and author.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api;

import com.zenrelix.ascema.endpointcommon.domain.FileDates;

public record FileDateInfo(FileDates dates, String lastModifiedBy, String author) {
    
}
