// Stand-in for io.flutter.embedding.engine.dart.DartExecutor of the Flutter embedding (not served on Maven).
// Runs no Dart code; it only owns the engine's BinaryMessenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
