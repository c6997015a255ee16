package com.zenrelix.ascema.endpointcommon.domain;

/**
 * A search whose runner sends the text of each file part (embeddings) instead of pattern matches.
 */
public class KnowledgeBaseSearchCommand extends SearchCommand {

    private static final long serialVersionUID = 1L;

    public KnowledgeBaseSearchCommand() {
        // Passes its own type, so getCommandType tells it apart from a plain search.
        super(CommandType.KNOWLEDGEBASE_SEARCH);
    }
}
