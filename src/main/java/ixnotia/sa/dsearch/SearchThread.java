/*
 * Fetches one results page from one engine on its own thread and feeds parsed items into both that
 * engine's EngineStatus and the shared SearchResult. The constructor takes the status and profiles
 * from the SearchResult, so the status must exist before the thread is built. run opens the URL,
 * sends post data for POST engines and passes each line to the engine's result parser until the
 * stream ends or the parser signals it is done. The finally block always reports to
 * notifyThreadFinish, which decides whether another page is fetched.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.parser.Item;
import ixnotia.sa.parser.ResultParser;
import ixnotia.sa.util.Log;
import ixnotia.sa.wserver.WebServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

class SearchThread extends Thread {
    private SearchResult sr;
    private String url_str;
    private EngineStatus engine_status;
    private String parserName;
    private SearchEngine engine;
    private String postData;
    private DSProfile profile;
    private UserProfile user_profile;

    SearchThread(SearchEngine engine, String url_str, String postData, SearchResult sr) {
        this.sr = sr;
        this.url_str = url_str;
        this.engine = engine;
        this.postData = postData;
        String id = engine.getID();
        // The name is the engine id; SearchResult uses it to find the engine and its status when
        // the thread ends.
        setName(id);
        parserName = engine.getParser();
        if (parserName.length() == 0) { //Default Ultraseek Parser
            parserName = "ixnotia.sa.parser.UltraseekParser";
        }
        engine_status = sr.getEngineStatus(id);
        profile = sr.getProfile();
        user_profile = sr.getUserProfile();
    }

    public void run() {
        Log.trace_log.println("Start SearchThread " + engine.getName() +" ["+url_str+"]");
        ResultParser parser;
        Hashtable engine_result = engine_status.getResults();
        Vector nextItems = (Vector)engine_result.get("Next Page");
        DataInputStream data_in = null;
        Item[] items;
        // Leftover next-page links from the previous page are cleared, so if this page has none
        // the engine is marked done.
        if (nextItems != null) { //Next page items left from last one
            nextItems.removeAllElements();
        }

        try {
            parser = (ResultParser)Class.forName(parserName).newInstance();
            URL query = new URL(url_str);
            // CONNECTING is set before connecting, CONNECTED once the response is open, FINISHED on
            // success and ERROR on failure.
            engine_status.setStatus(EngineStatus.CONNECTING);
            URLConnection conn = query.openConnection();
            if (engine.getMethod() == SearchEngine.POST) {
                conn.setDoOutput(true);
                PrintStream out = new PrintStream(conn.getOutputStream());
                out.print(postData);
                out.close();
            }

            data_in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
            parser.setSourceID(engine.getID());
            // The parser gets the connection's final URL, which can differ from url_str if a
            // redirect was followed.
            parser.setDocURL(new URL(conn.getURL().toString()));
            engine_status.setStatus(EngineStatus.CONNECTED);
            String line;
            while ((line = data_in.readLine()) != null) {
                items = parser.parse(line);
                if (items != null) {
                    Item item;
                    for (int i = 0; i < items.length; i++) {
                        item = items[i];
                        if ("hit".equals(item.getAttribute())) {
                            item.highlight(sr.getQueryString(), user_profile);// Only Hit page need to be highlighted
                            // If any selected engine is not Ultraseek, the hit's rank comes from
                            // this engine's status instead of the parser.
                            if (!sr.isAllUltraseek()) {
                                item.setRank(engine_status.getNewHitRank());
                            }
                        }
                        engine_status.addItem(item); //Always do this
                        // The shared result gets a clone because SearchResult.addItem merges
                        // duplicates into its stored item, which would otherwise be the engine's
                        // own copy too.
                        sr.addItem((Item)item.clone());
                    }
                    //Finish parsing after urls are found since no further
                    //call to parse will be made anyway
                    if (parser.endOfParsing()) {
                        break;
                    }
                }
            }
            engine_status.setStatus(EngineStatus.FINISHED);
        }
        catch(Exception e) {
            Log.error_log.println(getName() +" "+ e.getMessage());
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
            engine_status.setStatus(EngineStatus.ERROR);
        }
        catch(ThreadDeath d) {
            Log.error_log.println(getName() + " ThreadDeath " + d.getMessage());
            engine_status.setStatus(EngineStatus.ERROR);
            throw d;
        }
        finally {
            try {
                if (data_in != null) {
                    data_in.close();
                }
            }
            catch (IOException ioe){}
            // The engine's collection list is updated only after a page was read to the end
            // without error.
            if (engine_status.getStatus() == EngineStatus.FINISHED) {
                engine.updateCollections((Vector)engine_result.get("collection"));
            }
            Log.trace_log.println(Log.LOG_LEVEL_ALL, "End SearchThread: " + engine.getName());
            // Reported after the status is final, since notifyThreadFinish reads it to choose the
            // engine's queue.
            sr.notifyThreadFinish(this);
            WebServer.setActiveTimestamp();
        }
    }
}
