/*
 * Record bundling file path, confirm path, actionable id and named area, which ActionsCommand
 * carries as its paths.
 */
package com.zenrelix.ascema.endpointcommon.domain.actions.command;

import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

import java.io.Serializable;

public record ActionData (String filePath,
                          String confirmPath,
                          String actionableId,
                          NamedArea area) implements Serializable {}
