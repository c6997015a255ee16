/*
 * Answers every password request from Tika's parsers with the same fixed string, ignoring the
 * document's metadata.
 */
package com.zenrelix.ascema.parsers.recursive;

import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.PasswordProvider;

public class AscemaPasswordProvider implements PasswordProvider
{
    private static final Logger LOG = Logger.getLogger
            (AscemaPasswordProvider.class.getName());
    private static final String DEFAULT_PASSWORD = "VelvetSweatshop";

    /**
     * The metadata argument is not read, and the result is never null.
     */
    @Override
    public String getPassword(Metadata metadata)
    {
        return DEFAULT_PASSWORD;
    }
}
