package ixnotia.sa.parser;

/**
 * The link to an engine's next result page. The value is the absolute URL
 * of that page; for an engine queried with POST it also carries the request
 * body to send.
 */
public class NextPageItem extends GenericItem {

    private String postData;

    /**
     * @param url The absolute URL of the next page
     * @param postData The body to POST for it, or null
     * @param source The id of the engine
     */
    public NextPageItem(String url, String postData, String source) {
        super("Next Page", url, url, source);
        this.postData = postData;
    }

    public String getPostData() {
        return postData;
    }
}
