package ixnotia.sa.parser;

import java.net.URL;

/**
 * Reads an engine's result page line by line and turns it into items.
 * SearchThread loads a parser by class name, so a parser must be public
 * with a public no-argument constructor. It sets the engine id and the
 * URL of the page fetched, then calls parse for each line until
 * endOfParsing is true or the page ends.
 */
public abstract class ResultParser {

    // id of the engine, the source of every item made
    protected String sourceID;
    // URL of the page being parsed, the base of relative links
    protected URL docURL;
    // set when nothing of interest can follow
    protected boolean end;

    public void setSourceID(String sourceID) {
        this.sourceID = sourceID;
    }

    public void setDocURL(URL docURL) {
        this.docURL = docURL;
    }

    /**
     * Parse one line of the page.
     * @return The items completed by this line, or null if none.
     * The line where parsing ends returns an array, empty if need be.
     */
    public abstract Item[] parse(String line);

    public boolean endOfParsing() {
        return end;
    }
}
