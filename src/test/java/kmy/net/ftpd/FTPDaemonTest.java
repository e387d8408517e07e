/*
 * Integration tests that start one shared FTPDaemon on a free loopback port with two users and
 * drive it through Apache Commons Net's FTPClient, checking reply codes, reply text and the files
 * left on disk. startServer runs once before any test, so files created under home persist between
 * tests and each test uses its own names. Each test gets a fresh client, and closeClient
 * disconnects it afterwards. The login, get and put helpers wrap connecting, binary passive
 * transfers and ISO-8859-1 encoding. A few tests build their own daemons or run the daemon's main
 * in a child JVM.
 */
package kmy.net.ftpd;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives a running FTPDaemon on a loopback port with a stock FTP client. */
public class FTPDaemonTest {
    /**
     * Created once for the class and deleted after all tests, so both users' home folders live
     * under it for the whole run.
     */
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static FTPDaemon server;
    static File home, bobHome;
    /**
     * JUnit builds a new instance per test method, so each test starts with an unconnected client.
     */
    FTPClient ftp = new FTPClient();

    @BeforeClass public static void startServer() throws Exception {
        home = tmp.newFolder("alice");
        bobHome = tmp.newFolder("bob");
        // Port 0 leaves the choice of port to the system, and the tests connect through getPort
        // rather than a fixed number.
        server = new FTPDaemon(0);
        server.debug = false;
        server.addUser("alice", "secret", home.getPath());
        // Later tests expect bob, who is built with the extra true flag, to be refused when
        // leaving his home: 550 on CWD .. and 553 on ../escape.txt.
        server.addUser(new FTPDUser("bob", "pw", bobHome.getPath(), true));
        server.start();
    }

    @After public void closeClient() throws IOException {
        // The guard covers tests that never connected or already disconnected.
        if (ftp.isConnected()) ftp.disconnect();
    }

    /**
     * Asserts the login, then sets binary type so bytes arrive unchanged and passive mode so the
     * client opens each data connection.
     */
    void login(String user, String password) throws IOException {
        ftp.connect("127.0.0.1", server.getPort());
        assertTrue(ftp.login(user, password));
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        ftp.enterLocalPassiveMode();
    }

    static File write(File file, String text) throws IOException {
        // ISO-8859-1 turns each char into one byte, so the file length equals the text length
        // ("aaa" is 3 bytes, as the list test checks).
        Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
        return file;
    }

    byte[] get(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The server's reply serves as the failure message, so a refused transfer shows why.
        assertTrue(ftp.getReplyString(), ftp.retrieveFile(name, out));
        return out.toByteArray();
    }

