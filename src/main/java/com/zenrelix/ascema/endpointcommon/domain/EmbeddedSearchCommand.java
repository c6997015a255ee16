/*
 * A KnowledgeBaseSearchCommand subtype that adds no state of its own.
 */
package com.zenrelix.ascema.endpointcommon.domain;

public class EmbeddedSearchCommand extends KnowledgeBaseSearchCommand
{

    private static final long serialVersionUID = 1L;

    public EmbeddedSearchCommand()
    {
        super();
    }

}
