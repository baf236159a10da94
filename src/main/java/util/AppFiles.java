/*
 * File helpers. readText decodes a whole file in one read with the given charset.
 * clearExpiredState deletes two named state files in no-backup storage through AtomicFile.
 */
package util;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public final class AppFiles {
    public static String readText(File file, Charset charset) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    /**
     * Deletes the official trial state, backups included, once the trial has expired.
     */
    public static void clearExpiredState(Context context) {
        // AtomicFile.delete removes both the base file and its backup file, so neither copy of the
        // state remains.
        for (String name : new String[]{"trial-official-alert-state.json", "trial-official-notice-state.json"}) {
            new AtomicFile(new File(context.getNoBackupFilesDir(), name)).delete();
        }
    }
}
