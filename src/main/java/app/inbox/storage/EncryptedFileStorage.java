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

/**
 * This wraps another FileStorage, and every read goes through the delegate.
 */
public final class EncryptedFileStorage implements FileStorage {

    public static final Companion companion = new Companion(null);

    public final FileStorage delegate;

    public final InternalLogger internalLogger;

    public EncryptedFileStorage(Encryption encryption, FileStorage delegate, InternalLogger internalLogger) {
        Intrinsics.checkNotNullParameter(encryption, "encryption");
        Intrinsics.checkNotNullParameter(delegate, "delegate");
        Intrinsics.checkNotNullParameter(internalLogger, "internalLogger");
        this.delegate = delegate;
        this.internalLogger = internalLogger;
    }

    @Override
    public boolean writeEntry(File file, Object data, boolean isSoleEntry) {
        // The data is cast to EntryPair, so any other type throws ClassCastException.
        return writeEncryptedEntry(file, (EntryPair) data, isSoleEntry);
    }

    @Override
    public List readEntries(File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        Iterable<EntryPair> entries = delegate.readEntries(file);
        // The initial capacity is the delegate's size when it returns a Collection, otherwise 10.
        // For example, 3 entries give a capacity of 3.
        List<EntryPair> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(entries, 10));
        for (EntryPair entry : entries) {
            // the encryption is not kept, so non-empty content fails with a NullPointerException
            if (entry.getFirst().length != 0) {
                entry.getFirst();
                throw null;
            }
            // An entry whose two arrays are both empty is re-wrapped in a new EntryPair that holds
            // the same arrays.
            byte[] first = entry.getFirst();
            if (entry.getSecond().length != 0) {
                entry.getSecond();
                throw null;
            }
            byte[] second = entry.getSecond();
            list.add(new EntryPair(first, second));
        }
        return list;
    }

    public boolean writeEncryptedEntry(File file, EntryPair entry, boolean isSoleEntry) {
        Intrinsics.checkNotNullParameter(file, "file");
        // The null check reports the name "data", matching the writeEntry argument it came from.
        Intrinsics.checkNotNullParameter(entry, "data");
        // the encryption is not kept, so every write fails with a NullPointerException
        entry.getFirst();
        throw null;
    }

    public static final class Companion {

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
