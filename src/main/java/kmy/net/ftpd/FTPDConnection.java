/*
 * Runs one FTP control session on its own thread: run reads one command line per loop, upper-cases
 * the verb and calls, by reflection, the public method of that name that takes one String, whose
 * returned text becomes the next reply. Login state, current path, transfer type, restart offset,
 * pending rename name and the pending data-connection target are shared fields. One command sets
 * them and a later one uses them, so clients must keep the order USER then PASS, PORT or PASV
 * before RETR, STOR, APPE, LIST or NLST, REST before the transfer, and RNFR directly before RNTO.
 * Argument paths are normalised by makePath and resolved through server.produceObject into
 * VirtualObject instances that do the file work. Transfers open their socket through
 * buildDataConnection, which sends the 150 line itself before the command returns its final reply.
 */
package kmy.net.ftpd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * One FTP client connection: reads commands and executes the public method
 * of the same name.
 *
 * <p>Authentication is done by the server: after a password has been entered
 * during the login phase, server.userHome(user, pass, challenge) returns the
 * home path of the user, or null if the login is refused.
 *
 * <p>NEW commands support: SIZE (Binary Size), MDTM (Modification Time),
 * SITE (Extra commands). See the FTPDConnection.SITE_* methods.
 */
public class FTPDConnection extends Thread
{
/**
 * Daemon that supplies authentication, object lookup, listener notification and the debug,
 * anonymous-login and naming settings used here.
 */
protected FTPDaemon server;
protected Socket socket;
/**
 * Reply writer; the anonymous subclass in the constructor makes println end lines in CRLF and
 * flush at once.
 */
protected PrintWriter outcoming;
protected BufferedReader incoming;
/**
 * Target set by PORT; buildDataConnection clears dataHost after one use, so each PORT serves a
 * single transfer.
 */
protected InetAddress dataHost;
protected int dataPort;
/**
 * Current directory, always in the normalised form makePath returns; PASS replaces it with the
 * home path from the server.
 */
protected String path = "/";
/**
 * Until this is true, run answers every command except USER, PASS, HELP and QUIT with 530.
 */
protected boolean authentified = false;
protected String user;
/**
 * Raw text of the last line read from the client; run keeps the reply it is about to send in a
 * local variable of the same name.
 */
protected String status;
/**
 * Either DATA_ASCII or DATA_BIN, set by TYPE and passed to VirtualObject read and write calls.
 */
protected int dataMode = DATA_ASCII;

public static final int DATA_ASCII = 0;
public static final int DATA_BIN = 1;

protected long loginTime;
protected static final String version = "0.6";
/**
 * Listener created by PASV; buildDataConnection takes its socket and sets this to null, so it is
 * used once.
 */
protected Passive passive;
/**
 * Absolute path stored by RNFR; together with renameNameFlag, run keeps it alive for exactly one
 * following command.
 */
protected String renameName;
protected boolean renameNameFlag;
/**
 * Byte offset from REST; RETR and STOR pass it on and reset it to 0 after the transfer.
 */
protected long restartOffset;
/**
 * False when the password began with '-'; CWD then leaves out directory annotations and sends only
 * the one-line reply.
 */
protected boolean multilineAllowed;
/**
 * Challenge last issued by USER and passed with the password to server.userHome.
 */
protected String challenge;
protected Random random;

// help texts, looked up by name in HELP
public static final String USER_HELP = "USER username - identify yourself.";
/**
 * HELP finds these by building the field name from the command, so each name must be the verb plus
 * _HELP, or SITE_ plus the sub-command plus _HELP: "HELP CWD" reads CWD_HELP, "SITE HELP MIME"
 * reads SITE_MIME_HELP. A missing constant gives a 502 reply.
 */
public static final String PASS_HELP = "PASS password - specify login password.";
public static final String CWD_HELP = "CWD dir - change current directory.";
public static final String CDUP_HELP = "CDUP - go to the parent directory.";
public static final String PWD_HELP = "PWD - obtain current directory.";
public static final String TYPE_HELP = "TYPE type - transfer mode: I for binary, A for ASCII transfer.";
public static final String PORT_HELP = "PORT a1,a2,a3,a4,p1,p2 - set up a data port on the client.";
public static final String PASV_HELP = "PASV - request a data port on the server.";
public static final String RETR_HELP = "RETR name - retrieve a file.";
public static final String REST_HELP = "REST offset - start transfer at the specified offset.";
public static final String STOR_HELP = "STOR name - store a file.";
public static final String APPE_HELP = "APPE name - append to a file.";
public static final String SIZE_HELP = "SIZE name - get a file size in bytes.";
public static final String MDTM_HELP = "MDTM name - get a file modification time.";
public static final String NLST_HELP = "NLST name - get directory file list.";
public static final String LIST_HELP = "LIST name - get detailed directory file list.";
public static final String SYST_HELP = "SYST name - report system version.";
public static final String RNFR_HELP = "RNFR name - specify a file to be renamed.";
public static final String RNTO_HELP = "RNTO name - rename to a name.";
public static final String MKD_HELP = "MKD name - create a directory.";
public static final String XMKD_HELP = "XMKD name - [obsolete, use MKD] create a directory.";
public static final String DELE_HELP = "DELE name - delete a file.";
public static final String RMD_HELP = "RMD name - remove a directory.";
public static final String HELP_HELP = "HELP command - information on a command.";
/**
 * Read for "SITE HELP HELP"; plain "HELP SITE" reads SITE_HELP below.
 */
public static final String SITE_HELP_HELP = "HELP command - information on a site command.";
public static final String NOOP_HELP = "NOOP - ignored.";
public static final String SITE_MIME_HELP = "MIME file - find out MIME-type of a file.";
public static final String QUIT_HELP = "QUIT - close the connection.";
public static final String SITE_HELP = "SITE <cmd> - site-specific commands.";

/**
 * Accepts a single passive-mode data connection on a background thread, while getConnection blocks
 * the command thread until that socket or a failure is available. Both run and getConnection are
 * synchronized. If run starts first it holds the monitor through accept, so getConnection waits to
 * enter and then finds the result set. If getConnection is first, its wait releases the monitor so
 * run can proceed.
 */
static class Passive extends Thread // Listen for client PASV connection.
    {
        ServerSocket psock;