    boolean put(String name, String text) throws IOException {
        return ftp.storeFile(name, new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
    }

    /**
     * Raw sets let the listing tests ignore the order in which names come back.
     */
    static Set set(Object[] items) { return new HashSet(Arrays.asList(items)); }

    @Test public void mainServesTheGuestAndTheConfiguredUsersAndRejectsABadPort() throws Exception {
        // Resolves the folder holding the compiled classes from the code source location.
        File classes = new File(FTPDaemon.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String java = System.getProperty("java.home") + "/bin/java";
        // With the argument "x" main must exit with code 2 and print "x: not a number"; stderr is
        // merged so one stream holds the message.
        Process bad = new ProcessBuilder(java, "-cp", ".", "kmy.net.ftpd.FTPDaemon", "x").directory(classes).redirectErrorStream(true).start();
        assertEquals(2, bad.waitFor());
        assertTrue(new String(bad.getInputStream().readAllBytes()).contains("x: not a number"));

        // Binds and releases a free loopback port so the child JVM can listen on a known number.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = free.getLocalPort();
        free.close();
        File run = tmp.newFolder("run");
        new File(run, "kmy/net/ftpd").mkdirs();
        // The child runs with run as its working directory, so it reads kmy/net/ftpd/FTPD.conf
        // relative to it; the line uses the same semicolon layout as getUserStrings.
        write(new File(run, "kmy/net/ftpd/FTPD.conf"), "carl;pw;false;/\n");
        // Output is discarded so a full pipe cannot block the child.
        Process main = new ProcessBuilder(java, "-cp", classes.getPath(), "kmy.net.ftpd.FTPDaemon", "" + port).directory(run)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // Retries while the child is still starting: about 10 seconds of 100 ms sleeps, then
            // the last ConnectException is rethrown.
            for (int tries = 0; !ftp.isConnected(); tries++) {
                try {
                    ftp.connect("127.0.0.1", port);
                } catch (ConnectException e) {
                    if (tries > 100) throw e;
                    Thread.sleep(100);
                }
            }
            assertEquals(220, ftp.getReplyCode());
            // Anonymous must be accepted, then carl from the config file on the same connection.
            assertTrue(ftp.login("anonymous", "guest@example.org"));
            assertTrue(ftp.login("carl", "pw"));
        } finally {
            // In finally so the child JVM is stopped even when an assertion fails.
            main.destroy();
        }
    }

    @Test public void loginChecksThePasswordAndStartsAtHome() throws Exception {
        ftp.connect("127.0.0.1", server.getPort());
        // PWD before logging in is expected to be refused with 530.
        assertEquals(530, ftp.pwd());
        assertFalse(ftp.login("alice", "wrong"));
        assertEquals(530, ftp.getReplyCode());
        assertTrue(ftp.login("alice", "secret"));
        assertEquals(230, ftp.getReplyCode());
        // The working directory is reported as the full local path of the home folder.
        assertEquals(home.getPath(), ftp.printWorkingDirectory());
    }

    @Test public void cwdAndCdupMoveAndShowTheFolderAnnotation() throws Exception {
        File docs = new File(home, "docs");
        docs.mkdir();
        // Each line of .annot is expected as a 250- continuation line before the final CWD reply.
        write(new File(docs, ".annot"), "Welcome\nto docs\n");
        login("alice", "secret");
        assertTrue(ftp.changeWorkingDirectory("docs"));
        assertArrayEquals(new String[] {"250-Welcome", "250-to docs", "250 CWD command successful."}, ftp.getReplyStrings());
        assertEquals(docs.getPath(), ftp.printWorkingDirectory());
        assertTrue(ftp.changeToParentDirectory());
        assertEquals(home.getPath(), ftp.printWorkingDirectory());
        ftp.disconnect();

        // A password starting with '-' still logs in, but the next CWD reply carries no annotation
        // lines.
        login("alice", "-secret");
        assertTrue(ftp.changeWorkingDirectory("docs"));
        assertEquals("250 CWD command successful.", ftp.getReplyString().trim());
        ftp.disconnect();

        login("bob", "pw");
        // Bob must not go above his home: 550, and the directory stays unchanged.
        assertFalse(ftp.changeWorkingDirectory(".."));
        assertEquals(550, ftp.getReplyCode());
        assertEquals(bobHome.getPath(), ftp.printWorkingDirectory());
        // A sibling whose path starts with bob's home path as text ("bob2") must also be refused,
        // so a plain prefix match is not enough.
        new File(bobHome.getPath() + "2").mkdir();
        assertFalse(ftp.changeWorkingDirectory(bobHome.getPath() + "2"));
    }

    @Test public void cwdTakesAFolderWithATrailingSlash() throws Exception {
        new File(home, "slash").mkdir();
        login("alice", "secret");
        assertTrue(ftp.changeWorkingDirectory("slash/"));
        // The trailing slash does not appear in the reported directory.
        assertEquals(home.getPath() + "/slash", ftp.printWorkingDirectory());
    }

    @Test public void retrSendsTheBytesFromTheRestartOffsetInBothModes() throws Exception {
        byte[] data = new byte[20000];
        // A fixed seed gives the same 20000 bytes every run.
        new Random(1).nextBytes(data);
        Files.write(new File(home, "data.bin").toPath(), data);
        login("alice", "secret");
        assertArrayEquals(data, get("data.bin"));
        try {
            // Once the transfer ends, the passive port must refuse connections.
            new Socket("127.0.0.1", ftp.getPassivePort()).close();
            fail("the passive listener is still open");
        } catch (ConnectException e) { }
        // REST 12345 makes the server send bytes 12345 to 19999, 7655 in all.
        ftp.setRestartOffset(12345);
        assertArrayEquals(Arrays.copyOfRange(data, 12345, data.length), get("data.bin"));
        ftp.enterLocalActiveMode();
        // Active mode has the server connect back to the client; the whole file is expected again.
        assertArrayEquals(data, get("data.bin"));
    }

    @Test public void asciiRetrPutsCrBeforeEveryLf() throws Exception {
        write(new File(home, "lines.txt"), "\nabc\n");
        login("alice", "secret");
        // Sent raw so only the server switches to ASCII while the client stays binary and passes
        // the server's bytes through unchanged.
        assertEquals(200, ftp.sendCommand("TYPE", "A"));
        // "\nabc\n" (5 bytes) must arrive as "\r\nabc\r\n" (7 bytes).
        assertEquals("\r\nabc\r\n", new String(get("lines.txt"), "ISO-8859-1"));
    }

    @Test public void storAppeAndRestartedStorWriteTheFile() throws Exception {
        login("alice", "secret");
        assertTrue(put("up.txt", "hello"));
        assertTrue(ftp.appendFile("up.txt", new ByteArrayInputStream(" world".getBytes())));
        // REST 6 then STOR writes from byte 6: "hello world" becomes "hello there", still 11
        // bytes.
        ftp.setRestartOffset(6);
        assertTrue(put("up.txt", "there"));
        assertEquals("hello there", new String(Files.readAllBytes(new File(home, "up.txt").toPath())));
    }

    @Test public void aNewPasvAfterARefusedTransferServesTheNextOne() throws Exception {
        login("bob", "pw");
        assertFalse(put("../escape.txt", "x"));
        assertEquals(553, ftp.getReplyCode());
        // The refused path must create nothing beside bob's home.
        assertFalse(new File(bobHome.getParentFile(), "escape.txt").exists());
        // The next store must still work on a new passive connection after the refused one.
        assertTrue(ftp.getReplyString(), put("in.txt", "inside"));
        // A missing file yields no stream, and the listing after it must still work and show only
        // in.txt.
        assertNull(ftp.retrieveFileStream("missing.txt"));
        assertArrayEquals(new String[] {"in.txt"}, ftp.listNames());
    }

    @Test public void sizeMdtmAndSiteMimeDescribeAFile() throws Exception {
        File file = write(new File(home, "info.txt"), "12345");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The modification time is set to a UTC instant.
        file.setLastModified(format.parse("20240229135907").getTime());
        login("alice", "secret");
        assertEquals("5", ftp.getSize("info.txt"));
        TimeZone local = TimeZone.getDefault();
        // The server runs in this JVM, so changing the default zone checks that MDTM answers in
        // UTC; finally restores it for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            assertEquals("20240229135907", ftp.getModificationTime("info.txt"));
        } finally {
            TimeZone.setDefault(local);
        }
        assertTrue(ftp.sendSiteCommand("MIME info.txt"));
        assertEquals("213 text/plain.", ftp.getReplyString().trim());
    }

