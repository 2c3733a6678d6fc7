/*
 * Serves the paged list of hit titles for a search query in one category. It makes sure the
 * category is loaded, normalizes the query and options, then streams an HTML page built from
 * templates and the shared search result. service stores the request, response, user state and
 * category in instance fields, and every helper reads those fields, so service must run before any
 * of them. sendResultPage drives the page: it fetches the search result and picks the window of
 * hits. It then writes the header through sendHead and lists hits through sendResultList, which
 * may block waiting for engines. Last come status messages, the form, the save-search script and
 * the ads, and it records how far the user has viewed.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.DSProfile;
import ixnotia.sa.dsearch.EngineStatus;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * All per-request state sits in instance fields that service overwrites at its start, so an
 * instance must finish one request before it starts the next.
 */
public class TitlesHandler
    implements RequestHandler, WebConstants
{

    /**
     * Picks the response by category state. A missing or removed category gets cat_notexist.htm,
     * one still updating gets cat_notready.htm, and any other unloaded state gets cat_err.htm.
     * Only a loaded category reaches the result page.
     */
    public void service(HTTPRequest httprequest, HTTPResponse httpresponse)
        throws IOException
    {
        req = httprequest;
        res = httpresponse;
        userStatus = httprequest.getUserStatus();
        user_profile = userStatus.getUserProfile();
        profile = (DSProfile)userStatus.getProfile(httprequest);
        catid = httprequest.getCategoryID();
        cat = Category.getCat(catid, true);
        // Asks the category to load from its creator only when it is not loaded yet.
        if(cat != null && !cat.isLoaded())
            cat.updateFromCreator(true, 30000L);
        // Looks the category up again after the load attempt, so the checks below see the entry as
        // it is now, not the object fetched before loading.
        cat = Category.getCat(catid, true);
        if(cat != null && cat.isLoaded())
        {
            ps = httpresponse.getPrintStream();
            start_time = System.currentTimeMillis();
            query_string = httprequest.getParameter("qt");
            String param = httprequest.getUnEscapedParameter("opt");
            // The opt value is stored in the profile, and mode_AND is then read back from the
            // profile. An option chosen on an earlier request therefore still applies when opt is
            // absent.
            if(param != null)
                profile.setOption(param);
            mode_AND = profile.getOption().equals("AND");
            param = httprequest.getUnEscapedParameter("within");
            boolean within = param != null && param.equals("1");
            // For a search within results, the old and new queries are joined with an escaped
            // comma and space, and the browser is redirected. For example, oq=cats and qt=dogs
            // give /Titles?qt=cats%2C+dogs. Without oq the redirect carries qt alone, and since it
            // drops within, the next request takes the normal path.
            if(within)
            {
                String oldQuery = httprequest.getParameter("oq");
                query_string = oldQuery == null ? query_string : new StringBuffer(String.valueOf(oldQuery)).append("%2C+").append(query_string).toString();
                httpresponse.sendRedirect(new StringBuffer("/Titles?qt=").append(query_string).toString());
                return;
            }
            // A missing or empty query has nothing to list, so the user goes back to the search
            // page.
            if(query_string == null || query_string.length() == 0)
            {
                httpresponse.sendRedirect("/SearchPage");
                return;
            }
            // query_string stays URL-escaped for building links, while the unescaped copy is used
            // for display text.
            unescaped_query_str = WebUtil.unEscape(query_string);
            // A clone is taken so that stripping keys does not change the request's own table.
            // reqParams feeds the $EXP_PARAM links and the save-search URL.
            reqParams = (Hashtable)httprequest.getParameters().clone();
            removeExpressParameters(reqParams);
            httpresponse.setExpires(ALWAYS_EXPIRE);
            sendResultPage();
        } else
        if(cat == null)
            httpresponse.sendResponseFromTemplate("cat_notexist.htm", null, null, user_profile);
        else
        if(cat.isUpdating())
            httpresponse.sendResponseFromTemplate("cat_notready.htm", null, null, user_profile);
        else
        if(cat.getStatus() == Category.STATUS_UPDATE_REMOVED)
            httpresponse.sendResponseFromTemplate("cat_notexist.htm", null, null, user_profile);
        else
            httpresponse.sendResponseFromTemplate("cat_err.htm", null, null, user_profile);
    }

    /**
     * Wraps a status message in a small-font span preceded by two non-breaking spaces.
     */
    private String formatMessage(String s)
    {
        return new StringBuffer("<font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">&nbsp;&nbsp;").append(s).append("</font>").toString();
    }

    void sendSpacerRow()
    {
        ps.println("<table bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=0 border=0 width=100%>");
        ps.println("<tr><td height=5><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>");
        ps.println("</tr></table>");
    }

    /**
     * Removes a fixed set of control keys from the given table in place, and keys that are absent
     * are simply skipped. Because cat is among them, links built from the remaining parameters
     * must append their own cat, as sendHead does for related categories.
     */
    public static void removeExpressParameters(Hashtable params)
    {
        params.remove("recent");
        params.remove("x");
        params.remove("y");
        params.remove("sel");
        params.remove("smode");
        params.remove("sn");
        params.remove("cat");
        params.remove("save");
        params.remove("setsrc");
        params.remove("hidenav");
    }

    void sendResultPage()
        throws HTTPException
    {
        userStatus.setLastViewPage(catid, "");
        // startIndex is the zero-based position of the first hit to show.
        startIndex = req.getStartNo();
        timeout = user_profile.getTimeout();
        String smode = req.getParameter("smode");
        // An smode of 1 selects speed mode, any other value selects relevance, and an absent smode
        // leaves the mode unchanged. This and checkSources run before getSearchResult, so that
        // call sees the new mode and source selection.
        if(smode != null)
            if(smode.equals("1"))
                user_profile.setMode(UserProfile.MODE_SPEED);
            else
                user_profile.setMode(UserProfile.MODE_RELEVANCE);
        checkSources();
        showSummary = req.showSummary();
        sr = userStatus.getSearchResult(req, true);
        int totalHits = sr.getTotalHitNo();
        // A start past the end redirects to the last position. For example, with 37 hits and st=50
        // the browser goes to st=37, and on that request 37 is not greater than 37, so the
        // redirect does not repeat.
        if(startIndex > totalHits)
        {
            res.sendRedirect(new StringBuffer("/Titles?qt=").append(query_string).append("&").append("st").append("=").append(totalHits).append("&cat=").append(cat.getID()).toString());
            return;
        }
        String sort = req.getParameter("sort");
        // Switching to relevance order resets the viewed count to zero before resorting. The sort
        // link in sendControlsLine also sends st=0.
        if(sort != null && sort.equals("rel") && !sr.getRelevance())
        {
            sr.setHitsViewed(0);
            sr.resort();
        }
        nh = user_profile.getNoHitsToShow(req);
        results = sr.getHitResults(startIndex, nh);
        int viewed = sr.getHitsViewed();
        // For each hit already viewed, clears status bit 1 when bit 2 is set.
        for(int idx = 0; idx < viewed; idx++)
        {
            Item item = (Item)results.elementAt(idx);
            if(item.getStatus(2L))
                item.clearStatus(1L);
        }

        // The ads vector is read without a null check, and the loop near the end of this method
        // relies on it.
        ads = (Vector)sr.getResults().get("ad");
        // On the first speed-mode page the end is start plus nh, and it is clipped to the total
        // only once every engine is done; sendResultList then waits for missing hits. Otherwise
        // the end is capped by the hits already viewed. For example, start 10, nh 10 and 15 viewed
        // give an end of 15.
        if(sr.isSpeedModeFirstPage())
        {
            endIndex = startIndex + nh;
            if(sr.isAllDone())
                endIndex = Math.min(endIndex, sr.getTotalHitNo());
        } else
        {
            endIndex = Math.min(sr.getHitsViewed(), startIndex + nh);
        }
        // Built once here because sendControlsLine prints the same cell in both the top and the
        // bottom control lines.
        previousPageCell = previousPage();
        sendHead();
        // Stops writing when the output stream has reported an error.
        if(ps.checkError())
            return;
        if(endIndex > startIndex)
            ps.println("<table cellspacing=0 cellpadding=3 border=0 bgcolor=\"#cccccc\" width=\"100%\"><td align=left width=2><spacer type=block width=2 height=1></td><td align=left width=\"100%\"><font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >Select pages to view, then click </font><font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" color=\"#0033CC\" >&quot;<b>View selected results</b>.&quot;</font></td></tr></table>");
        // sendResultList may lower endIndex to the hits it actually printed and returns that
        // count.
        int listed = sendResultList();
        if(ps.checkError())
            return;
        // A short page leads to one of several messages. While engines are still running it shows
        // a timeout notice listing done and pending engines. When all are done and none are left,
        // a zero end sends no_result.htm, and otherwise it shows an end-of-results note. When all
        // are done but hits remain, it shows a More results link.
        if(listed < nh)
            if(!sr.isAllDone())
            {
                // Gives each wait-longer link a varying rand value, so the URL differs from the
                // previous one.
                int rand = Math.abs(WebContext.randomGenerator.nextInt());
                Vector engines = sr.getStartedEngines();
                String doneEngines = "&nbsp;<br>";
                String pendingEngines = "&nbsp;<br>";
                for(int e = 0; e < engines.size(); e++)
                {
                    SearchEngine engine = (SearchEngine)engines.elementAt(e);
                    if(sr.getEngineStatus(engine.getID()).getStatus() == EngineStatus.DONE)
                        doneEngines = new StringBuffer(String.valueOf(doneEngines)).append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(engine.getName()).append("<br>").toString();
                    else
                        pendingEngines = new StringBuffer(String.valueOf(pendingEngines)).append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(engine.getName()).append("<br>").toString();
                }

                // The two messages are identical except that only the second adds the link to the
                // preferences dialog for increasing the wait.
                if(WebContext.getLockDown() && !user_profile.isAdmin())
                    ps.println(new StringBuffer(String.valueOf(formatMessage(new StringBuffer("Express has waited for ").append(timeout / 1000L).append(" seconds for search engines to respond.<p>").append("<table width=515 bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=5 border=0>").append("<tr><td width=268 bgcolor=\"#ffffcc\"><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">These search engines responded, but found few (if&nbsp;any) results for your query:</font></td>").append("<td width=267 bgcolor=\"#ffffcc\"><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">These search engines have not fully responded within the ").append(timeout / 1000L).append(" second time period:</font></td></tr>").append("<tr><td width=268 bgcolor=\"#ffffcc\" valign=top><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">").append(doneEngines).append("</font></td>").append("<td width=267 bgcolor=\"#ffffcc\" valign=top><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">").append(pendingEngines).append("</font></td></tr></table><br>").append("You can:<br><li><a href=\"/Titles?rand=").append(rand).append("&").append(getDocParam(startIndex)).append("\">Wait longer</a> for results from the search engines that did not respond.<br>").append("<li>Refine your search on the <a href=\"/SearchPage\">Search Page</a>.  You may need to add commas between words and phrases.<br>").toString()))).append("<br><br>").toString());
                else
                    ps.println(new StringBuffer(String.valueOf(formatMessage(new StringBuffer("Express has waited for ").append(timeout / 1000L).append(" seconds for search engines to respond.<p>").append("<table width=515 bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=5 border=0>").append("<tr><td width=268 bgcolor=\"#ffffcc\"><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">These search engines responded, but found few (if&nbsp;any) results for your query:</font></td>").append("<td width=267 bgcolor=\"#ffffcc\"><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">These search engines have not fully responded within the ").append(timeout / 1000L).append(" second time period:</font></td></tr>").append("<tr><td width=268 bgcolor=\"#ffffcc\" valign=top><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">").append(doneEngines).append("</font></td>").append("<td width=267 bgcolor=\"#ffffcc\" valign=top><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">").append(pendingEngines).append("</font></td></tr></table><br>").append("You can:<br><li><a href=\"/Titles?rand=").append(rand).append("&").append(getDocParam(startIndex)).append("\">Wait longer</a> for results from the search engines that did not respond.<br>").append("<li>Refine your search on the <a href=\"/SearchPage\">Search Page</a>.  You may need to add commas between words and phrases.<br>").append("<li><a href=\"javascript:displayDoc('Preference', '/SearchOptions', 570, 425);\"> Increase the time period</a> that Express waits for search results<br>").toString()))).append("<br><br>").toString());
            } else
            if(endIndex == sr.getTotalHitNo())
                if(endIndex == 0)
                {
                    res.sendFile(new StringBuffer(String.valueOf(WebContext.ROOT)).append(File.separator).append("no_result.htm").toString());
                } else
                {
                    // Goes back one page, floored at zero. For example, endIndex 37 and nh 10 give
                    // 27. If the current start is already 27, only the view-documents link is
                    // shown.
                    int prevStart = Math.max(0, endIndex - nh);
                    ps.println(formatMessage(new StringBuffer("No more results from selected sources.  ").append(prevStart != startIndex ? new StringBuffer("You can go back to previous <a href=\"/Titles?").append(getDocParam(prevStart)).append("\">result list</a> or <a href=\"/View?qt=").append(WebUtil.htmlEscape(query_string)).append("\">view documents</a>.").toString() : new StringBuffer("<a href=\"/View?qt=").append(WebUtil.htmlEscape(query_string)).append("\">View documents</a>.").toString()).toString()));
                }
            else
                ps.println(formatMessage(new StringBuffer("<a href=\"/Titles?").append(getDocParam(endIndex)).append("\">More results...</a>").toString()));
        // Values are matched to labels by position.
        String labels[] = {
            "$EXP_QUERY_STRING", "$EXP_PROMO", "$EXP_OPT"
        };
        String values[] = new String[labels.length];
        values[0] = WebUtil.htmlEscape(unescaped_query_str);
        values[1] = WebContext.promo;
        values[2] = profile.getOption();
        // mode_AND picks the search-within template instead of the new-search one.
        if(mode_AND)
            res.sendResponseFromTemplate("search_within_tmpl.htm", labels, values, user_profile);
        else
            res.sendResponseFromTemplate("new_search_tmpl.htm", labels, values, user_profile);
        // The saved URL is the category plus an escaped /Titles link rebuilt from the filtered
        // parameters. It is exposed to page script as saveURL before savesearch.js is sent.
        String saveUrl = new StringBuffer("/AddSaveSearch?cat=").append(WebUtil.htmlEscape(catid)).append("&pg=").append(WebUtil.escape(new StringBuffer("/Titles?").append(WebUtil.toQueryParamString(reqParams)).toString())).toString();
        ps.println(new StringBuffer("<SCRIPT LANGUAGE=\"JavaScript\"><!--  \n var saveURL = \"").append(WebUtil.javascriptEscape(saveUrl)).append("\"; \n //--></SCRIPT>").toString());
        ps.println("</form>");
        res.sendResponseFromTemplate("savesearch.js", null, null, null);
        ps.println("<center><table cellspacing=5 cellpadding=0 border=0>");
        // Skips ads from the source with the fixed name tested here, as well as ads whose HTML is
        // empty. SearchEngine.getSource is assumed to return non-null.
        for(int a = 0; a < ads.size(); a++)
        {
            Item ad = (Item)ads.elementAt(a);
            SearchEngine adSource = SearchEngine.getSource(ad.getMajorSource());
            if(!adSource.getName().equals("Ixnotia"))
            {
                String adHtml = ad.toHTML(req);
                if(adHtml.length() > 0)
                    ps.println(new StringBuffer("<tr><td align=right><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">Ad from ").append(adSource.getName()).append("&nbsp;&nbsp;&nbsp;&nbsp; </font></td><td>").append(adHtml).append("</td></tr>").toString());
            }
        }

        ps.println("</table></center>");
        // Records endIndex as the viewed count, which the non-speed branch above uses to bound the
        // next page. lastStartNo changes only when hits were listed.
        sr.setHitsViewed(endIndex);
        if(listed > 0)
            sr.setLastStartNo(startIndex);
        sr.checkup(endIndex, nh);
        // Logs one event line holding user id, FINDER, category id, category name and ListPage,
        // separated by commas.
        Log.event_log.println(new StringBuffer(String.valueOf(user_profile.getUserId())).append(", ").append("FINDER").append(", ").append(cat.getID()).append(", ").append(cat.getName()).append(", ").append("ListPage").toString());
    }

    /**
     * For example, query a%2C+b, start 20 and category 7 give qt=a%2C+b&st=20&cat=7, with the
     * query HTML-escaped.
     */
    private String getDocParam(int start)
    {
        return new StringBuffer("qt=").append(WebUtil.htmlEscape(query_string)).append("&").append("st").append("=").append(start).append("&cat=").append(cat.getID()).toString();
    }

    /**
     * Same as the one-argument form plus an hs flag, 1 when hideSummaries is true and 0 otherwise.
     */
    private String getDocParam(int start, boolean hideSummaries)
    {
        return new StringBuffer("qt=").append(WebUtil.htmlEscape(query_string)).append("&").append("st").append("=").append(start).append("&cat=").append(cat.getID()).append("&").append("hs").append("=").append(hideSummaries ? "1" : "0").toString();
    }

    /**
     * Inserts thousands separators into a digit string, working from the right. For "1234567", len
     * 7 gives groups 2. The loop prepends "567" and then "234", each with a comma, leaving end 1,
     * and the prefix "1" yields "1,234,567". Strings under four characters are returned unchanged.
     */
    private String commaNumber(String s)
    {
        int len = s.length();
        if(len < 4)
            return s;
        int groups = (len - 1) / 3;
        StringBuffer sb = new StringBuffer();
        int end = len;
        for(int g = 0; g < groups; g++)
        {
            sb.insert(0, s.substring(end - 3, end));
            sb.insert(0, ",");
            end -= 3;
        }

        sb.insert(0, s.substring(0, end));
        return sb.toString();
    }

    /**
     * Fills the head template. Indexes into labels come from the LABEL_ constants, so those
     * constants must match the order of the array.
     */
    private void sendHead()
        throws HTTPException
    {
        String labels[] = {
            "$EXP_QUERY_STRING", "$EXP_PREVIEW", "$EXP_ESCAPED_QUERY", "$EXP_PARAM", "$EXP_RELATED_CATEGORY", "$EXP_AD", "$EXP_FORM_ESCAPED_QUERY", "$EXP_SAVE_URL"
        };
        String values[] = new String[labels.length];
        // The parameters lack cat, so each related link appends its own category id.
        String params = WebUtil.toQueryParamString(reqParams);
        values[LABEL_PARAM] = params;
        Vector relatedIds = cat.getRelatedCatIDs();
        StringBuffer related = new StringBuffer();
        for(int i = 0; i < relatedIds.size(); i++)
        {
            String relId = (String)relatedIds.elementAt(i);
            Category category = Category.getCat(relId, false);
            if(category == null)
                continue;
            related.append("<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"> &nbsp;&nbsp; </font>");
            // Related search categories rerun the same query through /Titles, search-link
            // categories go through /SearchLink, and any other type links to the plain category
            // page without the query.
            if(category.getType() == Category.TYPE_DS)
                related.append(new StringBuffer("<a href=\"/Titles?").append(params).append("&cat=").append(relId).append("\">").toString());
            else
            if(category.getType() == Category.TYPE_SEARCH_LINK)
                related.append(new StringBuffer("<a href=\"/SearchLink?").append(params).append("&cat=").append(relId).append("\">").toString());
            else
                related.append(new StringBuffer("<a href=\"/Category?cat=").append(relId).append("\">").toString());
            related.append(new StringBuffer("<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">").append(WebUtil.htmlEscape(category.getName())).append("</font></a>").toString());
        }

        // Queries over 80 characters are cut to their first 80, followed by an ellipsis and a line
        // break.
        if(unescaped_query_str.length() > 80)
            values[LABEL_RELATED_CATEGORY] = new StringBuffer("<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >&nbsp;&nbsp;You searched for &nbsp;<b><font size=2>").append(WebUtil.htmlEscape(unescaped_query_str.substring(0, 80))).append("... </font></b>.</font><br>").toString();
        else
            values[LABEL_RELATED_CATEGORY] = new StringBuffer("<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >&nbsp;&nbsp;You searched for &nbsp;<b><font size=2>").append(WebUtil.htmlEscape(unescaped_query_str)).append("</font></b>.</font>").toString();
        if(related.length() > 0)
            values[LABEL_RELATED_CATEGORY] = new StringBuffer(String.valueOf(values[LABEL_RELATED_CATEGORY])).append("<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >&nbsp;&nbsp;Repeat search with categories: </font>").append(related.toString()).toString();
        values[LABEL_QUERY_STRING] = WebUtil.htmlEscape(unescaped_query_str);
        values[LABEL_PREVIEW] = user_profile.getPrefetchGraphics() ? "1" : "0";
        values[LABEL_ESCAPED_QUERY] = WebUtil.javascriptEscape(query_string);
        // The form copy of the query carries a varying rand value.
        values[LABEL_FORM_ESCAPED_QUERY] = new StringBuffer(String.valueOf(WebUtil.htmlEscape(query_string))).append("&rand=").append(Math.abs(WebContext.randomGenerator.nextInt())).toString();
        values[LABEL_FIRST_AD] = HTTPResponse.getAdStr();
        res.sendResponseFromTemplate("res_ds_head.htm", labels, values, req.getUserStatus().getUserProfile());
    }

    /**
     * Prints hits from startIndex up to endIndex and returns how many it printed. An
     * ArrayIndexOutOfBoundsException from elementAt means a hit has not arrived yet. While engines
     * are still running and time remains, it waits on the result and retries the same index.
     * Otherwise it stops early and shrinks endIndex.
     */
    private int sendResultList()
        throws HTTPException
    {
        int index;
        for(index = startIndex; index < endIndex;)
            try
            {
                Item item = (Item)results.elementAt(index);
                if(index == startIndex)
                {
                    // The hit-count text is fetched once, when the first hit is printed, and
                    // cached in bigNum for both control lines.
                    bigNum = getMaxTotalHitsNo();
                    // The top control line is drawn with the planned endIndex. The bottom line,
                    // drawn after the loop, uses the end actually reached.
                    sendControlsLine(true);
                }
                // Each item is rendered with __doc_id__ set to check plus its absolute index, for
                // example check12 for index 12.
                req.setParameter("__doc_id__", new StringBuffer("check").append(index).toString());
                ps.println(item.toHTML(req));
                index++;
            }
            catch(ArrayIndexOutOfBoundsException e)
            {
                // hit not there yet: wait for the engines while the timeout allows
                if(!sr.isAllDone())
                {
                    // The timeout counts from start_time, which service sets before handling. For
                    // example, timeout 20000 with 15000 ms already elapsed allows a 5000 ms wait.
                    long remaining = timeout - (System.currentTimeMillis() - start_time);
                    if(remaining > 0L)
                    {
                        sr.waitForNotify(remaining);
                        continue;
                    }
                }
                break;
            }

        endIndex = index;
        if(endIndex > startIndex)
            sendControlsLine(false);
        return endIndex - startIndex;
    }

    /**
     * Builds the left half of the control line: the view-selected link, then a previous link or a
     * blank image of the same size that keeps the layout. It ends with an open cell holding the
     * 1-based first position, which nextPage completes. For example, start 20 and nh 10 link back
     * to st=10 and show 21.
     */
    private String previousPage()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<table cellspacing=0 cellpadding=0 border=0><tr>");
        sb.append(new StringBuffer("<td align=left><td><img src=\"/images/dot_clear.gif\" width=10 height=1><a href=\"/View?qt=").append(WebUtil.htmlEscape(query_string)).append("&rand=").append(Math.abs(WebContext.randomGenerator.nextInt())).append("\"><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\"><b>View selected results</b></font></a></td>").toString());
        sb.append("<td width=20><spacer type=block width=20 height=1></td>");
        sb.append("<td align=right  nowrap>");
        if(startIndex > 0)
        {
            int prevStart = Math.max(startIndex - nh, 0);
            sb.append(new StringBuffer("<a href=\"/Titles?").append(getDocParam(prevStart)).append("\">").toString());
            sb.append("<img src=\"/images/prev.gif\" border=0  width=43 height=15 alt=\"previous\"></a>");
        } else
        {
            sb.append("<img src=\"/images/dot_clear.gif\" border=0  width=43 height=15>");
        }
        sb.append("</td>\r\n");
        sb.append(new StringBuffer("<td nowrap>&nbsp;").append(startIndex + 1).toString());
        return sb.toString();
    }

    /**
     * Closes the range cell as " - end of about N" and adds a next link unless every engine is
     * done and end has reached the total. bigNum is cleared when end reaches it or when it does
     * not parse, as with the empty string. The clearing persists, so later control lines drop the
     * total too.
     */
    private String nextPage(int end)
    {
        StringBuffer sb = new StringBuffer();
        try
        {
            if(end >= Integer.parseInt(bigNum))
                bigNum = "";
        }
        catch(Exception exception)
        {
            bigNum = "";
        }
        sb.append(new StringBuffer(" - ").append(String.valueOf(end)).append(bigNum.length() <= 0 || bigNum.equals("0") ? "" : new StringBuffer(" of about ").append(commaNumber(bigNum)).toString()).append("&nbsp;</td>\r\n").append("<td align=left valign=center  nowrap>").toString());
        if(sr.isAllDone() && end >= sr.getTotalHitNo())
            sb.append("&nbsp;");
        else
            sb.append(new StringBuffer("<a href=\"/Titles?").append(getDocParam(end)).append("\">").append("<img src=\"/images/next.gif\" border=0  width=43 height=15 alt=\"next\"></a>").toString());
        sb.append("</tr></table>\r\n");
        return sb.toString();
    }

    /**
     * Returns the first nonzero digit string found among the total-hit items, scanned in order, or
     * the empty string when there is none. The vector is read without a null check.
     */
    private String getMaxTotalHitsNo()
    {
        Vector totals = (Vector)sr.getResults().get("total number of hits");
        for(int i = 0; i < totals.size(); i++)
        {
            String hits = parseComma(((Item)totals.elementAt(i)).toHTML(req));
            if(hits.length() > 0 && !hits.equals("0"))
                return hits;
        }

        return "";
    }

    /**
     * Keeps only the ASCII digits, so "about 1,234" becomes "1234".
     */
    private String parseComma(String s)
    {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i++)
            if(s.charAt(i) >= '0' && s.charAt(i) <= '9')
                sb.append(s.charAt(i));

        return sb.toString();
    }

    /**
     * Writes nothing when the range is empty. The summary link's label follows the profile
     * setting, while its hs value comes from showSummary read from the request.
     */
    private void sendControlsLine(boolean top)
    {
        if(endIndex > startIndex)
        {
            sendSpacerRow();
            ps.println("<table bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=0 border=0 width=\"100%\"><tr>");
            ps.println("<td align=left valign=center>");
            ps.println(previousPageCell);
            ps.println(nextPage(endIndex));
            ps.println("</td><td align=right nowrap>");
            String searchName = req.getUnEscapedParameter("sname");
            if(searchName == null)
                searchName = unescaped_query_str;
            // The relevance sort link appears only while the result is not already in relevance
            // order.
            if(!sr.getRelevance())
            {
                ps.println("<font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">");
                ps.println(new StringBuffer("<a href=\"/Titles?qt=").append(WebUtil.htmlEscape(query_string)).append("&st=0&sort=rel\">Sort by relevance</a>&nbsp;&nbsp;").toString());
            }
            ps.println("<font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">");
            String saveLink = new StringBuffer("javascript:saveSearch('").append(WebUtil.javascriptEscape(searchName)).append("');").toString();
            ps.println(new StringBuffer("<a href=\"").append(saveLink).append("\" >").append("Save this search</a>&nbsp;&nbsp;").toString());
            if(user_profile.getShowSummary())
                ps.println(new StringBuffer("<a href=\"/Titles?").append(getDocParam(startIndex, showSummary)).append("\">Hide Summaries</a>").toString());
            else
                ps.println(new StringBuffer("<a href=\"/Titles?").append(getDocParam(startIndex, showSummary)).append("\">Show Summaries</a>").toString());
            ps.println("</font></td></tr></table>");
            sendSpacerRow();
        }
    }

    /**
     * Applies source selection only when setsrc is present and not 0. Each of the category's
     * sources is selected if it appears in sel and deselected otherwise, so a missing sel
     * deselects all of them. Sources outside the category are left as they are.
     */
    private void checkSources()
    {
        String setsrc = req.getParameter("setsrc");
        if(setsrc == null || setsrc.equals("0"))
            return;
        String sources[] = cat.getEngineAndCollections();
        Vector selected = req.getParameterVector("sel");
        if(selected == null)
            selected = new Vector();
        for(int i = 0; i < sources.length; i++)
        {
            String source = sources[i];
            if(selected.contains(source))
                profile.selectSource(source);
            else
                profile.deSelectSource(source);
        }

    }

    /**
     * In milliseconds, as measured against System.currentTimeMillis in sendResultList, and shown
     * divided by 1000 as seconds in the timeout message.
     */
    private long timeout;
    private long start_time;
    private HTTPRequest req;
    private HTTPResponse res;
    private UserStatus userStatus;
    private UserProfile user_profile;
    private DSProfile profile;
    private PrintStream ps;
    private Category cat;
    private String catid;
    private String query_string;
    private String unescaped_query_str;
    private Hashtable reqParams;
    /**
     * Number of hits per page, taken from the user profile for this request.
     */
    private int nh;
    private SearchResult sr;
    private Vector results;
    private int startIndex;
    /**
     * Exclusive end of the hit window. It is planned in sendResultPage and lowered by
     * sendResultList to the hits actually printed.
     */
    private int endIndex;
    private Vector ads;
    private boolean showSummary;
    private String previousPageCell;
    /**
     * Digit-only total shown as "of about". It is empty when unknown and cleared by nextPage once
     * the shown end reaches it.
     */
    private String bigNum = "";
    /**
     * True when the profile option is AND, which selects the search-within form template.
     */
    boolean mode_AND = false;
    /**
     * Positions in sendHead's labels array, and they must follow that array's order.
     */
    private static final int LABEL_QUERY_STRING = 0;
    private static final int LABEL_PREVIEW = 1;
    private static final int LABEL_ESCAPED_QUERY = 2;
    private static final int LABEL_PARAM = 3;
    private static final int LABEL_RELATED_CATEGORY = 4;
    private static final int LABEL_FIRST_AD = 5;
    private static final int LABEL_FORM_ESCAPED_QUERY = 6;
    private static final int LABEL_SAVE_URL = 7;
}