	Socket dataSocket;
        Exception error;
        private final FTPDConnection connection;

        /**
         * Binds the listening socket at once, so its port is known before PASV builds its reply.
         */
        Passive(FTPDConnection c)
            throws IOException
        {
                connection = c;
                // Port 0 lets the system choose a free port, the backlog is 1, and the socket is
                // bound to the local host address, which PASV then advertises.
                psock = new ServerSocket(0, 1, InetAddress.getLocalHost());
                // If no client connects within 60 seconds, accept throws a timeout that run stores
                // as error and getConnection rethrows.
                psock.setSoTimeout(60000);
            }

        int getPort()
            throws IOException
        {
                return psock.getLocalPort();
            }

        InetAddress getInetAddress()
            throws IOException
        {
                return psock.getInetAddress();
            }

        void listen()
        {
                start();
            }

        synchronized Socket getConnection()
            throws Exception
        {
                // The loop covers spurious wakeups; it ends once run has set either the socket or
                // the error.
                while (dataSocket == null && error == null) {
                        wait();
                    }
                if (error != null) {
                        throw error;
                    }
                return dataSocket;
            }

        public synchronized void run()
        {
                try
                    {
                        // Accepts over and over until a connection comes from the same address as
                        // the control connection; sockets from any other host are closed and the
                        // wait goes on.
                        while (!(dataSocket = psock.accept()).getInetAddress().equals(connection.socket.getInetAddress())) {
                                dataSocket.close(); // only the client's host may connect
                            }
                        if (dataSocket == null) {
                                throw new IOException("Internal error: no connection!");
                            }
                    }
                catch (Exception e)
                    {
                        error = e;
                    }
                // The listener is closed after the first accepted socket or the first failure, so
                // each PASV serves one transfer.
                try { psock.close(); } catch (IOException e) { }
                // Wakes a getConnection caller that is already waiting.
                notify();
            }
    }

/**
 * Sets up the control streams for an accepted client socket.
 */
public FTPDConnection(FTPDaemon server, Socket socket)
    throws IOException
{
        // The thread joins the daemon's thread group and is named after the local port and the
        // client's host name; getHostName may do a reverse lookup here.
        super(server.getFTPThreadGroup(), "FTPDConnection " + socket.getLocalPort() + "@" + socket.getInetAddress().getHostName());
        this.server = server;
        this.socket = socket;

	this.loginTime = System.currentTimeMillis();

        // set connection timeout
        this.socket.setSoTimeout(1000 * 60 * 15); // 15 minute connection timeout

        // setup streams
        this.outcoming = new PrintWriter(new OutputStreamWriter(this.socket.getOutputStream()), true) { public void println() { print("\r\n"); flush(); } }; // FTP replies end in CRLF
        // Commands are decoded with the platform default charset.
        this.incoming = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));

        // set random challenge
        random = new Random(server.nextRandom());
    }

public final boolean debug()
{
        return server.debug;
    }

/**
 * Any mode other than DATA_ASCII is reported as Binary; the result appears in the 150 and 226
 * replies.
 */
protected String getDataType()
{
        if (dataMode == DATA_ASCII)
            {
                return "ASCII";
            }
        else
            {
                return "Binary";
            }
    }

/**
 * Called by modules to open a data connection.
 */
