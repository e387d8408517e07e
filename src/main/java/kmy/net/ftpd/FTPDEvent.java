package kmy.net.ftpd;

import java.util.EventObject;

/**
 * An event object when it occurs(ed) FTPD event.
 */
public class FTPDEvent extends EventObject {
    /**
     * Holds the command text given to notifyListeners; the empty string marks a newly accepted
     * connection.
     */
    String command;

    /**
     * Constructs a new FTPDEvent object.
     *
     * @param source Backreference to the issued FTPDConnection object.
     * @param command The event command. Empty string for connect.
     */
    public FTPDEvent(FTPDConnection source,String command) {
        // The connection becomes the EventObject source, which getConnection casts back.
        super(source);
        this.command=command;
    }

    /**
     * Returns backreference to the issued FTPDConnection object.
     */
    public FTPDConnection getConnection() { return (FTPDConnection)getSource(); }

    /**
     * Returns the event command. Empty string for connect.
     */
    public String getCommand() { return command; }
}
