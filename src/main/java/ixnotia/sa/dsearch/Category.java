/*
 * Holds one channel category: display texts, templates, a type-specific Profile, source and
 * related-category lists, parent and child links, and flag bits. Each category is stored as a
 * tagged binary record in properties.dat under DIR_DATA/categories/<id>. A class-wide registry,
 * keyed by ID and kept in name order by addCat, is filled from import bundles, from guide.txt
 * placeholders marked unloaded, and from disk on demand through getCat. export and
 * getUpdateFromFile write and read bundles that carry categories with their engines and files, and
 * updateFromCreator starts a ChannelUpdateThread for categories created on another server. reset
 * must run before the registry is used, and main offers admin tools over the same data.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.parser.Item;
import ixnotia.sa.util.ChannelFile;
import ixnotia.sa.util.HashQueue;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.NamedSite;
import ixnotia.sa.util.RAFSerializable;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.WebContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Persists itself through read(RandomAccessFile) and save(RandomAccessFile); the unqualified
 * ONE_DAY and ONE_WEEK used for update frequencies come from the implemented interfaces.
 */
public class Category implements WebConstants, RAFSerializable {
    /**
     * A new instance has type -1 and no profile until setType runs; its creator defaults to this
     * server's "name:port" string and both timestamps to the moment of construction.
     */
    public Category() {
    }

    public String toString(){
        return "ID: "+id+"NAME: "+name+" TYPE: "+type;
    }


    /**
     * Joins the directory form of the name with the absolute value of a random int and a dash, so
     * repeated names usually end up with distinct IDs.
     */
    public static String getUniqueID(String name){
        return WebUtil.makeDirName(name)+"-"+
            Math.abs(WebContext.randomGenerator.nextInt());
    }

    public synchronized boolean isFolder(){
        if (type != TYPE_FOLDER)
            return false;
        return true;
    }

    /**
     * True while an update thread is recorded; getCat relies on this to leave an unloaded entry
     * alone instead of re-reading it while its update runs.
     */
    public synchronized boolean isUpdating(){
        if (updateThread == null)
            return false;
        return true;
    }

    public synchronized void setUpdating(Thread thread){
        updateThread = thread;
    }

    public synchronized Thread getUpdateThread(){
        return updateThread;
    }

    /**
     * Builds a fresh profile by reflection from profile_class_names, indexed by the new type, and
     * gives it this category's ID. When both old and new profiles are GenericProfile the sites are
     * copied across. Content categories start expanded, and content and folder categories get an
     * empty source list. Calling with the current type keeps the existing profile. Any failure,
     * including a type outside 0 to 3, is logged and leaves profile null while type already holds
     * the new value.
     */
    public synchronized void setType(int type){
        if (this.type == type)
            return;

        // Kept only so its sites can be carried into the replacement profile.
        Profile old = profile;

        this.type = type;
        try {
            profile = (Profile) Class.forName(profile_class_names[type]).
                newInstance();
            profile.setCatID(id);

            if (old != null && old instanceof GenericProfile &&
               profile instanceof GenericProfile)
                GenericProfile.copySites((GenericProfile)profile,
                                         (GenericProfile)old);
            if (type==TYPE_CONTENT)
                ((GenericProfile)profile).setExpanded(true);

            // Replacing src_ids discards any sources added before this call, so read depends on
            // the saved record writing Type ahead of Sources.
            if (type == TYPE_CONTENT || type == TYPE_FOLDER)
                src_ids = new Vector();
        }
        catch (Exception e){
            Log.error_log.println("Error setting category type to "+type+
                                  " ID: ["+id+"]");
            Log.error_log.print(Log.LOG_LEVEL_ALL,e);
            profile = null;
            return;
        }

    }

    public synchronized int getType(){
        return type;
    }

    public synchronized String getTipsFile(){
        return tipsFile;
    }

    /**
     * A null name clears both the name and the tip list; any other name is stored and its file is
     * read at once.
     */
    public synchronized void setTipsFile(String tipsFile){
        if (tipsFile == null){
            this.tipsFile = "";
            tips = new Vector();
            return;
        }
        this.tipsFile = tipsFile;
        loadTips();
    }