public Socket buildDataConnection(String name, String type, long size)
    throws Exception
{
        // A pending PASV listener wins over a PORT target when both are set. Either one is
        // consumed here, so every data command needs a fresh PORT or PASV. The 150 line is written
        // at once, while the command method still owes its final reply.
        Socket res;

        // connection must be created
        if (passive != null)
            {
                // Blocks until the passive listener has a client socket, or rethrows its stored
                // failure, such as the 60-second accept timeout.
                res = passive.getConnection();
                passive = null;
            }
        else if (dataHost != null)
            {
                res = new Socket(dataHost, dataPort);
                dataHost = null;
            }
        else
            {
                // Thrown from inside a reflected command method, so run turns it into "550 Cannot
                // build data connection: use PORT or PASV first."
                throw new FTPDException("Cannot build data connection: use PORT or PASV first.");
            }

        // A size of 1024 appends " (1024 bytes)."; callers pass -1 when the size is unknown, and
        // then only "." is added.
        outcoming.println("150 " + type + " data connection for " + name + " (" + res.getInetAddress().getHostAddress() + "," + res.getPort() + ")" + (size >= 0 ? " (" + size + " bytes)." : "."));

        return res;
    }

// 64-bit random hex
protected String nextChallenge()
{
        // Reseeds from the generator's own next value plus the clock, so successive challenges do
        // not follow from the constructor seed alone.
        random.setSeed(random.nextLong() + System.currentTimeMillis());
        // Long.toHexString prints the 64-bit sum as unsigned hex, so the challenge is up to 16
        // digits with no padding.
        return Long.toHexString((random.nextLong() >> 8) + random.nextLong());
    }

/**
 * Draws from the same per-connection generator that nextChallenge uses, advancing it.
 */
public long nextRandom()
{
        return random.nextLong();
    }

/**
 * Make absolute path: take old path, adjust to any ".." inside new and
 * make new path absolute.
 *
 * @param nuPath Can be a relative path, including ".."s. Uses '/' or '\\' as dir separator, can also
 * start with e.g. "C:" on Windows systems.
 */

protected String makePath(String nuPath)
{
        // A command sent without an argument therefore acts on the current directory.
        if (nuPath == null) {
                return path;
            }

        // Backslash separators are accepted by turning them into '/'.
        nuPath = nuPath.replace('\\', '/');

        String tmpPath;

        // A path beginning with '/' or with a drive prefix such as "C:" is taken as absolute;
        // anything else is appended to the current path.
        if (nuPath.startsWith("/") || (nuPath.length() > 1 && nuPath.charAt(1) == ':'))
            {
                tmpPath = nuPath;
            }
        else if (path.endsWith("/"))
            {
                tmpPath = path + nuPath;
            }
        else
            {
                tmpPath = path + "/" + nuPath;
            }

        // The tokenizer skips empty pieces, so doubled and trailing slashes vanish: "/pub//docs/"
        // yields the pieces pub and docs.
        StringTokenizer tokens = new StringTokenizer(tmpPath, "/");
        boolean startsWithDrive = tmpPath.length() > 1 && tmpPath.charAt(1) == ':';
        String canon[] = new String[tokens.countTokens()];
        int count = 0;
        while (tokens.hasMoreTokens())
            {
                String part = tokens.nextToken();
                // Example: path "/pub/docs" with "../img" gives the pieces pub, docs, .., img; the
                // ".." removes docs and the result is "/pub/img".
                if (part.equals("..") && count > 0)
                    {
                        --count; // drop the previous component
                    }
                else
                    {
                        canon[count++] = part;
                    }
            }

        StringBuffer newPath = new StringBuffer();
        for (int i = 0; i < count; ++i)
            {
                // A leading drive piece gets no slash in front: "C:\\x" becomes "C:/x".
                if (!startsWithDrive || i != 0) newPath.append('/');
                newPath.append(canon[i]);
            }

        // If nothing is left, the result is "/"; a bare drive such as "C:" becomes "C:/".
        if (count == 0 || (startsWithDrive && count == 1)) newPath.append('/');
        return newPath.toString();
    }

