package kmy.net.ftpd;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.Date;
import java.util.Vector;

import kmy.util.match.FileMatchingPattern;

/**
 * An VirtualFile operator.
 */
public class VirtualFile extends VirtualObject {
    /**
     * path keeps the slash form used for access checks; file holds the platform form.
     */
    File file;
    String path;
    boolean readOnly;
    FTPDUser user;
    FTPDaemon server;
    VirtualFile(String path,FTPDUser user,boolean readOnly,FTPDaemon server) {
        this.path=path;

        String pathn = this.path.replace('/', File.separatorChar);

        // Both "C:" and "C:\" become "C:\.", naming the drive root.
        if (File.separatorChar == '\\') { /* Windows drive handling */
            if (pathn.length() == 2 &&
                Character.isLetter(pathn.charAt(0)) &&
                pathn.charAt(1) == ':') {
                pathn = pathn + "\\.";
            } else if (pathn.length() == 3 &&
                       Character.isLetter(pathn.charAt(0)) &&
                       pathn.charAt(1) == ':' &&
                       pathn.charAt(2) == '\\') {
                pathn = pathn + ".";
            }
        }

        file=new File(pathn);
        this.readOnly=readOnly;
        this.user=user;
        this.server=server;
    }
    /**
     * Return true if the file can be listed.
     */
    public boolean canList() {
	return file.isDirectory() && user.verifyReadAccess(path);
    }
    /**
     * Print out file names and subdirectories.
     *
     * @param ps The stream to output.
     * @param match A shell-like file pattern.
     * @param longForm Set true if the output file list have UNIX 'ls -l' output form.
     * @see VirtualObject#formatLsString
     */
    public void list(PrintWriter ps, String match, boolean longForm) throws FTPDException {
	String[] list;
	if (match==null) {
	    list=file.list();
	} else {
	    Vector candidate = new Vector();
	    String pattern[] = FileMatchingPattern.expand(match);
	    for (int i = 0; i < pattern.length; i++) {
		// Each expanded pattern has a leading "~" replaced by a home directory before matching
		// against this directory.
		pattern[i] = server.homeSubstitution(pattern[i],user.getName());
		new FileMatchingPattern(pattern[i]).list(file, candidate);
	    }
	    list = new String[candidate.size()];
	    candidate.copyInto(list);
	}
	// A null list yields no output and no flush.
	if (list == null) return;
	for (int i = 0; i < list.length; i++) {
	    if (longForm) {
		File xfile;
		// Entries starting with "/" or a drive letter are used as they are; others are resolved
		// against this directory.
		if (list[i].startsWith("/") ||
		    (list[i].length() >= 2 && list[i].charAt(1) == ':')) {
		    xfile = new File(list[i].replace('/', File.separatorChar));
		} else {
		    xfile = new File(file, list[i].replace('/', File.separatorChar));
		}
		String accessStub;
		// Execute is always "-", and formatLsString repeats the triple, so readable and writable
		// gives "rw-rw-rw-".
		if (xfile.canRead()) {
		    accessStub="r";
		} else {
		    accessStub="-";
		}
		if (xfile.canWrite()) {
		    accessStub+="w-";
		} else {
		    accessStub+="--";
		}
		ps.write(formatLsString(xfile.isDirectory(),
					accessStub,
					"generic",
					new Date(xfile.lastModified()),xfile.length(),list[i]));
		ps.write("\r\n");
	    } else {
		ps.write(list[i]);
		ps.write("\r\n");
	    }
	}
	ps.flush();
    }
    /** Return true if the file can be read. */
    public boolean canRead() {
	return !file.isDirectory() && file.canRead() && user.verifyReadAccess(path);
    }
    public void read(OutputStream os, int type, long offset) throws IOException, FTPDException {
	byte[] buffer = new byte[8192];
	int len,i,hp;
	boolean lastCr = false;
	// Line ends are converted only from offset 0. A resumed transfer copies raw bytes whatever the
	// type.
	if (offset==0) {
	    InputStream fs=new FileInputStream(file);
	    try {
		// Type 0 is ASCII; any other value copies bytes unchanged.
		if (type==0) {
		    // ASCII mode: insert CR before each LF not already preceded by CR
		    os=new BufferedOutputStream(os);
		    while ((len = fs.read(buffer))>0) {
			for (hp=i=0; i<len; i++) {
			    byte b=buffer[i];
			    // lastCr carries across reads, so a CR ending one buffer and an LF starting the
			    // next gets no extra CR. For example, "a\nb\r\n" becomes "a\r\nb\r\n".
			    if (b == '\n' && !lastCr) {
				os.write(buffer, hp, i-hp);
				// hp moves onto the LF, so the LF goes out with the next chunk, after the inserted
				// CR.
				hp=i;
				os.write('\r');
			    }
			    lastCr=b == '\r';
			}
			if (hp<len) os.write(buffer, hp, len - hp);
		    }
		} else {
		    while ((len=fs.read(buffer))>0) os.write(buffer, 0, len);
		}
		os.flush();
	    } finally {
		fs.close();
	    }
	} else {
	    RandomAccessFile rfs = new RandomAccessFile(file, "r");
	    try {
		rfs.seek(offset);
		while ((len=rfs.read(buffer))>0) os.write(buffer, 0, len);
		os.flush();
	    } finally {
		rfs.close();
	    }
	}
    }
    /** Return true if the file can be written. */
    public boolean canWrite() {
	if (!file.isDirectory()) {
	    if (!(new File(file.getParent())).exists()) return false;
	}
	// A missing file counts as writable once its parent exists; an existing one must also be
	// writable on disk.
	return !readOnly && (!file.exists() || file.canWrite()) && user.verifyWriteAccess(path);
    }

