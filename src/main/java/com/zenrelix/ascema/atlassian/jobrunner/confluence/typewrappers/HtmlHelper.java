package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Text extraction from the storage-format HTML of Confluence content.
 */
public class HtmlHelper {

    private HtmlHelper() {
    }

    /**
     * The text of the document, with a line break after each block element so that words of
     * adjacent paragraphs, cells and list items are not run together.
     */
    public static String texts(Document doc) {
        StringBuilder sb = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            @Override
            public void head(Node node, int depth) {
                if (node instanceof TextNode text) {
                    sb.append(text.text());
                } else if (node instanceof Element el && el.normalName().equals("br")) {
                    sb.append('\n');
                }
            }

            @Override
            public void tail(Node node, int depth) {
                // Added on leaving a block, so the break follows its text; the last-character
                // check stops nested blocks stacking blank lines and adds none at the start.
                if (node instanceof Element el && el.isBlock() && sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                    sb.append('\n');
                }
            }
        }, doc);
        // Trim drops the break after the last block.
        return sb.toString().trim();
    }
}