// Use reflection and some naming conventions so that java executes the method
// whose name is the same as the client's command:
public final void run()
{
        try
            {
                // Signature every dispatch target must have: exactly one String parameter.
                Class[] types = {String.class};
                // This local shadows the status field and holds the reply to send at the top of
                // the next pass; the first pass sends this greeting.
                String status = ("220 " + server.getServerName() + " FTP server (Version kmy-" + version + ") ready.");
                boolean quit = false;

                do
                    {
                        if (debug())
                            {
                                System.err.println("FTP>" + status);
                            }
                        // Each command's reply goes out at the start of the following pass, before
                        // the next read; after QUIT the 221 is sent and the else branch below
                        // leaves the loop.
                        outcoming.println(status);

                        if (!quit)
                            {
                                // Returns null when the client closes the stream. If no line
                                // arrives within the 15-minute socket timeout, the exception
                                // reaches the outer catch, which sends 555 and closes.
                                String line = incoming.readLine();
                                this.status = line;
                                // report the received line to the listeners
                                server.notifyListeners(this, line);

                                // An empty line ends the session just like end of stream, without
                                // a reply.
                                if (line == null || line.length() == 0)
                                    {
                                        break; // connection closed or empty line
                                    }

                                // cleanup previous rename command
                                if (renameNameFlag)
                                    {
                                        // Runs at the start of the second command after RNFR, so
                                        // the stored name is dropped then.
                                        renameNameFlag = false;
                                        renameName = null;
                                    }

                                // keep a name from RNFR for the next command only
                                if (renameName != null)
                                    {
                                        // Runs at the start of the command right after RNFR, so
                                        // that command, usually RNTO, still sees renameName while
                                        // the one after it does not.
                                        renameNameFlag = true;
                                    }

                                if (debug())
                                    {
                                        System.out.println("FTP<" + line);
                                    }

                                int spc;
                                String cmd, arg;

                                // The line splits at its first space only: "retr My File" gives
                                // cmd RETR and arg "My File". The argument keeps its case and any
                                // further spaces.
                                if ((spc = line.indexOf(' ')) < 0)
                                    {
                                        cmd = line.toUpperCase();
                                        arg = null;
                                    }
                                else
                                    {
                                        cmd = line.substring(0, spc).toUpperCase();
                                        arg = line.substring(spc + 1);
                                    }

                                // QUIT is handled here and needs no login.
                                if (cmd.equals("QUIT"))
                                    {
                                        quit = true;
                                        status = "221 Goodbye.";
                                    }
                                else if (!authentified && !cmd.equals("USER") && !cmd.equals("PASS") && !cmd.equals("HELP"))
                                    {
                                        status = "530 Please login with USER and PASS.";
                                        // do nothing, just return result
                                    }
                                else
                                    {
                                        try
                                            {
                                                // transform weak cmds into method names (getMethod will throw NoSuchMethodException if given name not available)
                                                if (cmd.equals("SITE") && arg != null)
                                                    {
                                                        // "SITE MIME a.txt" becomes cmd SITE_MIME with arg
                                                        // "a.txt"; "SITE HELP" becomes SITE_HELP with a null
                                                        // arg. A bare "SITE" keeps cmd SITE, which has no
                                                        // method, and gets the 500 reply.
                                                        spc = arg.indexOf(' ');
                                                        if (spc < 0)
                                                            {
                                                                cmd = "SITE_" + arg.toUpperCase();
                                                                arg = null;
                                                            }
                                                        else
                                                            {
                                                                cmd = "SITE_" + arg.substring(0, spc).toUpperCase();
                                                                arg = arg.substring(spc + 1);
                                                            }
                                                    }
                                                // Since cmd is upper-cased, only public one-String
                                                // methods whose names contain no lower-case letters
                                                // can be reached. The LIST and HELP overloads with a
                                                // boolean are out of reach. The result is cast, so
                                                // targets must return String.
                                                status = (String) getClass().getMethod(cmd, types).invoke(this, arg);
                                            }
                                        catch (InvocationTargetException e)
                                            {
                                                Throwable target = e.getTargetException();
                                                if (target instanceof FTPDException)
                                                    {
                                                        // The command's own error text becomes the reply and
                                                        // the session goes on.
                                                        status = "550 " + target.getMessage(); // directly return the command's error message

                                                    }
                                                else if (target instanceof IOException)
                                                    {
                                                        status = "550 I/O Error: " + target.getMessage();
                                                    }
                                                else
                                                    {
                                                        // Any other failure of a command method leaves
                                                        // through the outer catch, which sends 555 and ends
                                                        // the whole session.
                                                        throw e; // rethrow
                                                    }
                                            }
                                        catch (NoSuchMethodException e)
                                            {
                                                // Unknown verbs, and verbs typed in a case that
                                                // matches no method, end up here after upper-casing.
                                                status = "500 '" + cmd + "': command not understood.";
                                            }

                                    }
                            }
                        else
                            {
                                break;
                            }
                    }
                while (true);

                socket.close();
            }
        catch (Exception e)
            {
                try
                    {
                        // Unwraps nested reflection wrappers so the reported error is the root
                        // cause.
                        Throwable target = e;
                        while (target instanceof InvocationTargetException)
                            {
                                target = ((InvocationTargetException) target).getTargetException();
                            }
                        target.printStackTrace();

                        // be honest, say what you can't handle
                        outcoming.println("555 Error: " + target.toString().replace('\n', ' '));

                        socket.close();
                    }
                catch (Exception closeError)
                    {
                        closeError.printStackTrace();
                    }
            }

        // A null line tells listeners that the session has ended; it is reached after a normal
        // close and after an error.
        server.notifyListeners(this, null);
    }

