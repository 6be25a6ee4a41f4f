/* Stand-in for the host platform: a database behind a route; the sharing id names the physical database. */
package kd.bos.db.datasource;

public class DBConfig {

    private final String sharingId;
    private final boolean readOnly;

    public DBConfig(String sharingId, boolean readOnly) {
        this.sharingId = sharingId;
        this.readOnly = readOnly;
    }

    public String getSharingId() { return sharingId; }
    public boolean isReadOnly() { return readOnly; }
}
