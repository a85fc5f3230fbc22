/**
 * Matches the HomeDomain notes database, its -wal log, and the Library and Library/Notes folder
 * entries; the empty path is not included.
 */
class CINotes extends CustomizationItem {

    public boolean isFileMember(MBDB.Record rec)
    {
        if (rec.domain.equals("HomeDomain")) {
            return rec.path.equals("Library")
                    || rec.path.equals("Library/Notes")
                    || rec.path.equals("Library/Notes/notes.sqlite")
                    || rec.path.equals("Library/Notes/notes.sqlite-wal");
        }

        return false;
    }

}