// OK :-) All commands here :

public String USER(String user)
{
        // A new USER always logs the session out, even one that was logged in, so PASS has to
        // succeed again.
        this.user = user;
        authentified = false;

        // "anonymous" and "ftp" are the same account; when anonymous login is allowed, it gets no
        // new challenge.
        if (this.user.equals("anonymous")) this.user = "ftp";
        if (this.user.equals("ftp") && server.getAllowAnonymous())
            {
                return "331 Guest login ok, send your complete e-mail address as password.";
            }

        // The challenge is sent in the 331 reply and later handed to server.userHome with the
        // password.
        challenge = nextChallenge();

        return "331 Password required for " + user + ((challenge == null) ? "." : " (" + challenge + ").");
    }

public String PASS(String pass)
    throws InterruptedException
{
        // PASS before any USER is refused after a one-second delay.
        if (user == null)
            {
		Thread.sleep(1000);
		// don't let bots guess too fast :-)
                return "530 Login incorrect.";
            }
        if (authentified)
            {
                return "503 Login with USER first.";
            }
        // Decides whether CWD may send multi-line replies for the rest of the session.
        multilineAllowed = !(pass.startsWith("-")); // a leading '-' disables multi-line replies

        // A non-null result is the user's home path and becomes the current directory.
        String res = server.userHome(user, pass, challenge);
        if (res != null)
            {
                authentified = true;
                path = res;
                return "230 User " + user + " logged in.";
            }

	// Every refused login costs the client one second.
	Thread.sleep(1000); // suppress the bots
        return "530 Login incorrect.";
    }

public String CWD(String arg)
    throws IOException, FTPDException
{
        // A directory is any object whose canList is true.
        String newPath = makePath(arg);
        VirtualObject f = server.produceObject(newPath, user);
        if (!f.canList())
            {
                return "550 '" + arg + "': Not a directory or not accessible.";
            }

        // ok, successfully changed... next check for annotation

        Reader rd = f.getAnnotationReader();
        // The path changes before the annotation is read, so an IOException while reading it still
        // leaves the session in the new directory, with a "550 I/O Error" reply from run.
        path = newPath;
        if (rd == null || !multilineAllowed)
            {
                // An annotation reader that is not used is still closed.
                if (rd != null) rd.close();
                return "250 CWD command successful.";
            }
        else
            {
		// Each annotation line becomes a "250-" continuation line. With "Welcome" and "Read me"
		// the reply is "250-Welcome\r\n250-Read me\r\n250 CWD command successful.", and the writer
		// adds the last CRLF.
		StringBuffer sb = new StringBuffer();
                BufferedReader br = new BufferedReader(rd);
		for (String str; (str = br.readLine()) != null; )
		    {
			sb.append("250-");
			sb.append(str);
			sb.append("\r\n");
		    }
		br.close();
		return sb.append("250 CWD command successful.").toString();
	    }
    }

public String CDUP(String arg)
    throws IOException, FTPDException
{
        // makePath drops the last piece for "..": from "/pub/docs" this moves to "/pub".
        return CWD("..");
    }

public String PWD(String arg)
{
        // Newlines are replaced so the quoted path stays on one reply line.
        return "257 \"" + path.replace('\n', ' ') + "\" is current directory.";
    }

public String TYPE(String arg)
{
        String argtype = arg.toUpperCase();
        if (argtype.equals("I"))
            {
                dataMode = DATA_BIN;
                return "200 Type set to I.";
            }
        else if (argtype.equals("A"))
            {
                dataMode = DATA_ASCII;
                return "200 Type set to A.";
            }
        else
            {
                return "500 'TYPE " + argtype + "': command not understood.";
            }
    }

public String PORT(String arg)
    throws UnknownHostException
{
        // decode the obnoxious string representation of a port command
        int i0 = arg.lastIndexOf(',');
        if (i0 < 0)
            {
                return "500 'PORT " + arg + "': command not understood.";
            }
        int i1 = arg.lastIndexOf(',', i0 - 1);
        if (i1 < 0)
            {
                return "500 'PORT " + arg + "': command not understood.";
            }

        try
            {
                // A host text that cannot be resolved throws UnknownHostException, an IOException,
                // which run reports as "550 I/O Error".
                InetAddress host = InetAddress.getByName(arg.substring(0, i1).replace(',', '.'));
                int port = Integer.parseInt(arg.substring(i1 + 1, i0)) * 256 + Integer.parseInt(arg.substring(i0 + 1));
                // The data target must be the same address as the control connection's client.
                if (!host.equals(socket.getInetAddress()))
                    {
                        return "500 Illegal PORT command: address does not match the client.";
                    }
                if (port < 1 || port > 65535)
                    {
                        return "500 'PORT " + arg + "': command not understood.";
                    }
                // Only a fully valid PORT changes the stored target; each rejected form returns
                // before this line.
                dataHost = host;
                dataPort = port;
            }
        catch (NumberFormatException e)
            {
                return "500 'PORT " + arg + "': command not understood.";
            }
        return "200 PORT command successful.";
    }

