// Stand-in for the Flutter engine: there is no Dart VM here, so it keeps the entrypoint it was asked to run.
package dart;

import embedding.BinaryMessenger;

import java.util.List;

public final class DartExecutor {
    public final BinaryMessenger binaryMessenger = new BinaryMessenger();
    public DartEntrypoint entrypoint;

    public void executeDartEntrypoint(DartEntrypoint entrypoint, List<String> args) {
        // args is ignored here, unlike Flutter.
        this.entrypoint = entrypoint;
    }
}
