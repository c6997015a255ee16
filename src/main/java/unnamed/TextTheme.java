package unnamed;

import java.awt.Color;
import java.awt.Font;

/**
 * Font and colour of a panel's text.
 */
public class TextTheme {

    /**
     * Font and colour are fixed once the theme is built; changing either needs a new theme.
     */
    public final Font font;
    public final Color foreground;

    public TextTheme(Font font, Color foreground) {
        this.font = font;
        this.foreground = foreground;
    }
}
