package ixnotia.sa.dsearch;

import java.util.Vector;

/**
 * What the distributor removes from, or presets in, one category (a [category ID] section of
 * categories/distributor.txt). Category.checkExclude applies it.
 */
public class ExcludeInfo
{
    // URL prefixes of sites to remove (ExcludeURL=)
    Vector siteURLs;
    // source IDs to remove (ExcludeSource=)
    Vector sourceIDs;
    // sources to select by default (DefaultSource=)
    Vector defaultSources;

    public ExcludeInfo(Vector siteURLs, Vector sourceIDs, Vector defaultSources)
    {
	this.siteURLs = siteURLs;
	this.sourceIDs = sourceIDs;
	this.defaultSources = defaultSources;
    }
}
