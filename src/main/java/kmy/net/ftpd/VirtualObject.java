package kmy.net.ftpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * VirtualObject is the most generic base class for the file object in FTPDaemon.
 * Variety of file operation must be a subclass of this class.
 * <p>
 * One access permission method and three access method are requried to implement.<br>
 *   {@link #canList} and {@link #list}<br>
 *   {@link #canRead} and {@link #read}<br>
 *   {@link #canWrite} and {@link #write}<br>
 *
 * @see kmy.net.ftpd.FTPDUser
 * @see kmy.net.ftpd.VirtualFile
 */
public class VirtualObject {
    /**
     * By default every access is denied, list, mkdir, delete and rename throw, and read and write
     * do nothing.
     */
    protected VirtualObject() { }
    /**
     * Returns true if the VirtualObject can be listed.
     */
    public boolean canList() { return false; }
    /**
     * Output list of subdirectories.<br>
     * Omitting to override causes exception.
     *
     * @param ps The writer to output to.
     * @param match A file pattern, or null for all entries.
     * @param longForm If true, the stream's line is in "-l" form
     * @see #formatLsString
     */
    public void list(PrintWriter ps, String match, boolean longForm) throws FTPDException {
        throw new FTPDException("list: not implemented");
    }
    /** Return true if the file can be read. */
    public boolean canRead() { return false; }
    /**
     * Writes file object from the VirtualObject.
     *
     * @param os the output stream.
     * @param type the type of the file transfer.
     * @param offset the offset to start transaction.
     */
    public void read(OutputStream os, int type, long offset) throws IOException, FTPDException {
    }
    /** Return true if the file can be written. */
    public boolean canWrite() { return false; }
    /**
     * Writes file object into the VirtualObject.
     *
     * @param is the input stream.
     * @param type the type of the file transfer.
     * @param offset the offset to start transaction.
     */
    public void write(InputStream is, int type, long offset) throws IOException, FTPDException {
    }
    /** Return the size of the file. */
    public long size() throws FTPDException { return 0; }
    /** Return last modified time in milliseconds. */
    public long lastModified() throws FTPDException {
        // With no real time available, the current time is reported.
        return System.currentTimeMillis();
    }
    public String getMimeType() { return "unknown/unknown"; }
    /** Return sequential reader to read annotations. */
    public Reader getAnnotationReader() { return null; }

    /**
     * Create file object.
     */
    public void mkdir() throws FTPDException {
        throw new FTPDException(getClass().getName()+": mkdir not implemented");
    }
    /**
     * Delete file object.
     */
    public void delete() throws FTPDException {
        throw new FTPDException(getClass().getName()+": delete not implemented");
    }
    /**
     * Rename the VirtualObject.
     * Omitting to override causes exception.
     *
     * @param vf The target object.
     */
    public void renameTo(VirtualObject vf) throws FTPDException{
        throw new FTPDException(getClass().getName()+": rename not implemented");
    }

    /**
     * Fixed English month names keep listings independent of the default locale.
     */
    static String[] uniformMonth = {
	"Jan","Feb","Mar","Apr","May","Jun",
	"Jul","Aug","Sep","Oct","Nov","Dec"
    };
    /**
     * A generic method to produce UNIX style "ls -l" output.
     *
     * @param isDirectory true if the entry is a directory
     * @param xaccess access string like "rw-", repeated three times
     * @param userName The user name or its synonym like "generic"
     * @param time The date as a Date or Long; the current time otherwise
     * @param size The size of the file
     * @param name The file name.
     */
    static public String formatLsString(boolean isDirectory,
					String xaccess,
					String userName,
					Object time,
					long size,
					String name) {
	StringBuffer sb;
	int j;
	sb=new StringBuffer();
	if (userName==null) userName="unknown";
	// The owner field is right-aligned to 20 characters, and longer names are not cut.
	j=20-userName.length();
	while (--j>=0) sb.append(' ');
	sb.append(userName);
	
	StringBuffer sb2=new StringBuffer();

	userName=Long.toString(size);
	// The size is right-aligned to 14 characters, so 1234 gets ten leading spaces.
	j=14-userName.length();
	while (--j>=0) sb2.append(' ');
	sb2.append(userName);

	Calendar c=Calendar.getInstance();
	// Day, hour and minute use two digits without grouping, so 7 becomes "07".
	NumberFormat nf = NumberFormat.getInstance();
	nf.setGroupingUsed(false);
	nf.setMinimumIntegerDigits(2);
	Date d;

	if (!(time instanceof Date)) {
	    // A Long is read as epoch milliseconds; null or any other non-Date means now.
	    d = (time instanceof Long)?new Date(((Long)time).longValue()):new Date();
	} else {
	    d = (Date)time;
	}
	c.setTime(d);

	// The cutoff below is 330 days, since 330 × 86400000 ms = 28512000000. Future times also take
	// the hour:minute form.
	String m;

	// older than about 330 days: show the year instead of the time
	if (System.currentTimeMillis()-d.getTime()>28512000000L) {
	    // The two spaces before the year give it the same width as " HH:MM".
	    m=uniformMonth[c.get(Calendar.MONTH)]
		+" "+nf.format(c.get(Calendar.DAY_OF_MONTH))
		+"  "+c.get(Calendar.YEAR);
	} else {
	    m=uniformMonth[c.get(Calendar.MONTH)]
		+" "+nf.format(c.get(Calendar.DAY_OF_MONTH))
		+" "+nf.format(c.get(Calendar.HOUR_OF_DAY))
		+":"+nf.format(c.get(Calendar.MINUTE));
	}

	// The link count is fixed at 3 for directories and 1 for files, and there is no group column.
	return (isDirectory?"d":"-")+xaccess+xaccess+xaccess+"  "+(isDirectory?"3 ":"1 ")+sb+" "+sb2+" "+m+" "+name;
    }

    /**
     * Matching is on the lowercase suffix. A name without a dot is text/plain, and ".etx" maps to
     * image/tiff.
     */
    public static String getMimeType(String name) {
	name = name.toLowerCase();
	if (name.endsWith(".ps")) {
	    return "application/postscript" ;
	}
	if (name.endsWith(".pcl")) {
	    return "application/x-pcl" ;
	}
	if (name.endsWith(".tif") || name.endsWith(".tiff") || name.endsWith(".etx")) {
	    return "image/tiff" ;
	}
	if (name.endsWith(".gif")) {
	    return "image/gif" ;
	}
	if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
	    return "image/jpeg" ;
	}
	if (name.endsWith(".htm") || name.endsWith(".html")) {
	    return "text/html" ;
	}
	if (name.endsWith(".txt") || name.indexOf('.')<0) {
	    return "text/plain" ;
	}
	return "application/octet-stream" ;
    }
}
