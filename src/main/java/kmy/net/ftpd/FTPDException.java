package kmy.net.ftpd;

/**
 * An exception thrown when the FTP server cannot complete a requested operation.
 */
public class FTPDException extends Exception {
    /**
     * Carries only a message, used as the failure text.
     */
    public FTPDException(String str) { super(str); }
}
