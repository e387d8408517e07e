package kmy.net.ftpd;

import java.io.File;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An object representing an FTPDUser, user's name and password.
 *
 * Each FTPDUser object accesses its files as VirtualFile objects.
 *
 * Authentification can be customized overloading verifyPassword,
 * verifyReadAccess and verifyWriteAccess methods.
 */
public class FTPDUser implements Serializable {
    /**
     * prefix is prepended verbatim to every requested path and to home in the containment check;
     * it is empty by default.
     */
    String name, password;
    String home;
    boolean homeOnly;
    String prefix="";

    public FTPDUser() { }

    /**
     *
     * @param name The user name.
     * @param password The user password.
     * @param home The user home directory.
     * @param homeOnly flag if the user is restricted to the home directory.
     */
    public FTPDUser(String name,String password,String home,boolean homeOnly) {
        this.name=name;
        this.password=password;
        this.home=home;
        this.homeOnly=homeOnly;
    }

    /**
     * Set the prefix for the path.
     */
    public void setPrefix(String prefix) { this.prefix = prefix; }
    /**
     *  Return the current prefix.
     */
    public String getPrefix() { return prefix; }
    /**
     * Return user's name.
     */
    public final String getName() { return name; }
    /**
     * Return user's home directory.
     */
    public String getHome() { return home; }
    /**
     * Returns user's home directory if the authentification process succeeds
     * or returns null if the user is not authentificated.
     *
     * @param preliminaryPassword the supplied password; a leading "-" is ignored.
     * @param salt not used.
     */
    public String verifyPassword(String preliminaryPassword,String salt) {
        // Accepts the password as given or with one leading "-" removed, so "-secret" matches a
        // stored "secret".
        if (password.equals(preliminaryPassword) ||
            (preliminaryPassword.startsWith("-") && password.equals(preliminaryPassword.substring(1)))) {
            return home;
        } else {
            return null;
        }
    }

    /**
     * Returns a VirtualObject for the given path of this user.
     * @param path The path name.
     */
    public VirtualObject produceObject(String path,FTPDaemon server) throws FTPDException {
        // Only paths starting with "/.." are refused here. The prefix is joined as a plain string,
        // so prefix "ftp" and path "/pub" give "ftp/pub".
        if (path.startsWith("/..")) throw new FTPDException("Invalid access: "+path);
        return new VirtualFile(prefix+path,this,false,server);
    }

    /**
     * Returns true if the user has permission to access the file as readable.
     * @param path File name.
     */
    public boolean verifyReadAccess(String path) {
        // Read access follows exactly the same rule as write access.
        return verifyWriteAccess(path);
    }

    /**
     * Returns true if the user has permission to access the file as writable.
     * @param path File name.
     */
    public boolean verifyWriteAccess(String path) {
        if (homeOnly) {
            // Both sides are normalized and end in "/", so home "/pub" does not admit "/public":
            // "/public/" does not start with "/pub/". With prefix "ftp" and home "/", the bound is
            // "ftp/".
            return (normalizePath(path)+"/").startsWith(normalizePath(prefix+home+"/"));
        }
        return true;
    }

    /**
     * Drops "." and folds "..", treats "/" and the platform separator alike, and rebuilds with
     * "/". For example, "/a/./b/../c/" becomes "/a/c/". A ".." above the root of an absolute path
     * is dropped, while an unmatched ".." in a relative path is kept, so "../x" stays "../x".
     */
    private static String normalizePath(String path) {
        String delims = "/" + File.separatorChar;
        boolean absolute = path.length() > 0 && delims.indexOf(path.charAt(0)) >= 0;
        boolean trailing = path.length() > 0 && delims.indexOf(path.charAt(path.length() - 1)) >= 0;
        Vector parts = new Vector();
        StringTokenizer st = new StringTokenizer(path, delims);
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (s.equals(".")) continue;
            if (s.equals("..")) {
                if (parts.size() > 0 && !"..".equals(parts.lastElement())) {
                    parts.removeElementAt(parts.size() - 1);
                    continue;
                }
                if (absolute) continue;
            }
            parts.addElement(s);
        }
        StringBuffer sb = new StringBuffer(absolute ? "/" : "");
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append('/');
            sb.append((String)parts.elementAt(i));
        }
        // An empty result gets no trailing slash: "/" stays "/" and "" stays "".
        if (trailing && parts.size() > 0) sb.append('/');
        return sb.toString();
    }

    boolean getHomeOnlyAccess() {
        return homeOnly;
    }

    String getPassword() {
        return password;
    }
}