public String PASV(String arg)
    throws IOException
{
        // A new listener replaces any earlier pending one in the field.
        passive = new Passive(this);
        passive.listen(); // accept the data connection in the background

        // Port and address come from the listener bound in the Passive constructor.
        int port = passive.getPort();
        String host = passive.getInetAddress().getHostAddress().replace('.', ',');

        // The port is split into high and low bytes: 5001 is sent as 19,137.
        return "227 Entering Passive Mode (" + host + ',' + (port >> 8) + ',' + (port & 0xFF) + ")";
    }

public String RETR(String arg)
    throws Exception
{
        String newPath = makePath(arg);
        VirtualObject f = server.produceObject(newPath, user);
        // A directory gets 550 and any other unreadable object 553; the size is only read for
        // readable objects and is shown in the 150 line.
        long size = -1;
        if (!f.canRead())
            {
                if (f.canList())
                    {
                        return "550 '" + newPath + "' is a directory.";
                    }
                return "553 '" + newPath + "': cannot read.";
            }
        size = f.size();

        // this is the size of the file
        Socket dataconn = buildDataConnection(newPath, getDataType(), size);

        try
            {
                // The object writes its content to the data socket, starting at the REST offset,
                // in the current TYPE mode.
                f.read(dataconn.getOutputStream(), this.dataMode, this.restartOffset);
            }
        finally
            {
                // The data socket is closed even when the read fails; its close marks the end of
                // the file for the client.
                dataconn.close();
            }
        // Reached only after a successful read; if the read throws, the offset stays set for the
        // next transfer.
        this.restartOffset = 0; // reset restart offset

        return "226 " + getDataType() + " transfer complete.";
    }

public String REST(String arg)
{
        try
            {
                // A value that is not a number throws before this assignment, so the earlier
                // offset stays unchanged.
                this.restartOffset = Long.parseLong(arg);
            }
        catch (NumberFormatException n)
            {
                return "501 '" + arg + "': not a number.";
            }

        if (this.restartOffset < 0)
            {
                // A negative offset is cleared to 0 rather than kept.
                this.restartOffset = 0;
                return "501 '" + arg + "': negative offsets not allowed.";
            }

        return "350 Restarting at " + this.restartOffset + ". Send STOR or RETR to initiate transfer.";
    }

public String STOR(String arg)
    throws Exception
{
        String newPath = makePath(arg);
        VirtualObject f = server.produceObject(newPath, user);
        if (!f.canWrite())
            {
                if (f.canList())
                    {
                        return "550 '" + newPath + "' is a directory.";
                    }
                return "553 '" + newPath + "': cannot write.";
            }

        // The size is unknown on upload, so the 150 line carries no byte count.
        Socket dataconn = buildDataConnection(newPath, getDataType(), -1);

        InputStream is = dataconn.getInputStream();

        // Write failures are caught here rather than passed to run, so the offset is reset and the
        // data socket is closed in every case, and the client gets 553.
        boolean error = false;
        try
            {
                f.write(is, this.dataMode, this.restartOffset);
            }
        catch (Exception x)
            {
                error = true;
            }
        this.restartOffset = 0; // reset restart offset

        dataconn.close();

        if (error) return "553 '" + newPath + "': data transfer failed.";

        return "226 " + getDataType() + " transfer complete.";
    }

// appending
public String APPE(String arg)
    throws Exception
{
        String newPath = makePath(arg);
        VirtualObject f = server.produceObject(newPath, user);
        if (!f.canWrite())
            {
                if (f.canList())
                    {
                        return "550 '" + newPath + "' is a directory.";
                    }
                return "553 '" + newPath + "': cannot write.";
            }

        Socket dataconn = buildDataConnection(newPath, getDataType(), -1);

        InputStream is = dataconn.getInputStream();

        try
            {
                // Passes -1 as the offset instead of restartOffset, so a pending REST does not
                // apply here; it is cleared below only when the write succeeds.
                f.write(is, this.dataMode, -1);
            }
        finally
            {
                dataconn.close();
            }
        this.restartOffset = 0; // reset restart offset

        return "226 " + getDataType() + " transfer complete.";
    }

// NEW
// get file size for a resume-able transfer
public String SIZE(String arg)
    throws Exception
{
        String newPath = makePath(arg);
        VirtualObject f = server.produceObject(newPath, user);
        // Needs a readable object; a directory gets 553. The size does not depend on the TYPE
        // mode.
        if (!f.canRead())
            {
                return "553 '" + newPath + "': cannot read.";
            }

        long size = f.size();
        return "213 " + size;
    }