    @Test public void listAndNlstShowWhatMatches() throws Exception {
        File dir = new File(home, "list");
        new File(dir, "sub").mkdirs();
        write(new File(dir, "a.txt"), "aaa");
        write(new File(dir, "b.txt"), "b");
        write(new File(dir, "c.dat"), "c");
        write(new File(dir, "sub/d.txt"), "d");
        login("alice", "secret");
        assertTrue(ftp.changeWorkingDirectory("list"));
        FTPFile[] files = ftp.listFiles();
        // Three files plus sub; d.txt inside sub is not listed.
        assertEquals(4, files.length);
        for (int i = 0; i < files.length; i++) {
            // Only sub may be a directory; the name is the failure message.
            assertEquals(files[i].getName(), files[i].getName().equals("sub"), files[i].isDirectory());
            if (files[i].getName().equals("a.txt")) assertEquals(3, files[i].getSize());
        }
        assertEquals(set(new String[] {"a.txt", "b.txt", "c.dat", "sub"}), set(ftp.listNames()));
        assertEquals(set(new String[] {"a.txt", "b.txt"}), set(ftp.listNames("*.txt")));
        // Brace alternatives act like a.* and c.*.
        assertEquals(set(new String[] {"a.txt", "c.dat"}), set(ftp.listNames("{a,c}.*")));
        // A pattern with a folder part returns names prefixed with that folder.
        assertArrayEquals(new String[] {"sub/d.txt"}, ftp.listNames("sub/*"));
        assertArrayEquals(new String[] {"a.txt"}, ftp.listNames("[a]*"));
    }

    @Test public void renameMakeAndRemove() throws Exception {
        write(new File(home, "old.txt"), "x");
        login("alice", "secret");
        // RNTO without a preceding RNFR is refused with 503.
        assertEquals(503, ftp.sendCommand("RNTO", "new.txt"));
        assertTrue(ftp.rename("old.txt", "new.txt"));
        assertTrue(new File(home, "new.txt").exists() && !new File(home, "old.txt").exists());
        assertTrue(ftp.makeDirectory("made"));
        assertTrue(new File(home, "made").isDirectory());
        assertTrue(ftp.removeDirectory("made"));
        assertTrue(ftp.deleteFile("new.txt"));
        assertFalse(new File(home, "made").exists() || new File(home, "new.txt").exists());
    }

