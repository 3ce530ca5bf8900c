/*
 * Each call line takes one path: it is split on whitespace, turned into an argument map and sent
 * as a method call on the "me.appeditor.libs/api" channel of the activity's engine. Its Reply is
 * printed right after send returns, so a reply given later shows as "no reply".
 */
package ir.hojra.app;

import android.provider.Settings;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts MainActivity under Robolectric and plays the Dart side: each line of the file named by the
 * "calls" property is one call, the channel method and then key=value arguments, and its reply is
 * printed. Whole numbers are passed as Integer. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityRun {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A device has an ANDROID_ID from its first start: this host gets a random one, as Android makes it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new SecureRandom().nextLong()));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.trim().split("\\s+");
            // A blank line splits into a single empty word, so it is skipped like a # comment
            // line.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            Map<String, Object> arguments = new HashMap<>();
            for (int i = 1; i < words.length; i++) {
                // Splits at the first "=" only, so "q=a=b" gives q the value "a=b"; every argument
                // word needs an "=".
                String[] pair = words[i].split("=", 2);
                // "n=-12" passes the Integer -12 and "v=1.5" stays the String "1.5"; digits beyond
                // int range throw NumberFormatException.
                arguments.put(pair[0], pair[1].matches("-?\\d+") ? Integer.valueOf(pair[1]) : pair[1]);
            }
            Reply reply = new Reply();
            activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                    .send("me.appeditor.libs/api", new MethodCall(words[0], arguments), reply);
            System.out.println(line.trim() + "  ->  " + reply);
        }
    }
}
