package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import org.json.JSONObject;

/**
 * A callback for creating a page wrapper.
 *
 */
@FunctionalInterface
public interface IPageWrapperCreator {
  /**
   * Builds a page wrapper from a JSON object.
   */
  PageWrapper create(JSONObject json);
}