    /**
     * Writes file object into the VirtualFile.
     *
     * @param is the input stream.
     * @param type the type of the file transfer.
     * @param offset the offset to start transaction; negative appends.
     */
    public void write(InputStream is, int type, long offset) throws IOException, FTPDException {
	byte[] buffer = new byte[8192];
	int len;
	// A negative offset appends and zero truncates. A positive offset overwrites in place from
	// there, without truncating.
	boolean append = offset < 0;
	if (offset <= 0) {
	    OutputStream fs = new FileOutputStream(file.getAbsolutePath(), append);
	    try {
		while ((len = is.read(buffer))>0) fs.write(buffer, 0, len);
	    } finally {
		fs.close();
	    }
	} else {
	    RandomAccessFile rfs = new RandomAccessFile(file, "rw");
	    try {
		rfs.seek(offset);
		while ((len=is.read(buffer))>0) rfs.write(buffer, 0, len);
	    } finally {
		rfs.close();
	    }
	}
    }
    /** Return sequential reader to read annotations. */
    public Reader getAnnotationReader() {
	// Annotations come from ".annot" inside this directory. The result is null when that file is
	// absent, unreadable or fails to open.
	File xfile = new File(file, ".annot");
	try {
	    return xfile.canRead() ? new FileReader(xfile) : null;
	} catch (Exception e) {
	    return null;
	}
    }
    /** Return the size of the file. */
    public long size() throws FTPDException {
	return file.length();
    }
    /** Return last modified time in milliseconds. */
    public long lastModified() throws FTPDException {
	return file.lastModified();
    }
    public String getMimeType() {
	return getMimeType(file.getName());
    }

    /**
     * Create a directory,
     * FTPDException is thrown if the directory cannot be created.
     */
    public void mkdir() throws FTPDException {
	if (!file.mkdir()) throw new FTPDException("'"+file.getName()+"': cannot create.");
    }
    /**
     * Delete file object,
     * FTPDException is thrown if the object cannot be deleted.
     */
    public void delete() throws FTPDException {
	if (!file.delete()) throw new FTPDException("'"+file.getName()+"': cannot delete.");
    }

    /**
     * Rename the VirtualFile.
     * @param xvf A VirtualFile is expected, or throws FTPDException.
     */
    public void renameTo(VirtualObject xvf) throws FTPDException {
	if (xvf instanceof VirtualFile) {
	    // Only a VirtualFile target is accepted; the move is whatever File.renameTo does on this
	    // platform.
	    if (!file.renameTo(((VirtualFile)xvf).file)) 
		throw new FTPDException("'"+file.getName()+"': cannot rename.");
	} else throw new FTPDException("Cannot rename File to "+xvf.getClass().getName()+".");
    }
}
