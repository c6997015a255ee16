package unnamed;

import java.awt.Color;

/**
 * Background and foreground colours of a panel.
 */
public class PanelTheme {

    /**
     * Both colours are fixed once the theme is built; changing either needs a new theme.
     */
    public final Color background;
    public final Color foreground;

    public PanelTheme(Color background, Color foreground) {
        this.background = background;
        this.foreground = foreground;
    }
}