    /**
     * Reads DIR_DATA/categories/<id>/<tipsFile>, one tip per line. The list is replaced before
     * anything else, so a name that is not a plain single component or a missing file leaves it
     * empty, and an I/O error part way keeps the lines read up to that point.
     */
    private void loadTips(){
        tips = new Vector();
        // Refuses names that are empty, "." or "..", or contain a separator, so the file is looked
        // up only inside the category's own directory.
        if (!isPlainName(tipsFile))
            return;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(WebContext.DIR_DATA+
                                                         File.separator+
                                                         "categories"+
                                                         File.separator+
                                                         id+
                                                         File.separator+
                                                         tipsFile));
            String line;
            while ((line=in.readLine())!=null){
                tips.addElement(line);
            }
            in.close();
        }
        catch (FileNotFoundException e){
        }
        catch (IOException e){
            Log.error_log.println(Log.LOG_LEVEL_ALL,
                                  "I/O Error reading tips file ["+tipsFile+"]."
                                  );
            try {
                in.close();
            }
            catch (IOException e2){
            }
         }

    }

    /**
     * Returns "" when there are no tips; otherwise picks one at random.
     */
    public synchronized String getOneTip(){
        if (tips==null || tips.size()==0){
            return "";
        }
        // With three tips and nextInt returning -7, abs gives 7 and 7 % 3 selects index 1.
        int index = Math.abs(WebContext.randomGenerator.nextInt())%tips.size();
        return (String) tips.elementAt(index);
    }

    /**
     * Re-inserting keeps the registry in name order after a rename. The registry is entered after
     * this category's lock is let go, because the class-wide methods take the registry's lock first.
     */
    public void setName(String name){
        synchronized (this) {
            this.name = name;
        }
        addCat(this);
    }

    public synchronized String getName(){
        return name;
    }

    public synchronized void setHTMLImage(String image) {
        this.image = image;
    }

    public synchronized String getHTMLImage() {
        return image;
    }

    public synchronized void setDescription(String description){
        this.description = description;
    }

    public synchronized void setExample(String example){
        this.example = example;
    }

    public synchronized void setInstructions(String instructions){
        this.instructions = instructions;
    }

    public synchronized String getDescription(){
        return description;
    }

    public synchronized String getExample(){
        return example;
    }

    public synchronized String getInstructions(){
        return instructions;
    }

    public synchronized String getID(){
        return id;
    }

    /**
     * Registers the category under the new ID in place of the old one, and updates the profile's
     * ID as well. As in setName, the registry is entered outside this category's lock.
     */
    public void setID(String id){
        String oldID;
        synchronized (this) {
            oldID = this.id;
            this.id = id;
            if (profile != null){
                profile.setCatID(id);
            }
        }
        synchronized (Category.class) {
            // The old ID is dropped only while it names this category; a copy re-ided from the
            // original's file leaves the original registered.
            if (get(oldID) == this)
                categories.remove(oldID);
            addCat(this);
        }
    }

    /**
     * Returns the live profile, so changes made through it affect this category; getClonedProfile
     * hands back the profile's clone() instead.
     */
    public synchronized Profile getProfile(){
        return profile;
    }

    /**
     * Null when no profile exists, which is the case before setType has run or after it failed.
     */
    public synchronized Profile getClonedProfile(){
        if (profile!=null)
            return (Profile) profile.clone();
        return null;
    }

    public synchronized void setCustomizeTemplate(String template){
      customizeTemplate = template;
    }

    public synchronized String getCustomizeTemplate(){
        return customizeTemplate;
    }

    public synchronized void setHelpFile(String helpFile){
        this.helpFile = helpFile;
    }

    public synchronized String getHelpFile(){
        return helpFile;
    }

    /**
     * Same unit as ONE_DAY and ONE_WEEK; the report prints it divided by ONE_DAY and generateCats
     * multiplies it back.
     */
    public synchronized void setFrequency(long freq){
        updateFrequency = freq;
    }

    public synchronized long getFrequency(){
        return updateFrequency;
    }

    public synchronized void setStatus(int status){
        this.status = status;
    }

    public synchronized int getStatus(){
        return status;
    }

    /**
     * Indexes statusDescriptions directly, so status must be one of the STATUS_ values 0 to 2.
     */
    public synchronized String getStatusString(){
        return statusDescriptions[status];
    }


    public synchronized Vector getKeywords(){
        return keywords;
    }

    /**
     * A null argument gives an empty keyword list; any other text is split into phrases by
     * WebUtil.parsePhrases.
     */
    public synchronized void setKeywords(String keywords){
        if (keywords == null)
            this.keywords = new Vector();
        else
            this.keywords = WebUtil.parsePhrases(keywords);
    }

    public synchronized void setSearchTemplate(String template){
        this.template = template;
    }

    public synchronized String getSearchTemplate(){
        return template;
    }

    public synchronized void setSearchFieldTemplate(String template){
        searchFieldTemplate = template;
    }

    public synchronized String getSearchFieldTemplate(){
        return searchFieldTemplate;
    }

    /**
     * Only distributed-search and search-link categories have a search page; for ID "news" the
     * result is "/SearchPage?cat=news", and every other type gets null.
     */
    public synchronized String getSearchPage() {
      if (type == TYPE_DS || type == TYPE_SEARCH_LINK) {
        return "/SearchPage?cat=" + id;
      }

      return null;
    }

    public synchronized String getParent() {
        return parent;
    }

    /**
     * An attempt to make the category its own parent is ignored, so this setter never records a
     * self-parent link.
     */
    public synchronized void setParent(String id) {
        if (!this.id.equals(id))
            parent = id;
    }

    public synchronized String getCreator(){
        return creator;
    }

    public synchronized void setCreator(String creatorHost){
        creator = creatorHost;
    }

    public synchronized Vector getChildren() {
        return children;
    }

    /**
     * Duplicate IDs are ignored, which lets getRootCategories call this on every pass without
     * growing the list.
     */
    public synchronized void addChild(String id){
        if (!children.contains(id)) {
            children.addElement(id);
        }
    }

    public synchronized void removeChild(String id) {
        children.removeElement(id);
    }

    /**
     * A null order is ignored; otherwise a copy of the vector replaces the list, so later changes
     * to the caller's vector do not reach it.
     */
    public synchronized void resetChildOrder(Vector newOrder){
        if (newOrder != null)
            children = (Vector) newOrder.clone();
    }

    public synchronized String getSplashPage() {
        return splashPage;
    }

    public synchronized void setSplashPage(String pathname) {
        splashPage = pathname;
    }

    public synchronized long getLastUpdateTime(){
        return lastUpdateTime;
    }


    /**
     * Stamps the current time as last update and leaves the modify time, the value export compares
     * against a timetable, untouched.
     */
    public synchronized void setLastUpdateTime(){
        lastUpdateTime = System.currentTimeMillis();
    }

    public synchronized void setLastUpdateTime(long time) {
        lastUpdateTime = time;
    }

    public synchronized long getLastModifyTime(){
        return lastModifyTime;
    }

    /**
     * Stamps the same current time as both modify time and update time.
     */
    public synchronized void setModifiedTime(){
        setModifiedTime(System.currentTimeMillis(), true);
    }

    /**
     * Passing false lets generateCats restore a saved modify time without overwriting the update
     * time read from the same report.
     */
    public synchronized void setModifiedTime(long time, boolean changeUpdateTime){
        lastModifyTime = time;
        if (changeUpdateTime)
            lastUpdateTime = lastModifyTime;
    }

    public synchronized Vector getSourceIDs(){
        return src_ids;
    }

    /**
     * Replaces the source list with a copy of the given order, so the caller's vector stays
     * separate.
     */
    public synchronized void setSourceOrder(Vector newOrder){
        src_ids = (Vector) newOrder.clone();
    }

    /**
     * Adds only IDs not already present, so read can pass each saved ID through here without
     * creating duplicates.
     */
    public synchronized void addSource(String srcID){
        if (!src_ids.contains(srcID)) {
            src_ids.addElement(srcID);
        }
    }

    public synchronized void removeSource(String srcID) {
        src_ids.removeElement(srcID);
    }

    public synchronized boolean isSourceSelected(String sourceID) {
      return src_ids.contains(sourceID);
    }

    public synchronized Vector getRelatedCatIDs(){
        return related_catids;
    }


    /**
     * Replaces the related list with a copy of the given order.
     */
    public synchronized void setRelatedCatOrder(Vector newOrder){
        related_catids = (Vector) newOrder.clone();
    }


    public synchronized void addRelatedCat(String catID){
        if (!related_catids.contains(catID)) {
            related_catids.addElement(catID);
        }
    }

    public synchronized void removeRelatedCat(String catID) {
        related_catids.removeElement(catID);
    }

    public synchronized boolean isCatRelated(String catID) {
        return related_catids.contains(catID);
    }


    /**
     * Loaded means the UNLOADED bit (8) is clear; mergeGuide sets it on placeholders and
     * getUpdateFromFile clears it on imported categories.
     */
    public synchronized boolean isLoaded(){
      if ((property & UNLOADED) != 0)
        return false;

      return true;
    }

    /**
     * Touches only the UNLOADED bit: with property 10 (UNLOADED plus FILL_LAST), setLoaded(true)
     * gives 10 & ~8 = 2 and the other flag stays set.
     */
    public synchronized void setLoaded(boolean b){
      if (b){
        property &= ~UNLOADED;
        return;
      }
      else {
        property |= UNLOADED;
        return;
      }
    }

    public synchronized boolean isLocal(){
        return local;
    }

    /**
     * Local status lives in a .local marker file in the category directory; this reads it back and
     * must run after the ID is known, as static read does.
     */
    public synchronized void initLocalStatus(){
        if ((new File(WebContext.DIR_DATA +
                      File.separator +
                      "categories"+
                      File.separator +
                      id +
                      File.separator +
                      ".local")).exists()){
            local = true;
        }
        else
            local = false;
    }

    /**
     * Writes the marker with the line "Local=1" or deletes it, then records the new status in the
     * field; a call with the current status does nothing on disk.
     */
    public synchronized void setLocal(boolean status){
        if (status == local)
            return;

        if (status){
            try {
                PrintStream out = new PrintStream(new FileOutputStream(WebContext.DIR_DATA +
                                                                       File.separator +
                                                                       "categories"+
                                                                       File.separator +
                                                                       id +
                                                                       File.separator +
                                                                       ".local"));
                out.println("Local=1");
                out.close();
            }
            catch (Exception e){
                Log.error_log.println("Error set category [" + id +
                                      "] status to local");
                Log.error_log.print(Log.LOG_LEVEL_ALL, e);
            }
        }
        else {
            (new File(WebContext.DIR_DATA +
                      File.separator +
                      "categories" +
                      File.separator +
                      id +
                      File.separator +
                      ".local")).delete();
        }

        local = status;
    }

    public synchronized boolean isFillWithLastParameters(){
      if ((property & FILL_LAST) == 0)
        return false;
      return true;
    }

    /**
     * Sets or clears the FILL_LAST bit (2): property 4 becomes 6 when set and returns to 4 when
     * cleared.
     */
    public synchronized void setFillWithLastParameters(boolean b){
      if (b){
        property |= FILL_LAST;
        return;
      }

      property &= ~FILL_LAST;
    }


    public synchronized boolean isPrivate() {
      if ((property&PRIVATE)==0)
        return false;

      return true;
    }

    /**
     * PRIVATE bit (4); generateGuide leaves private categories out of guide.txt.
     */
    public synchronized void setPrivate(boolean b) {
      if (b) {
        property |= PRIVATE;
        return;
      }

      property &= ~PRIVATE;
    }

    //NOTE: for uninstalled sources and collections, the engine_id will not
    //be returned
    public synchronized String [] getEngineAndCollections(){
      Vector v = new Vector();

      for (int i = 0; i < src_ids.size(); i ++) {
        String engine_id = (String)src_ids.elementAt(i);
        SearchEngine engine = SearchEngine.getSource(engine_id);
        if (engine != null) {
          if (engine.getType() == SearchEngine.TYPE_ULTRASEEK) {
            Item [] items = engine.getCollections();
            int l = items.length;
            for (int j = 0; j < l; j ++) {
              v.addElement(
                   engine_id + "." + items[j].getKey());
            }
          }
          else
            v.addElement(engine_id);
        }
      }

      String [] strs = new String[v.size()];
      v.copyInto(strs);
      return strs;
    }

    /**
     * Reads one record: a long size counted from the size field itself, the VERSION string, then
     * tagged entries, each a tag, its own long size and a value. A record of another version is
     * skipped whole by seeking past its size. Fields without a tag keep their defaults. Tips are
     * loaded at the end, once both the ID and the tips file name are known.
     */
    public synchronized void read(RandomAccessFile in) throws IOException {
        long start = in.getFilePointer();
        long size = in.readLong();
        if (in.readUTF().equals(VERSION) == false) {
            in.seek(start+size);
            return;
        }

        long pos = in.getFilePointer();
        // The loop ends once the pointer reaches the record's end; a record starting at 100 with
        // size 512 is read up to position 612.
        for (;pos < start+size; pos=in.getFilePointer()) {
            String tag = in.readUTF();
            long entryStart = in.getFilePointer();
            long entrySize = in.readLong();
            if (tag.equals(ID)) {
                id = in.readUTF();
            }
            else if (tag.equals(NAME)) {
                name = in.readUTF();
            }
            else if (tag.equals(TYPE)){
                // setType, not a plain assignment, builds the profile that the Profile entry,
                // written last, reads into; it also needs the ID, which the record holds before
                // Type.
                setType(in.readInt());
            }
            else if (tag.equals(TEMPLATE)){
                template = in.readUTF();
            }
            else if (tag.equals(SEARCH_FIELD_TEMPLATE)){
                searchFieldTemplate = in.readUTF();
            }
            else if (tag.equals(CUSTOMIZE_TEMPLATE)){
                customizeTemplate = in.readUTF();
            }
            else if (tag.equals(IMAGE)) {
                image = in.readUTF();
            }
            else if (tag.equals(DESCRIPTION)){
                description = in.readUTF();
            }
            else if (tag.equals(EXAMPLE)){
                example = in.readUTF();
            }
            else if (tag.equals(INSTRUCTIONS)){
                instructions = in.readUTF();
            }
            else if (tag.equals(TIPS_FILE)) {
                tipsFile = in.readUTF();
            }
            else if (tag.equals(PROPERTY)) {
                property = in.readInt();
            }
            else if (tag.equals(SOURCE_IDS)){
                // Going through addSource drops repeated IDs; for content and folder types setType
                // has just set the list up empty.
                Vector v = new Vector();
                WebUtil.readRAFVector(in, v);
                for (int i = 0; i < v.size(); i ++)
                  addSource((String)v.elementAt(i));
            }
            else if (tag.equals(KEYWORDS)){
                keywords = new Vector();
                WebUtil.readRAFVector(in, keywords);
            }
            else if (tag.equals(PARENT)){
                parent = in.readUTF();
            }
            else if (tag.equals(CHILDREN)){
                // Appends the saved IDs to the existing children list instead of replacing it.
                WebUtil.readRAFVector(in, children);
            }
            else if (tag.equals(SPLASH_PAGE)) {
                splashPage = in.readUTF();
            }
            else if (tag.equals(CREATOR)){
                creator = in.readUTF();
                // A creator equal to WebContext.oldCreator is rewritten to WebContext.newCreator
                // as it is read.
                if (creator.equals(WebContext.oldCreator))
                  creator = WebContext.newCreator;
            }
            else if (tag.equals(UPDATETIME)){
                lastUpdateTime = in.readLong();
            }
            else if (tag.equals(MODIFYTIME)){
                lastModifyTime = in.readLong();
            }
            else  if (tag.equals(RELATED)){
                related_catids = new Vector();
                WebUtil.readRAFVector(in, related_catids);
            }
            else if (tag.equals(FREQUENCY)){
                updateFrequency = in.readLong();
            }
            else if (tag.equals(HELP_FILE)){
                helpFile = in.readUTF();
            }
            else if (tag.equals(STATUS)) {
                status = in.readInt();
            }
            else if (tag.equals(PROFILE)) {
              // Without a profile, because no Type entry came first or setType failed, the entry's
              // bytes are passed over by the seek below.
              if (profile != null)
                profile.read(in);
            }
            else {
                Log.trace_log.println(Log.LOG_LEVEL_ALL,
                                      "Ignore tag: "+
                                      tag+ " size: "+
                                      entrySize);
            }
            // Seeking by the stored size keeps the reader aligned on the next tag even when a
            // value used fewer bytes than its entry holds or the tag was unknown.
            in.seek(entryStart+entrySize);
        }

        loadTips();
    }

    /**
     * Loads a category from one properties.dat and sets its local status from the marker file; any
     * exception, a missing file included, yields null after the file is closed.
     */
    public static Category read(String path){
        Category c;
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            c = new Category();
            c.read(file);
            c.initLocalStatus();
            file.close();
        }
        catch (Exception e){
            try {
                if (file != null)
                    file.close();
            }
            catch (IOException e2){
            }
            return null;
        }
        return c;
    }

    /**
     * Writes properties.dat in the category directory, creating that directory if needed; mkdir
     * creates only the last level, so DIR_DATA/categories must already exist. updateModifyTime
     * true first stamps both times; imports pass false to keep the times carried in the bundle.
     * I/O errors are logged and printed.
     */
    public synchronized void save(boolean updateModifyTime){
        RandomAccessFile out = null;
        try {
            if (updateModifyTime)
                setModifiedTime();

            File dir = new File(WebContext.DIR_DATA+
                                File.separator+
                                "categories"+File.separator+
                                id);
            if (!dir.exists())
                dir.mkdir();

            // "rw" writes over an existing file from its start without shortening it; read stops
            // at the size in the header, so bytes left beyond the new record are not read.
            out = new RandomAccessFile(
                  WebContext.DIR_DATA+
                  File.separator+"categories"+File.separator+id+
                  File.separator+"properties.dat",
                  "rw");
            save(out);
            out.close();
            System.out.println("saved category ID: "+id+
                               " Name: ["+name+"]");
        }
        catch (IOException e){
            try {
                if (out != null)
                    out.close();
            }
            catch (IOException e2){
            }
            Log.error_log.println("Error saving category [" + id + "]");
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
            System.out.println("error saving category ID: "+id+
                               " Name: ["+name+"]");
        }

    }


    /**
     * Writes the layout read expects: a long placeholder holding the current position, the
     * VERSION, then every field as a tagged entry through WebUtil.writeRAF. At the end it seeks
     * back, stores end - start in the placeholder and returns to the end, so a caller can append
     * the next record; a record from 100 to 612 stores 512.
     */
    public synchronized void save(RandomAccessFile out)throws IOException{
        long start = out.getFilePointer();
        out.writeLong(start);
        out.writeUTF(VERSION);

        // Entry order matters to read: ID before Type so setType can give the new profile its ID,
        // Type before Sources so setType's fresh list is then filled, and Profile last.
        WebUtil.writeRAF(out, ID, id);
        WebUtil.writeRAF(out, NAME, name);
        WebUtil.writeRAF(out, TYPE, type);
        WebUtil.writeRAF(out, TEMPLATE, template);
        WebUtil.writeRAF(out, SEARCH_FIELD_TEMPLATE, searchFieldTemplate);
        WebUtil.writeRAF(out, CUSTOMIZE_TEMPLATE, customizeTemplate);
        WebUtil.writeRAF(out, IMAGE, image);
        WebUtil.writeRAF(out, DESCRIPTION, description);
        WebUtil.writeRAF(out, EXAMPLE, example);
        WebUtil.writeRAF(out, INSTRUCTIONS, instructions);
        WebUtil.writeRAF(out, TIPS_FILE, tipsFile);
        WebUtil.writeRAF(out, PROPERTY, property);
        WebUtil.writeRAF(out, SOURCE_IDS, src_ids);
        WebUtil.writeRAF(out, RELATED, related_catids);
        WebUtil.writeRAF(out, KEYWORDS, keywords);
        WebUtil.writeRAF(out, PARENT, parent);
        WebUtil.writeRAF(out, CREATOR, creator);
        WebUtil.writeRAF(out, UPDATETIME, lastUpdateTime);
        WebUtil.writeRAF(out, MODIFYTIME, lastModifyTime);
        WebUtil.writeRAF(out, CHILDREN, children);
        WebUtil.writeRAF(out, SPLASH_PAGE, splashPage);
        WebUtil.writeRAF(out, FREQUENCY, updateFrequency);
        WebUtil.writeRAF(out, HELP_FILE, helpFile);
        WebUtil.writeRAF(out, STATUS, status);
        // The profile entry is written only when the profile is RAFSerializable; otherwise a
        // reader keeps the profile exactly as setType built it.
        if (profile != null && profile instanceof RAFSerializable)
          WebUtil.writeRAF(out, PROFILE, (RAFSerializable)profile);
        long end = out.getFilePointer();
        out.seek(start);
        out.writeLong(end-start);
        out.seek(end);
    }


    /**
     * Applies the server-wide exclude entry for this ID to non-local categories: sites whose URLs
     * start with the listed prefixes and the listed source IDs are removed. When default sources
     * are given, a search-link profile takes the first one as preferred source and a
     * distributed-search profile has its selection reset to them. Nothing changes when there is no
     * entry or the profile is not a GenericProfile.
     */
    public synchronized void checkExclude(){
      if (local)
        return;

      ExcludeInfo info = (ExcludeInfo) WebContext.excludes.get(id);
      if (info == null)
        return;

      if (profile instanceof GenericProfile) {
        GenericProfile p = (GenericProfile)profile;
        p.removeSitesStartsWith(info.siteURLs);
        for (int i = 0; i < info.sourceIDs.size(); i ++) 
          removeSource((String)info.sourceIDs.elementAt(i));

        if (info.defaultSources.size() > 0) {
          if (profile instanceof SLProfile) {
            ((SLProfile)profile).setPreferredSource(
              (String)info.defaultSources.elementAt(0));
          }
          else if (profile instanceof DSProfile) {
            p.resetSelectedSources(info.defaultSources);
          }
        }
      }      
    }

    /**
     * Local categories are left alone. For a category created on another server it records an
     * update thread fetching this ID from the creator and, when wait is true, joins it for up to
     * timeout milliseconds. A category this server created that is still unloaded is marked
     * STATUS_UPDATE_REMOVED.
     */
    public void updateFromCreator(boolean wait, long timeout){
        if (isLocal()){
            return;
        }
        // The creator is compared in the same "server:port" form that the creator field defaults
        // to.
        if (!getCreator().equals(WebContext.getServerName()+":"+
                                 WebContext.getPort())){
            Thread updater;
            // Only one update thread is recorded per category. It stays set until something calls
            // setUpdating(null), as getUpdateFromFile does. The check and the start are one step
            // under the registry's lock, which the thread's constructor takes as well.
            synchronized (Category.class) {
                if (isUpdating() == false){
                    Vector ids = new Vector();
                    ids.addElement(id);
                    Log.channel_log.println("Get category from "+creator+
                                            " ["+id+"]");
                    setUpdating(new ChannelUpdateThread(creator,
                                                        ids,
                                                        true));
                }
                updater = getUpdateThread();
            }

            if (wait == false)
                return;

            try {
                // With timeout 0, Thread.join waits without a limit. The thread is null once the
                // update has already finished.
                if (updater != null)
                    updater.join(timeout);
            }
            catch (InterruptedException e){
            }
        }
        else if (!isLoaded()){
            // This server is the creator here, and the category never became loaded.
            setStatus(STATUS_UPDATE_REMOVED);
        }
    }


    /**
     * Written at the head of every record; read skips whole records whose version differs, so
     * changing it makes existing saved categories unreadable to this code.
     */
    public static String VERSION = "1.0";
    /**
     * Entry tags in properties.dat; renaming one sends the entries of existing files into the
     * ignored-tag branch of read.
     */
    private static String ID = "ID";
    private static String TYPE = "Type";
    private static String NAME = "Name";
    private static String TEMPLATE = "Template";
    private static String SEARCH_FIELD_TEMPLATE = "Search Field Template";
    private static String IMAGE = "Image";
    private static String DESCRIPTION = "Description";
    private static String EXAMPLE = "Example";
    private static String INSTRUCTIONS = "Instructions";
    private static String SOURCE_IDS = "Sources";
    private static String PROFILE = "Profile";

    private static String TIPS_FILE = "Tips file";
    private static String PROPERTY = "Property";

    private static String RELATED = "Related";
    private static String CUSTOMIZE_TEMPLATE = "Customize Template";
    private static String KEYWORDS = "Keywords";
    private static String PARENT = "Parent";
    private static String CREATOR = "Creator";
    private static String UPDATETIME = "Update time";
    private static String CHILDREN = "Sub Channels";
    private static String SPLASH_PAGE = "Custom Start Page";
    private static String FREQUENCY = "Frequency";
    private static String HELP_FILE = "Help";
    private static String STATUS = "Status";
    private static String MODIFYTIME = "Modify time";

    /**
     * Index into profile_class_names and type_description, which must keep the same order.
     */
    public static final int TYPE_DS = 0;
    public static final int TYPE_SEARCH_LINK = 1;
    public static final int TYPE_CONTENT = 2;
    public static final int TYPE_FOLDER = 3;


    /**
     * Flag bits stored together in property; each is a distinct power of two so it can be set and
     * cleared without touching the others.
     */
    private static int FILL_LAST = 2;
    private static int PRIVATE = 4;
    private static int UNLOADED = 8;

    /**
     * Index into statusDescriptions.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_UPDATE_ERROR = 1;
    public static final int STATUS_UPDATE_REMOVED = 2;
    public static final String [] statusDescriptions =
      { "successful", "error", "removed by creator" };

    //workflow information
    private int status = STATUS_OK;

    private String id = "";
    private String name = "";
    /**
     * -1 marks a type never set; mergeGuide accepts only 0 up to profile_class_names.length - 1.
     */
    private int type = -1;
    private String parent = "";
    private Vector children = new Vector();
    private String creator = WebContext.getServerName()+":"+
        WebContext.getPort();
    private long lastUpdateTime = System.currentTimeMillis();
    private long lastModifyTime = System.currentTimeMillis();

    private String splashPage = "";
    private String template="";
    private String searchFieldTemplate="";
    private String customizeTemplate="";
    private String image = "";
    private String description = "";
    private Vector keywords = new Vector();
    private String example="";
    private String instructions="";
    private Vector related_catids = new Vector();
    private Vector src_ids= new Vector();
    /**
     * Holds the FILL_LAST, PRIVATE and UNLOADED bits; 0 means loaded, public and without
     * last-parameter fill.
     */
    private int property = 0;
    private Profile profile;
    private String tipsFile = "";
    /**
     * Rebuilt by loadTips from tipsFile; the tips themselves are not part of the saved record.
     */
    private Vector tips= new Vector();
    private long updateFrequency = ONE_WEEK; //one week by default
    private String helpFile = "";


    /**
     * Set by updateFromCreator; getUpdateFromFile clears it with setUpdating(null) on Non-exist
     * and Not-modified entries.
     */
    private Thread updateThread;
    /**
     * Mirrors the .local marker file and is not part of the saved record.
     */
    private boolean local = false;

    /**
     * Profile class per TYPE_ value; content and folder both use GenericProfile, and
     * setStartPageAll and toReportFormat cast every profile to GenericProfile.
     */
    static public String [] profile_class_names =
      { "ixnotia.sa.dsearch.DSProfile",
        "ixnotia.sa.dsearch.SLProfile",
        "ixnotia.sa.dsearch.GenericProfile",
        "ixnotia.sa.dsearch.GenericProfile" };


    /**
     * Type names printed in reports; generateCats turns them back into types by their index in
     * this array.
     */
    static public String [] type_description = {
      "Distributed Search",
      "Search Link",
      "Content",
      "Folder"
    };

    //--------------------------------------------------------------------
    //static methods and data
    //--------------------------------------------------------------------

    private static HashQueue categories;

    /**
     * Creates the empty registry and resets the SearchEngine list; the registry field has no
     * initial value, so this must run before any method that reads it.
     */
    public static synchronized void reset(){
        categories =  new HashQueue();
        SearchEngine.reset();
    }

    /**
     * Applies pending import bundles first and then adds guide placeholders; addCat keeps entries
     * already loaded from imports over unloaded placeholders for the same IDs. The Web category is
     * then fetched, read from disk if it is missing or unloaded with no update running, and the
     * elapsed time is traced.
     */
    public static synchronized void init(){
      long startTime = System.currentTimeMillis();

      checkUpdate();
      mergeGuide();

      //init Web category before any other
      getCat(WEB_ID, true);
      Log.trace_log.println(Log.LOG_LEVEL_ALL,
            "Category,init: "+
            (System.currentTimeMillis() - startTime));
    }

    /**
     * Reads DIR_DATA/admin/guide.txt as key=value lines grouped into records by blank lines.
     * Category keys fill a scratch Category by direct field assignment, which keeps setName and
     * setID from registering it half built; other keys set server-wide values. At each blank line
     * a scratch entry with a plain ID, a name and a valid type is registered as an unloaded
     * placeholder, and a new scratch entry is started.
     */
    public static synchronized void mergeGuide(){
      DataInputStream in = null;

      try {
        in = new DataInputStream(new FileInputStream(WebContext.DIR_DATA +
                                                     File.separator +
                                                     "admin" +
                                                     File.separator +
                                                     guideFilename));
        String line = null;
        int cnt = 0;
        Category cur = new Category();

        while ((line = in.readLine())!=null){
          if (line.length() != 0){
            // Only the first "=" splits the line, so the value may itself contain "="; a line with
            // none is skipped.
            int i = line.indexOf("=");
            if (i == -1)
              continue;
            String key = line.substring(0, i);
            String data = line.substring(i+1);
            // The server-wide keys update_frequency, timeout and idle_time are given in seconds
            // and stored multiplied by 1000, so "timeout=30" sets adTimeout to 30000; parent_name
            // is accepted and ignored.
            if (key.equals("name"))
              cur.name = data;
            else if (key.equals("id"))
              cur.id = data;
            else if (key.equals("keywords"))
              cur.setKeywords(data);
            else if (key.equals("creator")) {
              cur.creator = data;
              if (cur.creator.equals(WebContext.oldCreator))
                cur.creator = WebContext.newCreator;
            }
            else if (key.equals("description"))
              cur.description = data;
            else if (key.equals("parent_id"))
                cur.parent = data;
            else if (key.equals("parent_name"));
            else if (key.equals("type"))
              cur.setType(Integer.parseInt(data));
            else if (key.equals("update_frequency"))
              WebContext.guideUpdateFrequency=Long.parseLong(data)*1000;
            else if (key.equals("timeout"))
              WebContext.adTimeout=Long.parseLong(data)*1000;
            else if (key.equals("idle_time"))
              WebContext.idle_time=Long.parseLong(data)*1000;
            else if (key.equals("promo"))
              WebContext.promo = data;

            continue;
          }

          // Only a blank line closes a record, so a final record with no blank line after it is
          // not registered.
          if (isPlainName(cur.id) &&
              cur.name.length() > 0 &&
              cur.type >= 0 &&
              cur.type < profile_class_names.length){
            cur.setLocal(false);
            // Zero times and frequency go with the unloaded flag; that flag makes getCat(id, true)
            // try the category's own properties.dat on first request.
            cur.lastUpdateTime = 0L;
            cur.lastModifyTime = 0L;
            cur.updateFrequency = 0L;
            cur.setLoaded(false);
            addCat(cur);
            cnt++;
            cur = new Category();
          }
        }

        in.close();
        in = null;
      }
      catch (Exception e){
        Log.error_log.println("Error merging guide");
        Log.error_log.print(Log.LOG_LEVEL_ALL, e);
      }
      finally {
        try {
          if (in != null)
            in.close();
        }
        catch (IOException e){
        }
      }
    }


    /**
     * Applies every file in DIR_DATA/import with getUpdateFromFile and deletes each file
     * afterwards whatever the result. Returns true when at least one file was found and false when
     * the directory is absent, cannot be listed or is empty.
     */
    public static synchronized boolean checkUpdate(){
        boolean result = false;
        File dir = new File(WebContext.DIR_DATA+
                            File.separator+"import");

        if (!dir.isDirectory())
            return false;

        String [] names = dir.list();
        if (names == null)
            return result;

        String path = dir.getPath()+File.separator;
        for (int i = 0; i < names.length; i ++){
            getUpdateFromFile(path+names[i]);
            (new File(path+names[i])).delete();
            result = true;
        }
        return result;
    }

    /**
     * Applies one bundle in the layout export writes: a size and CATS_VERSION header, then tagged
     * entries handled in file order. Category entries are checked, marked loaded, saved and
     * registered; Non-exist and Not-modified entries update the named categories and clear their
     * update thread; Engine and File entries are stored. Returns false when the version differs or
     * an I/O error occurs, and true otherwise.
     */
    public static boolean getUpdateFromFile(String path) {

        RandomAccessFile in = null;
        boolean result = true;

        try {
            in = new RandomAccessFile(path, "r");
            long start = in.getFilePointer();
            long size = in.readLong();

            // A bundle of another version is rejected as a whole.
            if (in.readUTF().equals(CATS_VERSION) == false) {
                in.seek(start+size);
                return false;
            }

            long pos = in.getFilePointer();
            for (;pos<start+size;pos=in.getFilePointer()) {
                String tag = in.readUTF();
                long entryStart = in.getFilePointer();
                long entrySize = in.readLong();
                if (tag.equals(CATEGORY_ENTRY)){
                    Category c = new Category();
                    c.read(in);
                    // The ID becomes a directory name under categories, so only a plain single
                    // path component is accepted.
                    if (!isPlainName(c.getID())) {
                        Log.error_log.println("Invalid category ID: [" +
                                              c.getID() + "] in " + path);
                    }
                    else {
                        c.setLoaded(true);
                        // Update time becomes now while the modify time stays as the bundle gave
                        // it.
                        c.setLastUpdateTime();
                        Log.channel_log.println("Updated [" + c.getName() +
                          "] (" + c.getID() + ") from " + c.getCreator());
                        // save(false) keeps the modify time carried in the bundle, the value
                        // export later compares with a timetable entry to answer Not-modified.
                        c.save(false);
                        c.setLocal(false);
                        c.checkExclude();
                        // The freshly read object has no update thread, so once it replaces the
                        // registry entry isUpdating reads false for that ID.
                        addCat(c);
                    }
                }
                else if (tag.equals(NON_EXIST)){
                    // getCat(id, true) may first read the category from disk; an ID with no record
                    // gives null and the entry changes nothing.
                    Category c = getCat(in.readUTF(), true);
                    if (c != null){
                      c.setLastUpdateTime();
                      c.setStatus(STATUS_UPDATE_REMOVED);
                      Log.channel_log.println("[" + c.getName() +
                        "] (" + c.getID() + ") - removed from " + c.getCreator());
                      // With the thread cleared, a later getCat(id, true) may re-read the entry if
                      // it is unloaded.
                      c.setUpdating(null);
                      // A loaded category keeps its files and now carries the removed status; an
                      // unloaded placeholder is dropped from the registry and its directory
                      // deleted.
                      if (c.isLoaded()) {
                        c.save(false);
                      }
                      else
                        removeCat(c.getID());
                    }
                }
                else if (tag.equals(NON_MODIFIED)){
                  Category c = getCat(in.readUTF(), true);
                  if (c != null){
                     c.setLastUpdateTime();
                     Log.channel_log.println("[" + c.getName() +
                       "] (" + c.getID() + ") - not modified from " +
                       c.getCreator());
                     c.setUpdating(null);
                     c.save(false);
                  }
                }
                else if (tag.equals(ENGINE)){
                    // The engine is read from the bundle, saved, and added to the in-memory source
                    // list.
                    SearchEngine engine = new SearchEngine();
                    engine.read(in);
                    engine.save();
                    SearchEngine.addToSourceList(engine);
                }
                else if (tag.equals(FILE)){
                   (new ChannelFile()).read(in);
                }
                else {
                    Log.trace_log.println(Log.LOG_LEVEL_ALL,
                                          "Ignore tag: "+
                                          tag+
                                          " size: "+entrySize);
                }
                // Each entry is left by its stored size, as in read, so unknown tags are passed
                // over.
                in.seek(entryStart+entrySize);
            }
            in.close();
            in = null;
        }
        catch (IOException e){
            Log.error_log.println("Error getting update from: "+path);
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
            result = false;
        }
        finally{
            try {
                if (in != null)
                    in.close();
            }
            catch (Exception ee){
            }
        }

        return result;
    }


    /**
     * Writes a bundle for the given IDs in the layout getUpdateFromFile reads. IDs with no
     * category become Non-exist entries, and IDs whose timetable value equals the category's
     * modify time become Not-modified entries; both are written at once. The rest are gathered
     * with their source IDs, their directory files and their engines' parser classes, then written
     * as Engine, File and Category entries in that order. On any exception the partly written file
     * is deleted.
     */
    public static void export(String path,
                              Vector catids,
                              Hashtable timetable){
        boolean status = true;
        RandomAccessFile out = null;
        try {
            // "rw" on an existing file writes from its start without shortening it; the header
            // size bounds what the importer reads.
            out = new RandomAccessFile(path, "rw");
            long start = out.getFilePointer();
            out.writeLong(start);
            out.writeUTF(CATS_VERSION);
            int size = catids.size();
            Vector sourceIDs = new Vector();
            Vector files = new Vector();
            Vector catlist = new Vector();
            for (int i = 0; i < size; i ++){
                String id = (String)catids.elementAt(i);
                Category c = getCat(id, true);
                if (c != null){
                    if (timetable != null) {
                        String s = (String)timetable.get(id);
                        // The timetable holds modify times as decimal strings: "1000" matches a
                        // category whose getLastModifyTime() is 1000. A value that is not a number
                        // throws and fails the whole export.
                        if ((s!=null)&&Long.parseLong(s)==c.getLastModifyTime()) {
                            WebUtil.writeRAF(out, NON_MODIFIED, id);
                            continue;
                        }
                    }

                    catlist.addElement(c);
                    Vector engineIDs = c.getSourceIDs();
                    for (int j = 0; j < engineIDs.size(); j ++) {
                        String srcID = (String)engineIDs.elementAt(j);
                        if (sourceIDs.contains(srcID) == false)
                            sourceIDs.addElement(srcID);
                    }
                    File dir = new File(WebContext.DIR_DATA+
                                         File.separator+
                                         "categories"+File.separator+id);
                    String [] fileNames = dir.list();
                    if (fileNames != null){
                        for (int j = 0; j< fileNames.length; j++){
                            // The local marker and the record itself are left out; the importer
                            // writes the record through save.
                            if (!fileNames[j].equals(".local")&&
                                !fileNames[j].equals("properties.dat")){
                                // Paths are relative and joined with ChannelFile.separator, such
                                // as categories, news and tips.txt for a file tips.txt of category
                                // news.
                                ChannelFile cFile = new ChannelFile("categories"+
                                         ChannelFile.separator+id+
                                         ChannelFile.separator+fileNames[j]);
                                if (!files.contains(cFile))
                                    files.addElement(cFile);
                            }
                        }
                    }
                }
                else {
                    WebUtil.writeRAF(out, NON_EXIST, id);
                }
            }

            // Each source ID appears once here, in the order first met across the exported
            // categories.
            for (int i = 0; i < sourceIDs.size(); i++){
                SearchEngine engine =
                    SearchEngine.getSource(sourceIDs.elementAt(i));
                if (engine != null) {
                    WebUtil.writeRAF(out, ENGINE, engine);

                    String parserName = engine.getParser();
                   if (parserName.length() > 0){
                        // A parser class name maps to its class file path: a.b.C becomes classes,
                        // a, b and C.class joined by ChannelFile.separator.
                        ChannelFile parser = new ChannelFile("classes"+
                                                 ChannelFile.separator+
                                                 getClassFilename(parserName));
                        if (!files.contains(parser))
                            files.addElement(parser);
                    }

                    String inputParserName = engine.getInputParser();
                    if (inputParserName.length() > 0){
                        ChannelFile iparser = new ChannelFile("classes"+
                                                 ChannelFile.separator+
                                                 getClassFilename(inputParserName));
                        if (!files.contains(iparser))
                            files.addElement(iparser);
                    }
                }
                else {
                  Log.error_log.println(
                    "Exporting: Source id: " +
                    sourceIDs.elementAt(i) + " does not exist.");
                }
            }
            // Engines and files come before categories, so the importer, which works through
            // entries in order, stores them before it saves and registers the categories that
            // refer to them.
            for (int i = 0; i < files.size(); i++){
                WebUtil.writeRAF(out,
                                 FILE,
                                 (ChannelFile)files.elementAt(i));
            }
            for (int i = 0; i < catlist.size(); i++){
                Category c = (Category)catlist.elementAt(i);
                WebUtil.writeRAF(out, CATEGORY_ENTRY, c);
            }

            // Same size patch as in save(RandomAccessFile): the placeholder receives end - start.
            long end = out.getFilePointer();
            out.seek(start);
            out.writeLong(end-start);
            out.seek(end);
        }
        catch (IOException e) {
            Log.error_log.println("Error exporting "+catids);
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
            status = false;
        }
        catch (Exception e) {
            status = false;
        }
        finally {
            try {
                if (out != null){
                    out.close();
                }
            }
            catch (IOException e){
            }
            if (status == false){
                (new File(path)).delete();
            }

        }
    }

    /**
     * Loads every category directory first, then saves each registry entry, unloaded placeholders
     * included, without changing modify times.
     */
    public static synchronized void saveAll(){
        loadAll();
        Vector v = categories.keys();
        int size = v.size();
        for (int i = 0; i < size; i ++){
            String id = (String) v.elementAt(i);
            // getCat(id, false) returns the registered object without reading the disk, because
            // the ID is already in the registry.
            getCat(id, false).save(false);
        }
    }

    /**
     * Marks each loaded category local and stamps its modify time; placeholders are skipped. The
     * marker file is written at once, but the new times reach disk only through a later save.
     */
    public static synchronized void setLocalAll(){
        loadAll();
        Vector v = categories.keys();
        int size = v.size();
        for (int i = 0; i < size; i ++){
            String id = (String) v.elementAt(i);
            Category c = getCat(id, false);
            if (c.isLoaded()) {
                c.setModifiedTime();
                c.setLocal(true);
            }
        }
    }

    /**
     * Rewrites the creator of each local category and stamps its modify time, in memory until
     * saved.
     */
    public static synchronized void setCreatorAll(String creator){
        loadAll();
        Vector v = categories.keys();
        int size = v.size();
        for (int i = 0; i < size; i ++){
            String id = (String) v.elementAt(i);
            Category c = getCat(id, false);
            if (c.isLocal()) {
                c.setModifiedTime();
                c.setCreator(creator);
            }
        }
    }

    /**
     * For local categories sets the profile's start page by type: "_splash" for content, "_search"
     * for distributed search and search link, and "" otherwise; nothing is saved here.
     */
    public static synchronized void setStartPageAll(){
        loadAll();
        Vector v = categories.keys();
        int size = v.size();
        Category c;
        for (int i = 0; i < size; i ++){
            String id = (String) v.elementAt(i);
            c = getCat(id, false);
            if (c.isLocal()){
                switch (c.getType()) {
                case TYPE_CONTENT:
                    ((GenericProfile)c.getProfile()).setStartPage("_splash");
                    break;
                case TYPE_DS:
                case TYPE_SEARCH_LINK:
                    ((GenericProfile)c.getProfile()).setStartPage("_search");
                    break;
                default:
                    ((GenericProfile)c.getProfile()).setStartPage("");
                    break;
                }
            }
        }
    }

    /**
     * Sets the frequency of each local category and stamps its modify time, in memory until saved.
     */
    public static synchronized void setUpdateFrequencyAll(long freq){
        loadAll();
        Vector v = categories.keys();
        int size = v.size();
        Category c;
        for (int i = 0; i < size; i ++){
            String id = (String) v.elementAt(i);
            c = getCat(id, false);
            if (c.isLocal()){
                c.setModifiedTime();
                c.setFrequency(freq);
            }
        }
    }

    /**
     * Shortcut that also retries unloaded entries from disk.
     */
    public static Category getCat(String id){
        return getCat(id, true);
    }

    private static synchronized Category get(String id){
      return (Category) categories.get(id);
    }

    /**
     * Returns the registered category, reading properties.dat when the ID is missing, or when
     * loadNonExist is true and the entry is unloaded with no update running. A copy read from disk
     * is checked against excludes when it is loaded, registered through addCat and returned. If
     * the read fails, the registry value, possibly null, is returned. Null, empty or non-plain IDs
     * give null.
     */
    public static Category getCat(String id, boolean loadNonExist) {
        Category c = null;
        if (id == null || id.length() == 0 || !isPlainName(id)){
            return null;
        }

        c = get(id);
        // A guide placeholder "news" (unloaded, not updating) is re-read when loadNonExist is true
        // but returned as is when it is false; a loaded entry is always returned as is.
        if (((c == null || (!c.isLoaded() && !c.isUpdating())) && loadNonExist) || 
           (!loadNonExist && c == null)) {
            Log.trace_log.println("try loading category: "+id);
            Category anotherCopy = read(WebContext.DIR_DATA +
                                        File.separator +
                                        "categories" +
                                        File.separator +
                                        id +
                                        File.separator +
                                        "properties.dat");

            if (anotherCopy != null){
              if (anotherCopy.isLoaded()) {
                anotherCopy.checkExclude();
                Log.trace_log.println("---loaded category: "+id);
              }

              addCat(anotherCopy);
              return anotherCopy;
            }
        }

        return c;
    }

    //guarantee ordering as well
    public static synchronized void addCat(Category c){
      // An unloaded category never replaces a loaded one under the same ID. Otherwise the old
      // entry is removed and the new one is inserted before the first entry whose name is greater
      // by String.compareTo, so equal names go after existing ones: inserting "Music" into Arts,
      // News gives Arts, Music, News.
      Category old = (Category) categories.get(c.id);
      if (old != null && old.isLoaded()){
        if (!c.isLoaded()){
          return;
        }
      }

      // Removing first keeps a renamed category from being compared with its own old entry and
      // from holding two positions.
      categories.remove(c.id);
      Vector v = categories.keys();
      int size = v.size();
      int i = 0;
      for (i = 0; i < size; i ++){
        Category temp = (Category) categories.get(v.elementAt(i));
        if (temp.name.compareTo(c.name) > 0)
          break;
      }

      // i equals the size when no name is greater, which appends the entry at the end.
      categories.addAt(c.id, c, i);
    }

    /**
     * Drops the ID from the registry and deletes the files directly inside its directory, then the
     * directory itself; File.delete fails on a directory that still holds subdirectories, which
     * then stays on disk.
     */
    public static synchronized void removeCat(String id){
        if (id != null){
            categories.remove(id);
            String dirName = WebContext.DIR_DATA+File.separator+
                             "categories"+File.separator+id;

            File dir = new File(dirName);
            String [] names = dir.list();
            if (names != null){
                for (int i = 0; i < names.length; i++)
                    (new File(dirName, names[i])).delete();
            }

            dir.delete() ;
        }
    }

    //NOTE: useful only if the default user profile exists
    public static synchronized String getDefaultCatID(){
      // The first ID in the default user's category list wins; otherwise the first registry key,
      // which is the first by name; "" when both are empty.
      String result = "";
      Vector order = WebContext.defaultUserProfile.getCategoryList(); 
      if (order.size() > 0)
        result = (String)order.elementAt(0);

      if (result.length() == 0 && categories.size() > 0)
        result = (String) categories.keys().elementAt(0);

      return result;
    }

    /**
     * IDs in registry order, which is name order; with loadAll true, category directories not yet
     * registered are read first.
     */
    public static synchronized Vector getCategories(boolean loadAll) {
        if (loadAll)
            loadAll();
        return categories.keys();
    }

    /**
     * Returns IDs with no registered parent, sorted by name. As it goes it adds each child ID to
     * its registered parent's children, so the parent links read from records rebuild the children
     * lists. A parent ID missing from the registry makes the category a root.
     */
    public static synchronized Vector getRootCategories() {
        loadAll();
        Vector result = new Vector();
        Vector v = categories.keys();

        for (int i = 0; i < v.size(); i++) {
            String id = (String)v.elementAt(i);
            Category c = (Category) categories.get(id);
            if (c != null) {
                String pID = c.getParent();
                if (pID.length()>0){
                    Category pc = (Category) categories.get(pID);
                    if (pc!=null){
                        pc.addChild(id);
                        continue;
                    }
                }

                if (result.contains(id)==false){
                  int k; String rootID;
                  String s = c.getName();

                  for (k=0; k < result.size(); k++) {
                    rootID = (String) result.elementAt(k);
                    if (
                      ((Category) categories.get(rootID)).
                      getName().compareTo(s) > 0)
                      break;
                  }

                  // k is the first root whose name sorts after this one: with roots Arts and News,
                  // the name Music gives k = 1.
                  result.insertElementAt(id, k);
                }
            }
        }

        return result;
    }

    /**
     * Runs once per process: reads each directory under DIR_DATA/categories that has no registry
     * entry yet. The flag is set in finally, so a run that fails part way still counts as done.
     */
    static synchronized void loadAll() {
      if (loadedAll)
        return;

      try {
        String [] ids = (new File(WebContext.DIR_DATA +
                                  File.separator +
                                  "categories")).list();
        if (ids != null){
          for (int i = 0; i < ids.length; i ++){
            if (get(ids[i]) == null) {
              //category not in the guide
              Log.trace_log.println(
                "loadAll: category not in guide: [" +
                ids[i] + "]");
              getCat(ids[i], true);
            }
          }
        }
      }
      catch (Exception e) {
        Log.error_log.println("Exception when " +
                              "initialzation categories");
        Log.error_log.print(Log.LOG_LEVEL_ALL, e);
      }
      finally {
        loadedAll = true;
      }
    }

    /**
     * Accepts only a single path component: not null or empty, not "." or "..", and free of '/',
     * '\\' and the platform separator. Category IDs and tips file names pass through it before
     * they become paths.
     */
    private static boolean isPlainName(String name){
        return name != null && name.length() > 0 &&
            !name.equals(".") && !name.equals("..") &&
            name.indexOf('/') == -1 && name.indexOf('\\') == -1 &&
            name.indexOf(File.separatorChar) == -1;
    }

    /**
     * Turns a dotted class name into a class file path: "a.b.C" becomes "a", "b" and "C.class"
     * joined by ChannelFile.separator.
     */
    private static String getClassFilename(String name){
        StringBuffer buffer = new StringBuffer(name.length());
        int start = 0;
        int end = name.indexOf(".");
        while (end != - 1){
            buffer.append(name.substring(start, end)+ChannelFile.separator);
            start = end + 1;
            end = name.indexOf(".", start);
        }

        buffer.append(name.substring(start)+".class");
        return buffer.toString();
    }


    /**
     * Writes one record in the key=value form mergeGuide reads, closed by the blank line that
     * makes mergeGuide register it. parent_name is left empty when the parent cannot be found in
     * the registry or on disk.
     */
    public static void toGuideFormat(PrintStream out, Category c){
        out.println("name="+c.getName());
        out.println("id="+c.getID());
        out.println("description="+c.getDescription());
        out.println("keywords="+WebUtil.getString(c.getKeywords()));
        Category p = getCat(c.getParent(), false);
        out.println("parent_id="+c.getParent());
        if (p != null)
            out.println("parent_name="+p.getName());
        else
            out.println("parent_name=");
        out.println("type="+c.getType());
        out.println("creator="+c.getCreator());
        out.println();
    }

    /**
     * Writes the multi-line report that generateCats reads back; each line starts with the
     * matching TAG_ text and the whole is closed by CAT_SEPARATOR.
     */
    public static void toReportFormat(PrintStream out, Category c){
        String id = c.getID();
        out.println("Name: \t\t"+c.getName());
        out.println("ID: \t\t"+id);
        out.println("Type: \t\t"+type_description[c.getType()]);
        getCat(c.getParent(), false);
        out.println("Parent: \t"+c.getParent());
        Vector children = c.getChildren();
        if (children.size() > 0){
            out.print("Children: \t");
            for (int i = 0; i < children.size(); i++){
                if (i>0){
                    out.print(" ");
                }
                out.print(children.elementAt(i));
            }
            out.println();
        }


        // Frequency is printed in whole days: integer division turns 1.5 × ONE_DAY into 1, and
        // generateCats multiplies it back by ONE_DAY.
        out.println("Update Freq: \t"+c.getFrequency()/ONE_DAY);
        out.println("Keywords: \t"+WebUtil.getString(c.getKeywords()));
        out.println("Description: \t"+c.getDescription());
        out.println("Creator: \t"+c.getCreator());
        out.println("Instructions: \t"+c.getInstructions());
        out.println("Example: \t"+c.getExample());
        out.println("Search template: \t"+c.getSearchTemplate());
        out.println("Search field tmpl: \t"+c.getSearchFieldTemplate());
        out.println("Splash page tmpl: \t"+c.getSplashPage());
        out.println("Help file: \t"+c.getHelpFile());
        out.println("Image: \t"+c.getHTMLImage());
        out.print("Related: \t");
        Vector relatedIDs = c.getRelatedCatIDs();
        for (int i = 0; i < relatedIDs.size(); i++){
            out.print(relatedIDs.elementAt(i)+" ");
        }
        out.println();

        out.print("Sources: \t");
        // Every profile is cast to GenericProfile; selected sources are found by asking it about
        // each source ID, or about each engineID.collectionKey for engines that carry collections.
        GenericProfile profile = (GenericProfile)c.getProfile();
        Vector srcIDs = c.getSourceIDs();
        int size = srcIDs.size();
        Vector selected = new Vector();
        for (int i = 0; i < size; i++){
            String srcID = (String) srcIDs.elementAt(i);
            SearchEngine engine = SearchEngine.getSource(srcID);
            out.print(srcID+" ");
            if (engine != null){
                if (engine.getType() == SearchEngine.TYPE_ULTRASEEK){
                  Item [] items = engine.getCollections();
                  int len = items.length;
                  for (int j = 0; j < len; j ++){
                    String colID = srcID+"."+items[j].getKey();
                    if (profile.isSourceSelected(colID))
                      selected.addElement(colID);
                  }
                }
                else {
                    if (profile.isSourceSelected((String)srcIDs.elementAt(i)))
                        selected.addElement(engine.getID());
                }
            }
        }


        out.println();
        if (profile instanceof DSProfile){
            out.print("Selected sources:\t");
            for (int i = 0; i < selected.size(); i++)
                out.print(selected.elementAt(i)+" ");
            out.println();
        }
        else if (profile instanceof SLProfile){
            SearchEngine s = SearchEngine.getSource(((SLProfile)profile).
                                              getPreferredSource());
            out.println("Default source: "+((s!= null) ? s.getID(): ""));
        }

        Vector order = profile.getSiteOrder();
        out.println("Start Page:\t"+profile.getStartPage());
        out.println("Show Toolbar:\t"+ (profile.isExpanded()?"1":"0"));

        // Each site is three tab-indented lines and a blank line; generateCats adds a site at each
        // blank line inside the Sites block.
        out.println("Sites:");
        for (int i = 0; i < order.size(); i++) {
          NamedSite site = profile.getNamedSite((String)order.elementAt(i));
          if (site != null) {
            out.println("\tSite Name:\t\t"+site.name);
            out.println("\tSite URL:\t\t"+site.url);
            out.println("\tSite Description:\t"+site.description);
          }
          out.println();
        }

        out.println("End Sites:");
        // Starts with "Private" or "Public"; generateCats reads only that first word.
        out.println("Property: \t"+
                    (c.isPrivate()?"Private ":"Public ")+
                    (c.isLocal()?"Local ":"Remote ")+
                    c.getStatus()+ "("+c.getStatusString()+")"+
                    (c.isFillWithLastParameters()?" Use most recent parameter": ""));
        // The millisecond value comes before the readable date so generateCats can parse the text
        // up to the first space.
        out.println("Last Updated: \t"+c.getLastUpdateTime()+" "+
                    (new Date(c.getLastUpdateTime())).toString());
        out.println("Last Modified: \t"+c.getLastModifyTime()+" "+
                    (new Date(c.getLastModifyTime())).toString());
        out.println("==========================================================");


    }


    public static final String catReportFile = "cat_rep.txt";
    public static final String guideFilename = "guide.txt";
    private static final String HIGHLIGHT_CHANNEL_NAME = "Highlight";
    public static final String HIGHLIGHT_CHANNEL_ID = "_highlight";
    public static final String GUIDE_NAME = "More...";
    public static final String GUIDE_ID = "_guide";
    public static final String HOME_ID = "_home";
    public static final String WEB_ID = "Web";

    /**
     * Version at the head of a bundle; getUpdateFromFile rejects bundles carrying another value.
     */
    private static String CATS_VERSION = "1.0";
    /**
     * Entry tags of export bundles, shared by export and getUpdateFromFile.
     */
    private static String CATEGORY_ENTRY = "Category";
    private static String ENGINE = "Engine";
    private static String NON_EXIST = "Non-exist";
    private static String NON_MODIFIED = "Not-modified";
    private static String FILE = "File";

    /**
     * Set once by loadAll.
     */
    private static boolean loadedAll = false;

    /**
     * Line labels shared by toReportFormat and generateCats. generateCats finds them with indexOf
     * anywhere in a line and tries them in a fixed order, so the first tag in that chain that a
     * line contains decides how the line is read.
     */
    public static final String TAG_ID = "ID:";
    public static final String TAG_NAME = "Name:";
    public static final String TAG_UPDATE_FREQ = "Update Freq:";
    public static final String TAG_TYPE = "Type:";
    public static final String TAG_PARENT = "Parent:";
    public static final String TAG_CHILDREN = "Children:";
    public static final String TAG_KEYWORDS = "Keywords:";
    public static final String TAG_DESCRIPTION = "Description:";
    public static final String TAG_CREATOR = "Creator:";
    public static final String TAG_SOURCES= "Sources:";
    public static final String TAG_INSTRUCTIONS= "Instructions:";
    public static final String TAG_EXAMPLE= "Example:";
    public static final String TAG_SEARCH_TEMPLATE= "Search template:";
    public static final String TAG_SEARCH_FIELD_TEMPLATE=
      "Search field tmpl:";
    public static final String TAG_CUSTOMISE_TEMPLATE = "Customize tmpl:";

    public static final String TAG_SPLASH_PAGE = "Splash page tmpl:";
    public static final String TAG_HELP_FILE = "Help file:";
    public static final String TAG_TIPS_FILE = "Tips file:";
    public static final String TAG_IMAGE= "Image:";
    public static final String TAG_RELATED= "Related:";
    public static final String TAG_DEFAULT_SOURCE = "Default source:";
    public static final String TAG_SELECTED_SOURCES = "Selected sources:";

    public static final String TAG_SITES = "Sites:";
    public static final String TAG_END_SITES = "End Sites:";
    public static final String TAG_SITE_NAME = "Site Name:";
    public static final String TAG_SITE_URL = "Site URL:";
    public static final String TAG_SITE_DESCRIPTION = "Site Description:";

    public static final String TAG_PROPERTY= "Property:";
    public static final String TAG_START_PAGE = "Start Page:";
    //0: off, 1: on
    public static final String TAG_SHOW_TOOLBAR = "Show Toolbar:";

    public static final String TAG_LAST_MODIFIED = "Last Modified:";
    public static final String TAG_LAST_UPDATED = "Last Updated:";
    public static final String CAT_SEPARATOR =
        "==========================================================";



    //---------------------------------------------------------------------
    //main method for generate default and guide
    //---------------------------------------------------------------------

    static String option = "";
    /**
     * Relative to the working directory; generateDefault compares the data directory against this
     * tree.
     */
    static String defaultDir = ".."+File.separator+"Default";
    /**
     * Takes DIR_DATA's value when the class is initialized, before WebContext.init runs;
     * generateGuide reads it again after init.
     */
    static String guideDir = WebContext.DIR_DATA;

    /**
     * Lists the five options main accepts.
     */
    static void printUsage(){
        System.out.println("Usage:");
        System.out.println("jview ixnotia.sa.dsearch.Category -default ");
        System.out.println("jview ixnotia.sa.dsearch.Category -guide ");
        System.out.println("jview ixnotia.sa.dsearch.Category -check ");
        System.out.println("jview ixnotia.sa.dsearch.Category -generate");
        System.out.println("jview ixnotia.sa.dsearch.Category -modify");
    }

    /**
     * Runs one admin task chosen by the first argument; without one it prints usage. -generate
     * takes an optional second argument naming the report file, defaulting to
     * DIR_DATA/categories.txt. Exceptions are printed, and the process always exits with status 0.
     */
    public static void main(String args[]){
        try {

            try {
                option = args[0];
            }
            catch (Exception e){
                printUsage();
                System.exit(0);
            }

            if (option.equals("-default")){
                generateDefault();
            }
            else if (option.equals("-guide")) {
                generateGuide();
            }
            else if (option.equals("-check")) {
                checkAllCats();
            }
            else if (option.equals("-generate")){
                String filename = WebContext.DIR_DATA+
                    File.separator+"categories.txt";
                try{
                   filename = args[1];
                }
                catch (Exception e){}
                generateCats(filename);
            }
            else if (option.equals("-modify")){
                modifyCats();
            }
            else
            {
                System.out.println("Invalid options");
                printUsage();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        System.exit(0);
    }

    /**
     * Writes guide.txt: a header record with the server-wide settings converted from milliseconds
     * to seconds and the first line of promo.txt, then one record per public, loaded category in
     * name order. A missing promo.txt leaves the promo value empty.
     */
    static void generateGuide() throws IOException {
        WebContext.init();
        guideDir = WebContext.DIR_DATA;
        File dir = new File(guideDir);
        if (!dir.exists())
          dir.mkdir();

        File guideFile = new File(guideDir+
                                  File.separator+guideFilename);
        String promo = "";
        try {
          DataInputStream in = new DataInputStream
            (new FileInputStream(guideDir+
                                 File.separator+
                                 "promo.txt"));
          promo = in.readLine();
          in.close();
        }
        catch (IOException e){
        }

        try {
            PrintStream out = new PrintStream(new FileOutputStream(guideFile));
            Vector catIDs = getCategories(true);

            // Dividing by 1000 undoes mergeGuide's multiplication: 86400000 is written as 86400
            // and read back as 86400000.
            out.println("update_frequency="+
                        (WebContext.guideUpdateFrequency/1000));
            out.println("timeout="+(WebContext.adTimeout/1000));
            out.println("idle_time="+(WebContext.idle_time/1000));
            out.println("promo="+promo);
            // This blank line ends the header record; mergeGuide finds no plain ID in it and
            // registers nothing.
            out.println();

            for (int i = 0; i < catIDs.size(); i ++){
                Category c = getCat((String)catIDs.elementAt(i), true);
                if (c!=null && !c.isPrivate() && c.isLoaded())
                    Category.toGuideFormat(out, c);
            }
            out.close();
        }
        catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Checks the default user's categories, plus Web, against the defaultDir tree. It lists
     * categories, category files and sources missing there, entries there that are not used,
     * counts categories and sources, and prints the parsers the used engines need. Only loaded
     * categories are checked; missing or unloaded IDs are printed as absent.
     */
    static void generateDefault() throws IOException {
        WebContext.init();
        Vector v = WebContext.defaultUserProfile.getCategoryList();
        if (!v.contains(WEB_ID))
            v.addElement(WEB_ID);
        else
            System.out.println("default contains Web category");
        int j, k;
        int srcCount = 0;
        int catCount = 0;
        Vector usedParsers = new Vector();
        Vector usedSources = new Vector();
        Vector catsNoDefaultFile = new Vector();
        Vector defaultFileMissing = new Vector();
        Vector filesNotUsed = new Vector();

        for (j = 0; j < v.size(); j++){
            String id = (String)v.elementAt(j);
            Category c = Category.getCat(id, true);
            if (c!=null && c.isLoaded()){
                Vector srcIDs = c.getSourceIDs();
                for (k = 0; k < srcIDs.size(); k++){
                    String srcID = (String)srcIDs.elementAt(k);
                    File from = new File(WebContext.DIR_DATA+
                                         File.separator+
                                         "sources"+
                                         File.separator+srcID);
                    SearchEngine engine = SearchEngine.getSource(srcID);
                    if (engine != null){
                        WebUtil.insertInOrder(usedSources, srcID);
                        String p = engine.getInputParser();
                        if (p.length()>0){
                            WebUtil.insertInOrder(usedParsers, p);
                        }

                        p = engine.getParser();
                        if (p.length()>0){
                            WebUtil.insertInOrder(usedParsers, p);
                        }
                        // srcCount counts each use, so a source shared by two categories counts
                        // twice while usedSources holds it once.
                        srcCount++;
                    }
                    else
                        System.out.println("\t1234 Non exist source: "+srcID);
                      
                }
                File dir = new File(WebContext.DIR_DATA+
                                     File.separator+
                                     "categories"+File.separator+id);
                // A category without its own directory in the default tree is listed once and its
                // files are not compared.
                File defaultFile = new File(defaultDir+
                                     File.separator+
                                     "categories"+File.separator+id);
                if (!defaultFile.exists()){
                    WebUtil.insertInOrder(catsNoDefaultFile, id);
                }
                else {
                    String [] fileNames = dir.list();
                    if (fileNames != null){
                        for (k = 0; k < fileNames.length; k++){
                            defaultFile = new File(defaultDir+
                                     File.separator+
                                     "categories"+File.separator+id+
                                     File.separator+fileNames[k]);
                            if (!defaultFile.exists()){
                                WebUtil.insertInOrder(
                                    defaultFileMissing,
                                    id+File.separator+fileNames[k]);
                            }
                        }
                    }
                    String [] defaultFileNames = (new File(defaultDir+
                                     File.separator+
                                     "categories"+File.separator+id))
                                     .list();
                    if (defaultFileNames != null){
                        StringBuffer sb = new StringBuffer();
                        sb.append(WebContext.DIR_DATA+
                                     File.separator+
                                     "categories"+File.separator+id+
                                     File.separator);

                        for (k = 0; k < defaultFileNames.length; k++){
                            if (!(new File(sb.toString()+defaultFileNames[k]))
                                .exists()){
                                WebUtil.insertInOrder(
                                   filesNotUsed,
                                   id+File.separator+defaultFileNames[k]);
                            }
                        }
                    }
                }
                catCount++;
            }
            else System.out.println("\t1234 Non exist category: "+id);
        }

        if (catsNoDefaultFile.size() > 0){
            System.out.println
                ("---------------------------------------------------------------------");
            System.out.println
                ("Default categories missing in VSS default: ("+
                 catsNoDefaultFile.size()+")");
            for (j = 0; j < catsNoDefaultFile.size(); j++)
                System.out.println("\t"+catsNoDefaultFile.elementAt(j));
        }

        System.out.println("---------------------------------------------------------------------");
        System.out.println("Non default categories, but in VSS default: ");
        String [] names2 = (new File(defaultDir+
                                     File.separator+
                                     "categories"+File.separator)).list();
        if (names2 != null){
            for (j = 0; j<names2.length; j++){
                if (v.contains(names2[j]) == false)
                    System.out.println("\t"+names2[j]);
            }
        }


        if (defaultFileMissing.size() > 0){
            System.out.println
               ("---------------------------------------------------------------------");
            System.out.println
               ("Categorie files missing in VSS default: ("+
                 defaultFileMissing.size()+")");
            for (j = 0; j < defaultFileMissing.size(); j++)
                System.out.println("\t"+defaultFileMissing.elementAt(j));
        }

        if (filesNotUsed.size() > 0){
            System.out.println
               ("---------------------------------------------------------------------");
            System.out.println
               ("Categorie files not used, but in VSS default: ("+
                 filesNotUsed.size()+")");
            for (j = 0; j < filesNotUsed.size(); j++)
                System.out.println("\t"+filesNotUsed.elementAt(j));
        }


        System.out.println
           ("---------------------------------------------------------------------");
        System.out.println("Sources missing in VSS default: ");
        for (j = 0; j < usedSources.size(); j++){
            if (!(new File(defaultDir+
                           File.separator+
                           "sources"+File.separator+usedSources.elementAt(j)))
                 .exists())
                System.out.println("\t"+usedSources.elementAt(j));
        }
        String [] names1 = (new File(defaultDir+
                                     File.separator+
                                     "sources"+File.separator)).list();
        if (names1 != null){
            System.out.println
              ("---------------------------------------------------------------------");
            System.out.println("Sources not used but in VSS default: ");
            for (j = 0; j<names1.length; j++){
                if (usedSources.contains(names1[j]) == false)
                    System.out.println("\t"+names1[j]);
            }
        }

        System.out.println
           ("---------------------------------------------------------------------");
        System.out.println("Total default categories: "+catCount+
                           " total sources used: "+srcCount);

        System.out.println
           ("---------------------------------------------------------------------");
        System.out.println("Required parsers: (total: "+
                           usedParsers.size()+")");
        for (j = 0; j < usedParsers.size(); j++){
            System.out.println(usedParsers.elementAt(j));
        }
    }

    /**
     * Checks all categories against the settings modifyCats applies, a one-day frequency and the
     * fixed creator string, and prints the differences. It also reports start pages that do not
     * fit the type, search-link categories without an existing preferred source,
     * distributed-search ones with no existing selected source, unknown source IDs, unused sources
     * and engines without a home page, then prints totals.
     */
    static void checkAllCats() throws IOException {
        WebContext.init();

        int i, j, k;
        int type;
        int ds = 0, sl = 0, content = 0, folder = 0;
        Vector usedParsers = new Vector();
        Vector usedSources = new Vector();
        Vector nonExistSources = new Vector();
        Vector catsNoDefaultSource = new Vector();


        Vector catIDs = getCategories(true);
        for (j = 0; j < catIDs.size(); j++){
            String id = (String)catIDs.elementAt(j);
            Category c = Category.getCat(id, true);
            GenericProfile profile = (GenericProfile)c.getProfile();
            if (c.getFrequency() != ONE_DAY)
                System.out.println(c.getName()+" [" + id+
                                   "] update frequency: "+
                                   c.getFrequency()/ONE_DAY);
            if (!c.getCreator().equals("express-update.example"))
                System.out.println(c.getName()+" [" + id+
                                   "] creator: "+c.getCreator());

            Vector srcIDs = c.getSourceIDs();
            for (k = 0; k < srcIDs.size(); k++){
                String srcID = (String)srcIDs.elementAt(k);
                SearchEngine engine = SearchEngine.getSource(srcID);
                if (engine != null){
                    WebUtil.insertInOrder(usedSources, srcID);
                    String p = engine.getInputParser();
                    if (p.length()>0){
                        WebUtil.insertInOrder(usedParsers, p);
                    }

                    p = engine.getParser();
                    if (p.length()>0){
                        WebUtil.insertInOrder(usedParsers, p);
                    }
                }
                else
                    WebUtil.insertInOrder(nonExistSources, srcID);
            }

            type = c.getType();
            if (type == TYPE_SEARCH_LINK){
                if (!profile.getStartPage().equals("_search"))
                  System.out.println(c.getName()+" [" + id+"] start page: "+
                                     profile.getStartPage());

                String srcID =  ((SLProfile)profile).getPreferredSource();
                if (srcID == null || srcID.length() == 0){
                    WebUtil.insertInOrder(catsNoDefaultSource, id);
                }
                else {
                    if (SearchEngine.getSource(srcID) == null){
                        WebUtil.insertInOrder(catsNoDefaultSource, id);
                    }
                }
                sl++;
            }
            else if (type == TYPE_DS ) {
                if (!profile.getStartPage().equals("_search"))
                  System.out.println(c.getName()+" [" + id+"] start page: "+
                                     profile.getStartPage());

                Vector selSrcs = ((DSProfile)profile).getSelectedSources();
                int cnt = 0;

                for (int m = 0; m < selSrcs.size(); m ++)
                    if (SearchEngine.getSource(
                      (String)selSrcs.elementAt(m)) != null)
                        cnt++;

                // cnt counts selected sources that still exist; zero puts the category on the
                // no-default list.
                if (cnt == 0){
                    WebUtil.insertInOrder(catsNoDefaultSource, id);
                }

                ds++;
            }
            else if (type == TYPE_CONTENT)  {
                if (!profile.getStartPage().equals("_splash"))
                  System.out.println(c.getName()+" [" + id+"] start page: "+
                                     profile.getStartPage());
                content++;
            }
            else if (type == TYPE_FOLDER)  {
                folder++;
            }
        }

        // v gathers installed sources that no category uses.
        Vector v = new Vector();
        System.out.println
           ("---------------------------------------------------------------------");
        System.out.println("Source without home page:");
        String [] srcIDs = SearchEngine.getAllSourceIDs();
        for (i = 0; i < srcIDs.length; i ++){
            if (!usedSources.contains(srcIDs[i]))
                WebUtil.insertInOrder(v, srcIDs[i]);

            SearchEngine engine = SearchEngine.getSource(srcIDs[i]);
            if (engine.getHome().length() == 0)
                System.out.println((engine.getMethod()==SearchEngine.POST?"POST":"GET")+
                                    " "+engine.getName()+" ["+engine.getID()+"]");
        }

        System.out.println("Required parsers: ("+usedParsers.size()+")");
        for (i = 0; i < usedParsers.size(); i++)
            System.out.println("\t"+usedParsers.elementAt(i));


        if (catsNoDefaultSource.size() > 0){
            System.out.println
                ("---------------------------------------------------------------------");
            System.out.println
                ("Categories without default source(s): ("+
                 catsNoDefaultSource.size()+")");
            for (k = 0; k < catsNoDefaultSource.size(); k++){
                String catID = (String)catsNoDefaultSource.elementAt(k);
                Category c = getCat(catID, true);
                System.out.println("\t"+c.getName()+"\t["+catID+"]");
            }
        }


        if (nonExistSources.size() > 0){
            System.out.println
            ("---------------------------------------------------------------------");
            System.out.println
                ("Source IDs used in category configuration, but do not  exist: ("+
                 nonExistSources.size()+")");
            System.out.println
                ("Possible cause: not checked in OR removed.");
            for (k = 0; k < nonExistSources.size(); k++)
                System.out.println("\t["+nonExistSources.elementAt(k)+"]");
        }

        if (v.size() > 0){
            System.out.println("---------------------------------------------------------------------");
            System.out.println("The following sources are in VSS, but not used: ("+v.size()+")");
            for (i = 0; i < v.size(); i ++){
                String srcID = (String)v.elementAt(i);
                SearchEngine engine = SearchEngine.getSource(srcID);
                System.out.println("\t"+engine.getName()+"\t["+srcID+"]");
            }
        }

        // The total adds used, unused and unknown IDs; an unknown ID appears only in
        // nonExistSources.
        i = (usedSources.size() + v.size() + nonExistSources.size());
        System.out.println("---------------------------------------------------------------------");
        System.out.println("Total sources checked: "
                           +i);
        System.out.println("\tUsed:\t\t"+usedSources.size());
        System.out.println("\tNot Used:\t"+v.size());
        System.out.println("\tNon-exist:\t"+nonExistSources.size());

        System.out.println("---------------------------------------------------------------------");
        System.out.println("Total categories checked: "+
                           catIDs.size());
        System.out.println("\tFolders:\t"+folder);
        System.out.println("\tDistributed Search:\t"+ds);
        System.out.println("\tSearch Link:\t\t"+sl);
        System.out.println("\tContent:\t"+content);
    }

    /**
     * Builds categories from a report made by toReportFormat: each tagged line sets a field of the
     * current category, and each CAT_SEPARATOR line saves it, if it has an ID and a name, with the
     * times read from the report, then starts a new one. The Type line must come before the
     * profile lines (Sites, Default source, Selected sources, Start Page, Show Toolbar), because
     * the profile comes from setType.
     */
    static void generateCats(String filename)throws IOException{
        WebContext.init();

        String line = null;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(filename));
            Category cur = new Category();
            GenericProfile profile = null;

            while ((line=in.readLine())!=null){
                int index;

                if ((index=line.indexOf(CAT_SEPARATOR))!= -1){
                    if (cur.getID().length() > 0 && cur.getName().length() > 0)
                        cur.save(false);
                    cur = new Category();
                    continue;
                }

                if ((index=line.indexOf(TAG_NAME))!= -1){
                    // setName registers the category at once under its current ID, which is ""
                    // until the ID line arrives; setID then moves the entry to the real ID. The
                    // report writes Name before ID.
                    cur.setName(line.substring(index+TAG_NAME.length()).trim());
                    continue;
                }

                if ((index=line.indexOf(TAG_ID))!= -1){
                    cur.setID(line.substring(index+TAG_ID.length()).trim());
                    continue;
                }

                // ID comes before Type in the report, so setType hands the new profile the right
                // ID.
                if ((index=line.indexOf(TAG_TYPE))!= -1){
                    String s =
                    line.substring(index+TAG_TYPE.length()).trim();
                    int i;
                    // Finds the type by its description: "Search Link" gives 1. An unknown name is
                    // printed and leaves the type and profile as they were.
                    for (i=0; i < type_description.length &&
                           !type_description[i].equals(s); i++);

                    if (i == type_description.length) {
                        System.out.println("Invalid: "+s);
                    }
                    else
                        cur.setType(i);

                    profile = (GenericProfile)cur.getProfile();
                    continue;
                }

                if ((index=line.indexOf(TAG_PARENT))!= -1){
                    cur.setParent(line.substring(index+TAG_PARENT.length()).
                                  trim());
                    continue;
                }

                if ((index=line.indexOf(TAG_CHILDREN))!= -1){
                    String s =
                    line.substring(index+TAG_CHILDREN.length()).trim();
                    StringTokenizer st = new StringTokenizer(s, " ");
                    while (st.hasMoreTokens()){
                        cur.addChild(st.nextToken());
                    }
                    continue;
                }

                if ((index=line.indexOf(TAG_UPDATE_FREQ))!= -1){
                    String s =
                    line.substring(index+TAG_UPDATE_FREQ.length()).trim();
                    try {
                        // Days back to stored units: "7" becomes 7 × ONE_DAY; a value that is not
                        // a number is printed and the frequency is kept.
                        cur.setFrequency(Long.parseLong(s)*ONE_DAY);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    continue;
                }

                if ((index=line.indexOf(TAG_KEYWORDS))!= -1){
                    cur.setKeywords(line.substring(index+TAG_KEYWORDS.length()).
                                  trim());
                    continue;
                }

                if ((index=line.indexOf(TAG_DESCRIPTION))!= -1){
                    cur.setDescription(line.substring(index+TAG_DESCRIPTION.length()).
                                  trim());
                    continue;
                }

                if ((index=line.indexOf(TAG_CREATOR))!= -1){
                    cur.setCreator(line.substring(index+TAG_CREATOR.length()).
                                  trim());
                    continue;
                }

                if ((index=line.indexOf(TAG_INSTRUCTIONS))!= -1){
                    cur.setInstructions(line.substring(index+TAG_INSTRUCTIONS.length()).
                                  trim());
                    continue;
                }

                if ((index=line.indexOf(TAG_EXAMPLE))!= -1){
                    cur.setExample(line.substring(index+TAG_EXAMPLE.length()).
                                  trim());
                    continue;
                }

                if ((index=line.indexOf(TAG_SEARCH_TEMPLATE))!= -1){
                    cur.setSearchTemplate(line.substring(index+TAG_SEARCH_TEMPLATE.
                                                     length()).
                                  trim());
                    continue;
                }

                if ((index=line.indexOf(TAG_SEARCH_FIELD_TEMPLATE))!= -1){
                    cur.setSearchFieldTemplate(
                        line.substring(
                        index+TAG_SEARCH_FIELD_TEMPLATE.length()).trim());
                    continue;
                }

                if ((index=line.indexOf(TAG_SPLASH_PAGE))!= -1){
                    cur.setSplashPage(
                        line.substring(
                        index+TAG_SPLASH_PAGE.length()).trim());
                    continue;
                }

                if ((index=line.indexOf(TAG_HELP_FILE))!= -1){
                    cur.setHelpFile(
                        line.substring(
                        index+TAG_HELP_FILE.length()).trim());
                    continue;
                }

                if ((index=line.indexOf(TAG_IMAGE))!= -1){
                    cur.setHTMLImage(line.substring(index+TAG_IMAGE.length()).
                                  trim());
                    continue;
                }


                if ((index=line.indexOf(TAG_RELATED))!= -1){
                    String s =
                    line.substring(index+TAG_RELATED.length()).trim();
                    StringTokenizer st = new StringTokenizer(s, " ");
                    while (st.hasMoreTokens()){
                        cur.addRelatedCat(st.nextToken());
                    }
                    continue;
                }

                if ((index=line.indexOf(TAG_SOURCES))!= -1){
                    String s =
                    line.substring(index+TAG_SOURCES.length()).trim();
                    StringTokenizer st = new StringTokenizer(s, " ");
                    while (st.hasMoreTokens()){
                        cur.addSource(st.nextToken());
                    }
                    continue;
                }

                if ((index=line.indexOf(TAG_LAST_MODIFIED))!= -1){
                    String s =
                    line.substring(index+TAG_LAST_MODIFIED.length()).trim();
                    // Only the number before the first space is used; false leaves the update time
                    // to the Last Updated line.
                    cur.setModifiedTime(Long.parseLong(s.substring(0, s.indexOf(" "))), false);
                    continue;
                }

                if ((index=line.indexOf(TAG_LAST_UPDATED))!= -1){
                    String s =
                    line.substring(index+TAG_LAST_UPDATED.length()).trim();
                    cur.setLastUpdateTime(Long.parseLong(s.substring(0, s.indexOf(" "))));
                    continue;
                }

                if ((index=line.indexOf(TAG_PROPERTY))!= -1){
                    String s =
                    line.substring(index+TAG_PROPERTY.length()).trim();
                    // Private when the first word is "Private"; the local and status words that
                    // follow are not applied.
                    cur.setPrivate(s.substring(0, s.indexOf(" ")).equals("Private"));
                    continue;
                }

                // Reads site lines until End Sites:, adding and selecting a site at each blank
                // line that follows a name and URL, then clearing the three fields for the next
                // site.
                if ((index=line.indexOf(TAG_SITES))!= -1){
                  String desc = "";
                  String url = "";
                  String name = "";

                  while ((line=in.readLine())!=null){
                    int j;
                    if (line.length() == 0) {
                      if (name.length() > 0 && url.length() > 0) {
                        profile.addSite(name, url, desc);
                        profile.selectSite(name);
                      }
                      desc = "";
                      url = "";
                      name = "";
                      continue;
                    }

                    if ((j = line.indexOf(TAG_END_SITES))!= -1){
                      break;
                    }

                    if ((j = line.indexOf(TAG_SITE_NAME))!= -1){
                      name = line.substring(j+TAG_SITE_NAME.length()).trim();
                      continue;
                    }

                    if ((j = line.indexOf(TAG_SITE_URL))!= -1){
                      url = line.substring(j+TAG_SITE_URL.length()).trim();
                      continue;
                    }

                    if ((j = line.indexOf(TAG_SITE_DESCRIPTION))!= -1){
                      desc = line.substring(j+TAG_SITE_DESCRIPTION.length()).trim();
                      continue;
                    }

                    System.out.println("Ignore: "+line);
                  }

                  continue;
                }

                if ((index=line.indexOf(TAG_DEFAULT_SOURCE))!= -1){
                  String source =
                    line.substring(index+TAG_DEFAULT_SOURCE.length()).trim();
                  // Default source applies only to search-link profiles, and Selected sources
                  // below only to distributed-search profiles; other types ignore these lines.
                  if (profile instanceof SLProfile)
                    ((SLProfile)profile).setPreferredSource(source);
                  continue;
                }

                if ((index=line.indexOf(TAG_SELECTED_SOURCES))!= -1){
                  String list =
                    line.substring(index+TAG_SELECTED_SOURCES.length()).trim();

                  if (profile instanceof DSProfile){
                    StringTokenizer st = new StringTokenizer(list, " ");
                    while (st.hasMoreTokens())
                      profile.selectSource(st.nextToken());
                  }

                  continue;
                }

                if ((index=line.indexOf(TAG_START_PAGE))!= -1){
                  profile.setStartPage(
                    line.substring(index+TAG_START_PAGE.length()).trim());
                  continue;
                }

                if ((index=line.indexOf(TAG_SHOW_TOOLBAR))!= -1){
                  profile.setExpanded(
                    line.substring(index+TAG_SHOW_TOOLBAR.length()).
                    trim().
                    equals("1"));
                  continue;
                }

                // Lines matching no tag, blank lines among them, are printed and dropped.
                System.out.println("Ignore: "+line);
            }
        }
        catch (IOException e){
            e.printStackTrace();
        }
        finally{
            if (in != null){
                in.close();
            }
        }
    }


    /**
     * setLocalAll runs first because the later steps touch only local categories, and only loaded
     * categories become local. Frequency then becomes ONE_DAY, the creator the fixed host string
     * and the start pages follow the type, and saveAll writes everything to disk.
     */
    static void modifyCats() throws IOException {
        WebContext.init();

        setLocalAll();
        setUpdateFrequencyAll(ONE_DAY); //1 day
        setCreatorAll("express-update.example");
        setStartPageAll();

        saveAll();
    }
}
