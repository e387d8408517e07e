package kmy.net.ftpd;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An FTP daemon.
 *
 * FTPDaemon listens on the port you specified and accepts FTP connections.
 *
 * <CODE>start()</CODE> method begins the accepting thread: <CODE>run()</CODE> method.
 * @see kmy.net.ftpd.FTPDConnection
 */
public class FTPDaemon extends Thread implements Serializable {
    /**
     * Transient fields are rebuilt by init(). A null ssock means not bound, and run() then calls
     * init() again.
     */
    private transient ServerSocket ssock;
    private int port;

    private transient String urlScheme, urlHostAndPort;

    private transient ThreadGroup threadGroup;
    private transient String localname;

    private Hashtable users=new Hashtable();

    private boolean allowAnonymous = false;

    private Vector loginListeners = new Vector();

    /**
     * When true, homeSubstitution prints each rewrite to standard output.
     */
    boolean debug = true;
    private Random random=new Random();

    /**
     * This constructor does not bind; binding happens in start() or in the run loop.
     */
    public FTPDaemon() { port=21; }

    /**
     * Creates an FTPDaemon on the specified port.
     *
     * @param port FTPD port-number to listen.
     */
    public FTPDaemon(int port) throws IOException {
	this.port = port;
	init();
    }

    /**
     * Returns the next random long value.
     */
    public long nextRandom() {
	return random.nextLong();
    }

    /**
     * Binding before the thread starts makes a port failure reach the caller, wrapped as
     * IllegalStateException.
     */
    public void start() {
	try {
	    init();
	} catch (IOException e) { throw new IllegalStateException(e.toString()); }
	super.start();
    }
    public synchronized void init() throws IOException {
	// Does nothing while bound. After setPort has closed the socket, the next call binds the new
	// port.
	if (ssock!=null) return;
	ssock=new ServerSocket(port);
	localname = InetAddress.getLocalHost().getHostName();
	setName("FTPDaemon@"+port);
	urlScheme="ftp://";
	// Uses getPort() after binding, so port 0 reports the port the system actually chose.
	urlHostAndPort=InetAddress.getLocalHost().getHostAddress()+":"+getPort();
	threadGroup = new ThreadGroup("FTPDConnections");
    }

    /**
     * Return a URL stub by given user's name.
     * Will be associated into a file URL.
     */
    public String makeURLStub(String userName) {
	if (userName == null || userName.equals("ftp") || userName.equals("anonymous")) {
	    return urlScheme+urlHostAndPort;
	} else {
	    return urlScheme+userName.replace(' ','+')+'@'+urlHostAndPort;
	}
    }

    /** Return named user. */
    protected FTPDUser getUserByName(String name) {
	return (FTPDUser)users.get(name);
    }

    /** Add a specified FTPDUser object as user. */
    public void addUser(FTPDUser user) { users.put(user.getName(),user); }
    /**
     * Add a user by its name, password and home directory.
     *
     * @param name The user name.
     * @param password The user password.
     * @param home The user home directory.
     */
    public void addUser(String name,String password,String home) { users.put(name,new FTPDUser(name,password,home,false)); }
    /** Remove the named user. */
    public void removeUser(String name) { users.remove(name); }
 
    /** Return the host name of this FTP server, with the port if it is not 21. */
    public String getServerName() { return ((port==21)?(localname):(localname+":"+port)); }
    /** Return the port of the server. */
    public synchronized int getPort() {
	// Before binding this is the configured port; afterwards it is the socket's actual local port.
	return (ssock==null)?port:ssock.getLocalPort();
    }
    /**
     * Set the port to be listened, if this object is running, it is closed.
     */
    public synchronized void setPort(int port) {
	// Closing makes a pending accept() in run() throw. The loop then finds ssock null and binds
	// the new port.
	if (ssock!=null) try { ssock.close(); } catch (Exception e) { }
	ssock=null;
	this.port=port;
    }

    /**
     * Returns a thread group where FTPD threads belongs to.
     * @see java.lang.ThreadGroup
     */
    public ThreadGroup getFTPThreadGroup() { return threadGroup; }

