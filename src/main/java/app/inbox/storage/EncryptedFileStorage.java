/*
 * Wraps another FileStorage and encrypts both byte arrays of each EntryPair on write. On read it
 * decrypts them, so the delegate sees encrypted data and callers see decrypted data. Reads first
 * take the delegate's entries and map them, in the same order, into a new list.
 */
package app.inbox.storage;

import app.diagnostics.InternalLogger;
import app.entry.EntryPair;
import app.security.Encryption;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class EncryptedFileStorage implements FileStorage {

    public static final Companion companion = new Companion(null);

    public final Encryption encryption;

    public final FileStorage delegate;

    public final InternalLogger internalLogger;

    public EncryptedFileStorage(Encryption encryption, FileStorage delegate, InternalLogger internalLogger) {
        Intrinsics.checkNotNullParameter(encryption, "encryption");
        Intrinsics.checkNotNullParameter(delegate, "delegate");
        Intrinsics.checkNotNullParameter(internalLogger, "internalLogger");
        this.encryption = encryption;
        this.delegate = delegate;
        this.internalLogger = internalLogger;
    }

    @Override
    public boolean writeEntry(File file, Object data, boolean isSoleEntry) {
        // The data must be an EntryPair; anything else makes this cast throw ClassCastException.
        return writeEncryptedEntry(file, (EntryPair) data, isSoleEntry);
    }

    @Override
    public List readEntries(File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        Iterable<EntryPair> entries = delegate.readEntries(file);
        // The capacity is the delegate's collection size, or 10 when the iterable is not a
        // collection.
        List<EntryPair> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(entries, 10));
        for (EntryPair entry : entries) {
            // Non-empty content is decrypted; an empty array is kept as it is.
            byte[] first = entry.getFirst();
            if (first.length != 0) {
                first = encryption.decrypt(first);
            }
            byte[] second = entry.getSecond();
            // The two arrays are checked separately, so an entry with one empty side still has the
            // other side decrypted.
            if (second.length != 0) {
                second = encryption.decrypt(second);
            }
            list.add(new EntryPair(first, second));
        }
        return list;
    }

    public boolean writeEncryptedEntry(File file, EntryPair entry, boolean isSoleEntry) {
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(entry, "data");
        // Both arrays are encrypted, and the delegate writes the encrypted pair.
        EntryPair encrypted = new EntryPair(encryption.encrypt(entry.getFirst()), encryption.encrypt(entry.getSecond()));
        // isSoleEntry passes through unchanged, and the result is whatever the delegate reports.
        return delegate.writeEntry(file, encrypted, isSoleEntry);
    }

    public static final class Companion {

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
