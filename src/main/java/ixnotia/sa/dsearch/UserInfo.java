/*
 * Keeps the server's user accounts. Each UserInfo holds one person's names, id, admin flag and
 * salted password hash, and static methods manage the shared list loaded from admin/users.txt
 * under the data directory. Every static accessor first calls getAllUsers, which loads the file
 * lazily and reloads it after a failed read. users keeps the id order and users_table maps each id
 * to its record, so the two must be changed together. Changes live only in memory until
 * saveUserDataFile rewrites the file.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.WebContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class UserInfo {

    private String lastName;
    private String firstName;
    public String id;
    private boolean admin;
    // "salt:hash" in hex, as setPassword makes it; never the password itself
    private String password;

    private static final String userDataFilename = "users.txt";

    /**
     * The password is stored exactly as given, so callers pass an already hashed "salt:hash"
     * value, as parseLine does; setPassword is the way to set a plain one.
     */
    public UserInfo(String lastName, String firstName, String id, boolean admin, String password) {
	this.lastName = lastName;
	this.firstName = firstName;
	this.id = id;
	this.admin = admin;
	this.password = password;
    }

    public synchronized String getPassword() {
	return password;
    }

    /**
     * Each call draws a fresh salt, so setting the same password twice gives two different stored
     * strings.
     */
    public synchronized void setPassword(String password) {
	this.password = hash(password, null);
    }

    public synchronized void setAdmin(boolean admin) {
	this.admin = admin;
    }

    public synchronized boolean isAdmin() {
	return admin;
    }

    public synchronized String getLastName() {
	return lastName;
    }

    public synchronized void setLastName(String lastName) {
	this.lastName = lastName;
    }

    public synchronized String getFirstName() {
	return firstName;
    }

    public synchronized void setFirstName(String firstName) {
	this.firstName = firstName;
    }

    /**
     * Same as a file line: the password as its salted hash.
     */
    public String toString() {
	return lastName + "," + firstName + "," + id + "," + (admin ? "1" : "0") + "," + password;
    }

    /**
     * Orders by last name, then first name, then id, but equal ids compare as 0 whatever the
     * names; updateUser depends on this for its sorted insert. Example: ("Lee","Ann","a2") sorts
     * before ("Lee","Bob","a1") because first names decide before ids.
     */
    public int compareTo(UserInfo userInfo) {
	if (id.equals(userInfo.id)) {
	    return 0;
	}
	else {
	    int temp = lastName.compareTo(userInfo.lastName);
	    if (temp != 0) {
		return temp;
	    }
	    else {
		temp = firstName.compareTo(userInfo.firstName);
		if (temp != 0) {
		    return temp;
		}
		else {
		    return id.compareTo(userInfo.id);
		}
	    }
	}
    }

    public boolean equals(Object obj) {
	if (obj == null) {
	    return false;
	}
	else if (obj instanceof UserInfo) {
	    return id.equals(((UserInfo)obj).id);
	}
	else {
	    return false;
	}
    }

    private static Vector users = null;
    private static Hashtable users_table = null;
    // true while the users file exists but could not be read
    private static boolean readFailed = false;
    private static int LABEL_HOME_UPDATE_TIME = 0;

    /**
     * The first call, and each call after an unreadable file, reads the file again; otherwise the
     * cached vector of ids is returned as it is.
     */
    public static synchronized Vector getAllUsers() {
	if (users == null || readFailed) {
	    readUserDataFile();
	}
	return users;
    }

    public static synchronized UserInfo getUserInfo(String userID) {
	getAllUsers();
	return (UserInfo)users_table.get(userID);
    }

    public static synchronized int getNumberOfUsers() {
	getAllUsers();
	return users.size();
    }

    public static synchronized String getDefaultUserID() {
	if (getNumberOfUsers() > 0) {
	    return (String)users.elementAt(0);
	}
	else {
	    return null;
	}
    }

    private static synchronized void readUserDataFile() {
	users = new Vector();
	users_table = new Hashtable();
	File file = new File(WebContext.DIR_DATA + File.separator + "admin" + File.separator + userDataFilename);
	try {
	    // Reloads from scratch: users holds the ids in file order and users_table maps each id to
	    // its UserInfo. A missing file leaves both empty. If an existing file cannot be read, both
	    // stay empty for now, the next access reads it again, and saveUserDataFile leaves it alone.
	    DataInputStream dis = new DataInputStream(new FileInputStream(file));
	    String line;
	    UserInfo userInfo;
	    while ((line = dis.readLine()) != null) {
		userInfo = parseLine(line);
		if (userInfo != null) {
		    users.addElement(userInfo.id);
		    users_table.put(userInfo.id, userInfo);
		}
	    }
	    dis.close();
	    readFailed = false;
	}
	catch (IOException e) {
	    readFailed = file.exists();
	}
    }

    /**
     * Splits on the first three commas for last name, first name and id, and reads the fourth
     * field as the admin flag, where "1" means admin and anything else does not. All the rest is
     * the password. A line with fewer than four commas makes indexOf return -1, substring throws,
     * and the line is dropped as null. Example: "Lee,Ann,ann,1,ab12:9f03" gives an admin with id
     * "ann".
     */
    private static UserInfo parseLine(String line) {
	try {
	    int index = line.indexOf(",");
	    String lastName = line.substring(0, index);

	    int lastIndex = index;
	    index = line.indexOf(",", lastIndex + 1);
	    String firstName = line.substring(lastIndex + 1, index);

	    lastIndex = index;
	    index = line.indexOf(",", lastIndex + 1);
	    String userID = line.substring(lastIndex + 1, index);

	    lastIndex = index;
	    index = line.indexOf(",", lastIndex + 1);
	    boolean admin = line.substring(lastIndex + 1, index).equals("1");

	    String password = line.substring(index + 1);
	    // A line written before passwords were hashed holds WebUtil.encrypt's hex, which has no ':'.
	    if (password.indexOf(':') < 0) {
		// The rehashed value stays in memory only until saveUserDataFile writes it back.
		password = hash(WebUtil.decrypt(password), null);
	    }
	    return new UserInfo(lastName, firstName, userID, admin, password);
	}
	catch (Exception e) {
	    return null;
	}
    }

    private static int LABEL_PORT = 1;
    private static int LABEL_USERS = 2;
    public static int SUCCESS;

    /**
     * Does nothing when the list was never loaded or the last read failed, so an unreadable file
     * is not overwritten with an empty list. Otherwise it rewrites the whole file in list order,
     * one line per user in the toString layout.
     */
    public static synchronized void saveUserDataFile() {
	if (users == null || readFailed) {
	    return;
	}
	try {
	    PrintStream out = new PrintStream(new FileOutputStream(WebContext.DIR_DATA + File.separator + "admin" + File.separator + userDataFilename));
	    UserInfo userInfo;
	    for (int i = 0; i < users.size(); i++) {
		userInfo = getUserInfo((String)users.elementAt(i));
		out.println(userInfo.lastName + "," + userInfo.firstName + "," + userInfo.id + "," + (userInfo.admin ? "1" : "0") + "," + userInfo.password);
	    }
	    out.close();
	}
	catch (IOException e) {
	}
    }

    /**
     * The old entry is dropped without touching its profile files. The record then goes in before
     * the first entry that compares greater, so the list stays ordered if it was ordered before.
     * Example: with Adams, Lee and Young, Adams compares lower and Lee higher, so a new Kim lands
     * at index 1.
     */
    public static synchronized void updateUser(UserInfo userInfo) {
	getAllUsers();

	removeUser(userInfo.id, false);

	int index = 0;
	while (index < users.size() && getUserInfo((String)users.elementAt(index)).compareTo(userInfo) <= 0) {
	    index++;
	}
	users.insertElementAt(userInfo.id, index);
	users_table.put(userInfo.id, userInfo);
    }

    /**
     * An unknown id leaves both collections unchanged. With removeProfile, the file named by the
     * id and its .htm page are deleted only when their canonical paths lie inside the profile
     * directory, so an id that resolves outside it deletes nothing.
     */
    public static synchronized void removeUser(String userID, boolean removeProfile) {
	getAllUsers();
	users.removeElement(userID);
	users_table.remove(userID);
	if (removeProfile) {
	    File profileDir = new File(WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_PROFILE);
	    File profileFile = new File(WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_PROFILE + File.separator + userID);
	    File profilePage = new File(WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_PROFILE + File.separator + userID + ".htm");
	    if (isInsideFolder(profileDir, profileFile)) {
		profileFile.delete();
	    }
	    if (isInsideFolder(profileDir, profilePage)) {
		profilePage.delete();
	    }
	}
    }

    /**
     * A separator is appended to the folder path so that a sibling such as "profiles2/x" does not
     * pass as inside "profiles". An I/O error counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
	try {
	    String base = folder.getCanonicalPath();
	    if (!base.endsWith(File.separator)) {
		base = base + File.separator;
	    }
	    return file.getCanonicalPath().startsWith(base);
	}
	catch (IOException e) {
	    return false;
	}
    }

    public static synchronized boolean userExist(String userID) {
	getAllUsers();
	if (users_table.get(userID) == null) {
	    return false;
	}
	else {
	    return true;
	}
    }

    public static int UPDATED = 1;
    public static int COMPLETED = 2;
    public static int ERROR_USERNAME_INVALID = -1;
    public static int ERROR_USERNAME_NON_EXIST = -2;
    public static int ERROR_PASSWORD = -3;
    public static int ERROR_NO_MATCH = -4;
    public static int ERROR_USERNAME_ALREADY_EXIST = -5;
    public static int ERROR_OLD_PASSWORD_INCORRECT = -6;
    public static int ERROR_CANNOT_REMOVE_SELF = -7;
    public static int ERROR_CANNOT_REMOVE_ADMIN_ACCESS = -8;
    public static int ERROR_FIELDS_NOT_FILLED = -9;
    public static int ERROR_PROCESSING = -10;
    public static int ERROR_NO_COOKIE = -11;
    public static int ERROR_INVALID_EMAIL = -12;

    public static int isValid(String username, String password) {
	if (username == null) {
	    return ERROR_USERNAME_INVALID;
	}
	if (password == null) {
	    return ERROR_PASSWORD;
	}

	if (!WebUtil.isValidUserName(username)) {
	    return ERROR_USERNAME_INVALID;
	}

	UserInfo userInfo = getUserInfo(username);
	if (userInfo == null) {
	    return ERROR_USERNAME_NON_EXIST;
	}

	String stored = userInfo.getPassword();
	// The salt is the text before ':' in the stored value. The given password is hashed with it,
	// and MessageDigest.isEqual compares the whole strings in time that does not depend on where
	// they differ.
	if (MessageDigest.isEqual(stored.getBytes(), hash(password, stored.substring(0, stored.indexOf(':'))).getBytes())) {
	    // SUCCESS is never assigned, so it holds 0, apart from every negative error code.
	    return SUCCESS;
	}
	else {
	    return ERROR_PASSWORD;
	}
    }

    /**
     * Returns salt + ":" + the PBKDF2 hash of password under that salt, in hex. A null salt takes
     * a new random one.
     */
    private static String hash(String password, String salt) {
	try {
	    if (salt == null) {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		// Hex without leading zeros, so the salt can be shorter than 32 characters; its text
		// bytes, not the random bytes, feed PBKDF2.
		salt = new BigInteger(1, bytes).toString(16);
	    }
	    // 100000 iterations and a 256-bit key. isValid passes the stored salt text back in, so
	    // both sides derive and format the hash identically.
	    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 100000, 256);
	    return salt + ":" + new BigInteger(1, SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded()).toString(16);
	}
	catch (GeneralSecurityException e) {
	    throw new RuntimeException(e.toString());
	}
    }
}