    @Test public void helpSystNoopAndUnknownCommands() throws Exception {
        // HELP works before logging in.
        ftp.connect("127.0.0.1", server.getPort());
        assertEquals(214, ftp.sendCommand("HELP"));
        // The second line is the first row of the command table.
        assertTrue(ftp.getReplyStrings()[1].startsWith("   QUIT    SITE"));
        assertTrue(ftp.getReplyString().contains(" RETR "));
        assertTrue(ftp.login("alice", "secret"));
        assertEquals(214, ftp.sendCommand("HELP", "RETR"));
        assertEquals("214 RETR name - retrieve a file.", ftp.getReplyString().trim());
        ftp.sendCommand("HELP", "QUIT");
        assertEquals("214 QUIT - close the connection.", ftp.getReplyString().trim());
        ftp.sendSiteCommand("HELP MIME");
        assertEquals("214 SITE MIME file - find out MIME-type of a file.", ftp.getReplyString().trim());
        assertEquals("UNIX Type: L8 Version: kmy-0.6", ftp.getSystemType());
        // SITE without a subcommand gets 500, like an unknown command.
        assertEquals(500, ftp.sendCommand("SITE"));
        assertTrue(ftp.sendNoOp());
        assertEquals(500, ftp.sendCommand("FOO"));
    }

    @Test public void quitSaysGoodbye() throws Exception {
        login("alice", "secret");
        assertTrue(ftp.logout());
        assertEquals("221 Goodbye.", ftp.getReplyString().trim());
    }

    @Test public void usersAreAddedRemovedAndReadAsStrings() throws Exception {
        // Never started; only its user table is used.
        FTPDaemon daemon = new FTPDaemon();
        daemon.addUser("alice", "secret", "/home/alice");
        daemon.setAllowAnonymous(true);
        // Enabling anonymous access adds an ftp entry with flag true and home /, whose last field
        // is ftp where alice's is empty.
        assertEquals(set(new String[] {"alice;secret;false;/home/alice;", "ftp;ftp;true;/;ftp"}), set(daemon.getUserStrings()));
        // Anonymous gets its home with any password.
        assertEquals("/", daemon.userHome("ftp", "any@where", null));
        daemon.removeUser("alice");
        daemon.setAllowAnonymous(false);
        assertEquals(0, daemon.getUserStrings().length);
        // A bare name gets filled in as "dora;ftp;true;/;".
        daemon.setUserStrings(new String[] {"carl;pw;false;/c;pre", "dora"});
        assertEquals(set(new String[] {"carl;pw;false;/c;pre", "dora;ftp;true;/;"}), set(daemon.getUserStrings()));
        assertEquals("/c", daemon.userHome("carl", "pw", null));
        // A wrong password yields null instead of a home.
        assertNull(daemon.userHome("carl", "wrong", null));
    }

    @Test public void listenersSeeConnectEachCommandAndDisconnect() throws Exception {
        FTPDaemon daemon = new FTPDaemon(0);
        daemon.debug = false;
        daemon.addUser("alice", "secret", home.getPath());
        // Vector is synchronized, which matters because the listener is called from the server's
        // side.
        final Vector commands = new Vector();
        daemon.addFTPDListener(new FTPDListener() {
            public void stateChanged(FTPDEvent ev) { commands.addElement(ev.getCommand()); }
        });
        daemon.start();
        ftp.connect("127.0.0.1", daemon.getPort());
        ftp.login("alice", "secret");
        ftp.sendNoOp();
        ftp.logout();
        // Waits up to about 5 seconds for the null that marks the disconnect.
        for (int tries = 0; !commands.contains(null) && tries < 100; tries++) Thread.sleep(50);
        // The connect shows up as an empty command, each command as its full line including the
        // password, and the disconnect as null.
        assertEquals(Arrays.asList("", "USER alice", "PASS secret", "NOOP", "QUIT", null), commands);
    }

    @Test public void startOnABusyPortThrowsAndRunsNoThread() throws Exception {
        FTPDaemon busy = new FTPDaemon();
        // Reuses the port the shared server already holds.
        busy.setPort(server.getPort());
        try {
            busy.start();
            fail("started on a busy port");
        } catch (IllegalStateException e) { }
        // start must fail with IllegalStateException and leave isAlive false.
        assertFalse(busy.isAlive());
    }

    @Test public void urlStubAndHomeSubstitution() throws Exception {
        String host = InetAddress.getLocalHost().getHostAddress() + ":" + server.getPort();
        assertEquals("ftp://" + host, server.makeURLStub("anonymous"));
        // The anonymous user adds no user part; a space in the user name becomes '+'.
        assertEquals("ftp://john+doe@" + host, server.makeURLStub("john doe"));
        // ~alice expands to alice's home whoever is logged in, ~/ to the current user's home, and
        // an unknown user is left as written.
        assertEquals(home.getPath() + "/x.txt", server.homeSubstitution("~alice/x.txt", "bob"));
        assertEquals(home.getPath() + "/x.txt", server.homeSubstitution("~/x.txt", "alice"));
        assertEquals("~nobody/x", server.homeSubstitution("~nobody/x", "alice"));
    }
}
