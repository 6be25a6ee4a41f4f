/* Stand-in for the host platform: index-name suffix of an archive table; the live tables (-1) have none. */
package kd.bos.db.archive;

public class ArchiveName {

    public static String getArchiveIndexSuffix(long archiveId) {
        return archiveId < 0 ? "" : "_a" + archiveId;
    }
}
