/*
 * Replays a text script of channel calls against the running app and prints each reply, so
 * behaviour can be watched by hand without a device.
 */
package dev.lormenix.vuln_notify_personal;

import android.os.Looper;

import embedding.BinaryMessenger;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.Shadows;

/**
 * Starts the app for a person: run only when named, as
 * {@code mvn -q test -Dtest=RunApp -Dcalls=calls.txt}. Each line of the calls file is
 * {@code <channel> <method> [JSON argument]}, sent as the Dart side sends it; {@code @job} stops
 * the activity and starts the job JobScheduler holds, and later lines go to the job's engine. After
 * each call the main looper runs what is due, so each reply follows what the app did.
 */
public class RunApp extends AppTestBase {
    @Test
    public void run() throws Exception {
        startActivity();
        BinaryMessenger messenger = activity.getFlutterEngine().dartExecutor.binaryMessenger;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")), StandardCharsets.UTF_8)) {
            // The line is split into at most three parts, so a JSON argument keeps its inner
            // spaces. A blank line gives an empty first part and is skipped.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            if (parts[0].equals("@job")) {
                controller.pause().stop();
                TrialBackgroundJob job = startPendingJob();
                System.out.println("@job -> " + (job == null ? "no job pending" : "onStartJob " + (job.params != null)));
                // With no pending job, or a job without an engine, a new BinaryMessenger with no
                // handlers is used, so later calls find no handler.
                messenger = job == null || job.engine == null ? new BinaryMessenger() : job.engine.dartExecutor.binaryMessenger;
                continue;
            }
            // nextValue accepts any JSON value. A literal null comes back as JSONObject.NULL and
            // is turned into Java null before sending. A line with only a channel sends an empty
            // method name.
            Object argument = parts.length < 3 ? null : new JSONTokener(parts[2]).nextValue();
            Reply reply = send(messenger, parts[0], parts.length < 2 ? "" : parts[1], argument == JSONObject.NULL ? null : argument);
            // As on a phone, the main thread runs what the call posted before the next call comes.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            System.out.println(line + " -> " + reply);
        }
    }
}
