package testing;

import android.content.Intent;
import com.minevel.sdk.MinevelContentProvider;
import com.zennemex.love_coffee.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: plays the Android launcher and the Dart side, nothing more.
 *   mvn -B test -Dtest=Launcher -Dcalls=FILE [-Duri=URI]
 * Boots the app from its manifest (with its content provider, as at process start), starts MainActivity from the launcher intent (or, given a URI,
 * from that link's ACTION_VIEW intent as the system resolves it), sends each call of FILE (one a line: channel, method, JSON arguments;
 * '#' starts a comment) and prints every answer and every call the app sent towards Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        Intent launch = App.startIntent(System.getProperty("uri"));
        Robolectric.setupContentProvider(MinevelContentProvider.class, "com.zennemex.love_coffee.minevelcontentprovider");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Dart dart = new Dart(activity.flutterEngine.getDartExecutor().getBinaryMessenger());
        String file = System.getProperty("calls");
        List<String> lines = file == null ? List.of() : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        int shown = 0;
        for (String line : lines) {
            shown = printSent(dart, shown);
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            Dart.Reply reply = dart.call(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
            System.out.println("<- " + parts[0] + " " + parts[1] + ": " + (reply.done ? reply : "no answer"));
        }
        Dart.idleUntil(() -> false, 1000);
        printSent(dart, shown);
    }

    private static int printSent(Dart dart, int shown) {
        List<BinaryMessenger.SentCall> sent = dart.sentToDart();
        for (int i = shown; i < sent.size(); i++) {
            System.out.println("-> dart " + sent.get(i));
        }
        return sent.size();
    }
}
