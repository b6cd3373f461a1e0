/*
 * Merges reading and writing into one storage type and builds instances. createStorage always
 * starts from a PlainFileStorage. It wraps that in EncryptedFileStorage only when an Encryption is
 * given.
 */
package app.inbox.storage;

import app.diagnostics.InternalLogger;
import app.persistence.FileReader;
import app.security.Encryption;

import kotlin.jvm.internal.Intrinsics;

public interface FileStorage extends FileReader, FileWriter {

    /**
     * The same singleton as Companion.instance.
     */
    Companion factory = Companion.instance;

    public static final class Companion {

        public static final Companion instance = new Companion();

        public final FileStorage createStorage(InternalLogger internalLogger, Encryption encryption) {
            Intrinsics.checkNotNullParameter(internalLogger, "internalLogger");
            FileStorage storage = new PlainFileStorage(internalLogger);
            // With null encryption the plain storage itself is returned, so entries are written
            // unencrypted.
            return encryption != null ? new EncryptedFileStorage(encryption, storage, internalLogger) : storage;
        }
    }
}