// NEW
// get file timestamp in YYYYMMDDHHMMSS format
public String MDTM(String arg)
    throws Exception
{
        String newPath = makePath(arg);
        VirtualObject f = server.produceObject(newPath, user);
        // Readable files and listable directories both have a time.
        if (!(f.canRead() || f.canList()))
            {
                return "553 '" + newPath + "': cannot read.";
            }

        // The time is shown in UTC whatever the server's zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(new Date(f.lastModified()));
        // Grouping is off and at least two digits are used, so every field after the year is
        // zero-padded. Calendar months start at 0, hence the +1 below.
        NumberFormat df = NumberFormat.getInstance();
        df.setGroupingUsed(false);
        df.setMinimumIntegerDigits(2);
        return "213 " + cal.get(Calendar.YEAR) + df.format(cal.get(Calendar.MONTH) + 1) + df.format(cal.get(Calendar.DAY_OF_MONTH)) + df.format(cal.get(Calendar.HOUR_OF_DAY)) + df.format(cal.get(Calendar.MINUTE)) + df.format(cal.get(Calendar.SECOND));
    }

public String NLST(String arg)
    throws Exception
{
        // NLST is the short form of LIST's two-argument overload.
        return LIST(arg, false);
    }

public String LIST(String arg)
    throws Exception
{
        return LIST(arg, true);
    }

public String SYST(String arg)
    throws IOException
{
        // Fixed reply that names the server version.
        return "215 UNIX Type: L8 Version: kmy-" + version;
    }

public String RNFR(String arg)
    throws IOException, FTPDException
{
        String newPath = makePath(arg);
        VirtualObject f = server.produceObject(newPath, user);

        // The source must be readable or listable; its absolute path is kept for the next command
        // only.
        if (!(f.canRead() || f.canList()))
            {
                return "550 '" + newPath + "': File not accessible.";
            }
        this.renameName = newPath;
        return "350 File exists, ready for destination name.";
    }

public String RNTO(String arg)
    throws FTPDException
{
        // Null unless the command just before this one was a successful RNFR.
        if (this.renameName == null)
            {
                return "503 Bad sequence of commands: RNFR expected.";
            }

        String newPath = makePath(arg);
        // The target path is resolved now, while the source is resolved again from the absolute
        // path RNFR stored.
        VirtualObject w = server.produceObject(newPath, user);

        VirtualObject f = server.produceObject(this.renameName, user);

        // A failure thrown here reaches run, which turns an FTPDException into a 550 reply.
        // renameName is cleared by run's rename bookkeeping, not here.
        f.renameTo(w);

        return "250 RNTO command successful.";
    }

public String MKD(String arg)
    throws FTPDException
{
        String newPath = makePath(arg);
        VirtualObject f = server.produceObject(newPath, user);
        // Any existing object, file or directory, blocks creation.
        if (f.canRead() || f.canList())
            {
                return "550 '" + newPath + "': File already exists.";
            }
        f.mkdir();
        return "257 MKD command successful.";
    }

public String XMKD(String arg)
    throws FTPDException
{
        String newPath = makePath(arg);
        VirtualObject f = server.produceObject(newPath, user);
        // Same checks and effect as MKD; only the reply text differs.
        if (f.canRead() || f.canList())
            {
                return "550 '" + newPath + "': File already exists.";
            }
        f.mkdir();
        return "257 XMKD command successful.";
    }

public String DELE(String arg)
    throws FTPDException
{
        String newPath = makePath(arg);
        VirtualObject f = server.produceObject(newPath, user);
        // The same existence test as RMD; neither method checks whether the object is a file or a
        // directory before delete.
        if (!(f.canRead() || f.canList()))
            {
                return "550 '" + newPath + "': File not accessible.";
            }
        f.delete();
        return "250 DELE command successful.";
    }

public String RMD(String arg)
    throws FTPDException
{
        String newPath = makePath(arg);
        VirtualObject f = server.produceObject(newPath, user);
        if (!(f.canRead() || f.canList()))
            {
                return "550 '" + newPath + "': File not accessible.";
            }
        f.delete();
        return "250 RMD command successful.";
    }

public String HELP(String arg)
    throws FTPDException
{
        // "HELP CWD" returns the text of CWD_HELP; a bare HELP lists the commands.
        return HELP(arg, false);
    }

public String SITE_HELP(String arg)
    throws FTPDException
{
        // Reached as "SITE HELP"; any argument is looked up with the SITE_ prefix.
        return HELP(arg, true);
    }

public String NOOP(String arg)
{
        return "200 NOOP command successful.";
    }

