package app.batch;

import java.io.File;

/**
 * Type-safe identifier derived from the absolute path of a file.
 */
public final class BatchId {

    public static final BatchIdFactory factory = new BatchIdFactory();

    private final String id;

    /**
     * Any string is accepted unchecked; a null id makes equals, hashCode and matchesFile throw.
     */
    public BatchId(final String id) {
        this.id = id;
    }

    public String getId() { return id; }

    /** Returns true if this BatchId was derived from the given file. */
    public boolean matchesFile(final File file) {
        return id.equals(factory.resolvePath(file));
    }

    @Override public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof BatchId)) return false;
        return id.equals(((BatchId) o).id);
    }

    @Override public int hashCode() { return id.hashCode(); }

    @Override public String toString() { return "BatchId(id=" + id + ")"; }

    // -------------------------------------------------------------------------

    /**
     * Derives BatchId from a File using its absolute path.
     */
    public static final class BatchIdFactory {

        public final BatchId fromFile(final File file) {
            return new BatchId(resolvePath(file));
        }

        private String resolvePath(final File file) {
            // The path is not normalised, so "/a/../b" and "/b" give different ids, and a relative
            // path depends on the working directory.
            return file.getAbsolutePath();
        }
    }
}
