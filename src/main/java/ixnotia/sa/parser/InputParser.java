package ixnotia.sa.parser;

/**
 * Rewrites the user's request parameter string into the parameters of one
 * engine before they fill the engine's URL template. Loaded by class name,
 * so an implementation must be public with a public no-argument constructor.
 */
public interface InputParser {

    /**
     * @param paramStr The request's parameter string, still URL-escaped
     * @return The parameter string for the engine, or null if the engine
     * cannot handle this query
     */
    public String parse(String paramStr);
}