// NEW
public String SITE_MIME(String arg)
    throws FTPDException
{
        String newPath = makePath(arg);
        VirtualObject f = server.produceObject(newPath, user);
        // Directories are rejected before readability is checked, so they get the directory reply
        // even if readable.
        if (f.canList())
            {
                return "550 '" + newPath + "': is a directory.";
            }
        if (!f.canRead())
            {
                return "550 '" + newPath + "': File not accessible.";
            }
        return "213 " + f.getMimeType().replace('\n', ' ') + ".";
    }

// lists a directory, or the current one filtered by a wildcard pattern
protected String LIST(String arg, boolean longForm)
    throws Exception
{
        // WILDCARDS
        String wildcard = null;
        String newPath;

        // A missing argument lists the current directory.
        if (arg == "" ||
                arg == null)
            {
                newPath = path;
            }
        else if (arg.indexOf('*') < 0 && arg.indexOf('?') < 0 && arg.indexOf('[') < 0 && !arg.startsWith("~") && arg.indexOf('{') < 0)
            {
                // plain path
                newPath = makePath(arg);
            }
        else
            {
                // glob...
                wildcard = arg;
                // An argument with a glob character or a leading '~' is passed whole as the
                // pattern, and the current directory is listed. "LIST *.txt" lists the current
                // path with the pattern "*.txt".
                newPath = path;
            }

        if (debug())
            {
                System.out.println("Listing: " + newPath);
            }
        try
            {
                VirtualObject f = server.produceObject(newPath, user);

                if (!f.canList())
                    {
                        return "550 '" + newPath + "': not a directory.";
                    }

                // Listings are always sent as ASCII, whatever TYPE was set.
                Socket dataconn = buildDataConnection(newPath, "ASCII", -1);
                OutputStream os = dataconn.getOutputStream();
                // Entries are encoded with the platform default charset.
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(os));

                try
                    {
                        f.list(writer, wildcard, longForm);
                    }
                finally
                    {
                        // The writer is closed before the socket so that buffered entries are
                        // flushed while the connection is still open.
                        writer.close();
                        dataconn.close();
                    }

                return "226 ASCII transfer complete.";
            }
        catch (IOException e)
            {
                // I/O failures from lookup, connection or listing are answered here with 550 and
                // the message on one line, so they never get run's "I/O Error" prefix.
                return "550 " + e.getMessage().replace('\n', ' ');
            }
    }

protected String HELP(String s, boolean site)
{
        // A named command is found by its help constant; any failure of the field lookup, such as
        // an unknown name, gives 502.
        if (s != null)
            {
                s = s.toUpperCase();
                try
                    {
                        Field f = getClass().getField((site ? "SITE_" : "") + s + "_HELP");
                        if (site)
                            return "214 SITE " + f.get(this);
                        else
                            return "214 " + f.get(this);
                    }
                catch (Exception e)
                    {
                        return "502 '" + s + "': No help available.";
                    }
            }
        // col counts the names on the current row. The plain list starts with QUIT and SITE
        // written in by hand, since QUIT is handled inside run and SITE is rewritten there, so
        // neither has a method of that name.
        StringBuffer sb = new StringBuffer();
        int col = 0;
        if (site)
            sb.append("214-The following site commands are implemented:");
        else
            {
                sb.append("214-The following commands are implemented:\r\n   QUIT    SITE    ");
                col = 2;
            }
        // Reflection returns the methods in no fixed order, so the listing order can vary.
        Method f[] = getClass().getMethods();
        for (int i = 0; i < f.length; i++)
            {
		Class c[] = f[i].getParameterTypes();
		String name = f[i].getName();

                // Keeps the methods run can dispatch to: one String parameter and a name with no
                // lower-case letters.
                if ((c.length == 1 && c[0] == String.class) &&
                    name.equals(name.toUpperCase()))
                    {
                        if (site)
                            {
                                // SITE_ methods are listed under their sub-command name, and only
                                // in the site list.
                                if (name.startsWith("SITE_"))
                                    name = name.substring(5);
                                else
                                    continue;
                            }
                        else
                            {
                                if (name.startsWith("SITE_"))
                                    continue;
                            }
                        if (col == 0)
                            sb.append("\r\n   ");
                        sb.append(name);
                        sb.append(' ');
                        // Each name is padded to 7 characters plus the space: "CWD" takes 8
                        // columns, 3 letters and 5 spaces.
                        for (int k = name.length(); k < 7; k++)
                            sb.append(' ');
                        col++;
                        // After eight names, the next one starts a new indented line.
                        if (col == 8)
                            col = 0;
                    }
            }
        // The final "214 " line, without a dash, ends the multi-line reply.
        sb.append("\r\n214 Use '" + (site ? "SITE " : "") + "HELP command' for more information.");
        return sb.toString();
    }

}
