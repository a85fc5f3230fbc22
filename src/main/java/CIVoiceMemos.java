/**
 * Matches the Media folder entry and everything under Media/Recordings, but only within
 * MediaDomain.
 */
class CIVoiceMemos extends CustomizationItem {

    public boolean isFileMember(MBDB.Record rec)
    {
        if (rec.domain.equals("MediaDomain")) {
            return rec.path.equals("Media")
                    || rec.path.startsWith("Media/Recordings");
        }

        return false;
    }

}