    protected FTPDConnection createConnection(Socket xsock) throws IOException {
	return new FTPDConnection(this,xsock);
    }

    /**
     * Start server thread and begins accepting connections.
     */
    public void run() {
	while (true) {
	    try {
		ServerSocket sock;
		synchronized (this) {
		    // The socket is read under the lock but accept() runs outside it, so setPort can close
		    // it meanwhile. A failed rebind ends the thread.
		    if (ssock == null) try { init(); } catch (IOException e) { e.printStackTrace(); return; }
		    sock = ssock;
		}
		FTPDConnection cnxn = createConnection(sock.accept());
		// Listeners see the connection, with an empty command, before its thread starts.
		notifyListeners(cnxn, "");
		cnxn.start();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Notify FTP connection and command events.
     * @see FTPDListener
     */
    public void notifyListeners(FTPDConnection cnxn , String command) {
	// Listeners are copied under the lock and called outside it, so a listener may add or remove
	// listeners during the call.
	if (loginListeners.size()>0) {
	    FTPDEvent ev = new FTPDEvent(cnxn, command);
	    FTPDListener[] listeners;
	    synchronized (this) {
		listeners = new FTPDListener[loginListeners.size()];
		loginListeners.copyInto(listeners);
	    }
	    for (int i=0; i<listeners.length; i++) {
		listeners[i].stateChanged(ev);
	    }
	}
    }

    /**
     * Returns a VirtualObject for the given path of the named user.
     * @param path The path name.
     * @param user is named user's name.
     */
    public VirtualObject produceObject(String path,String user) throws FTPDException {
	return getUserByName(user).produceObject(path,this);
    }

    public boolean getAllowAnonymous() { return allowAnonymous; }
    /**
     * Create the ftp user when anonymous access is allowed, remove it otherwise.
     * The ftp user is restricted to its home and uses the prefix "ftp".
     * @param allowAnonymous flag if anonymous login is allowed.
     */
    public synchronized void setAllowAnonymous(boolean allowAnonymous) {
	this.allowAnonymous = allowAnonymous;
	// An existing ftp user is kept as it is, including its password, home and prefix.
	if (allowAnonymous) {
	    FTPDUser user = getUserByName("ftp");
	    if (user!=null) {
		return;
	    }
	    // Home "/" with prefix "ftp" restricts anonymous paths to "ftp/" relative to the working
	    // directory.
	    user = new FTPDUser("ftp","ftp","/",true);
	    user.setPrefix("ftp");
	    addUser(user);
	} else {
	    // This also removes an ftp user that came from setUserStrings.
	    removeUser("ftp");
	}
    }

    /**
     * Returns user's home directory if the authentification process succeeds
     * or returns null if the user is not authentificated.
     *
     * @param userName Named user.
     * @param pswdOrTag Password for the user. Ignored for the ftp user if allowAnonymous.
     * @param challenge The challenge of the USER reply, passed on to the password verification.
     */
    public synchronized String userHome(String userName, String pswdOrTag, String challenge) {
	FTPDUser user = getUserByName(userName);
	if (user == null) return null;
	// Checks the fixed string "ftp", so login succeeds only while the stored ftp password is
	// "ftp".
	if (allowAnonymous && userName.equals("ftp")) {
	    return user.verifyPassword("ftp", "");
	} else {
	    return user.verifyPassword(pswdOrTag, challenge);
	}
    }

    /** Get all users as strings of the form name;password;homeOnly;home;prefix. */
    public synchronized String[] getUserStrings() {
	Vector vstr = new Vector();
	Enumeration e = users.elements();
	FTPDUser user;
	while (e.hasMoreElements()) {
	    user = (FTPDUser)e.nextElement();
	    // Field order matches what setUserStrings parses. An empty prefix leaves a trailing ";",
	    // which reads back as the default "".
	    vstr.addElement(user.getName()+";"+
			    user.getPassword()+";"+
			    user.getHomeOnlyAccess()+";"+
			    user.getHome()+";"+
			    user.getPrefix());
	}
	String[] rc= new String[vstr.size()];
	vstr.copyInto(rc);
	return rc;
    }

    /**
     * Reset all users from strings of the form name;password;homeOnly;home;prefix.
     */
    public synchronized void setUserStrings(String[] userStrings) {
	// All existing users are dropped first, including an ftp user added by setAllowAnonymous.
	users.clear();
	for (int i = 0; i < userStrings.length; i++) {
	    // Tabs also separate fields, and empty fields are skipped, so "a;;x" reads x as the
	    // password. Missing fields default to name and password "ftp", homeOnly true, home "/" and
	    // prefix "".
	    StringTokenizer ts = new StringTokenizer(userStrings[i], "\t;");
	    FTPDUser user = new FTPDUser();
	    if (ts.hasMoreTokens()) {
		user.name = ts.nextToken();
	    } else {
		user.name = "ftp";
	    }
	    if (ts.hasMoreTokens()) {
		user.password = ts.nextToken();
	    } else {
		user.password = "ftp";
	    }
	    if (ts.hasMoreTokens()) {
		// Any value starting with t or T counts as true.
		user.homeOnly = ts.nextToken().toUpperCase().startsWith("T");
	    } else {
		user.homeOnly = true;
	    }
	    if (ts.hasMoreTokens()) {
		user.home = ts.nextToken();
	    } else {
		user.home = "/";
	    }
	    if (ts.hasMoreTokens()) {
		user.prefix = ts.nextToken();
	    }
	    addUser(user);
	}
    }

    public synchronized void addFTPDListener(FTPDListener v) {
	loginListeners.addElement(v);
    }
    public synchronized void removeFTPDListener(FTPDListener v) {
	loginListeners.removeElement(v);
    }

    /**
     * Replaces a leading "~user" (or "~" for the given user) with that user's home.
     */
    public String homeSubstitution(String pathName, String userName) {
	// "~guest/x", where guest's home is "/h/guest", gives "/h/guest/x". A bare "~" uses userName,
	// and an unknown name returns the path unchanged.
	if (pathName.startsWith("~")) {
	    FTPDUser user;
	    String pat = pathName;
	    String homeName;
	    int start = pat.indexOf("/");
	    // The test is start > 0 because index 0 holds the "~" itself.
	    if (start > 0) {
		homeName = pat.substring(1,start);
	    } else {
		homeName = pat.substring(1);
	    }
	    if (homeName.length()==0) homeName=userName;
	    user = getUserByName(homeName);
	    if (user==null) return pat;
	    pat = user.getHome()+( (start>0) ? pat.substring(start) : "" );
	    if (debug) System.out.println("Substituting "+pathName+" -> "+pat);
	    return pat;
	} else {
	    return pathName;
	}
    }
    static public void main(String[] argv) {
	int port=21;
	if (argv.length>0) {
	    try { port=Integer.parseInt(argv[0]); } catch (Exception e) {
		System.err.println(argv[0]+": not a number");
		System.exit(2);
	    }
	}
	try {
	    InputStream fs;
	    // Under the bootstrap loader the config is read as a resource; otherwise it is read from
	    // that relative path in the working directory.
	    if (FTPDaemon.class.getClassLoader() == null) {
		fs=ClassLoader.getSystemResourceAsStream("kmy/net/ftpd/FTPD.conf");
	    } else {
		fs=new FileInputStream("kmy/net/ftpd/FTPD.conf");
	    }
	    BufferedReader br = new BufferedReader(new InputStreamReader(fs));
	    String buf;
	    Vector vect = new Vector();
	    
	    while ((buf=br.readLine())!=null) vect.addElement(buf);
	    br.close();
	    FTPDaemon ftpd = new FTPDaemon(port);
	    String[] userStrings = new String[vect.size()];
	    vect.copyInto(userStrings);
	    // Users load before anonymous is enabled, so an ftp line in the file is kept rather than
	    // replaced.
	    ftpd.setUserStrings(userStrings);
	    ftpd.setAllowAnonymous(true);
	    ftpd.start();
	} catch (Exception e) { e.printStackTrace(); }
    }
}
