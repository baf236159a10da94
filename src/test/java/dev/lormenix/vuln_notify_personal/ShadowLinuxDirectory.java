/*
 * A Robolectric shadow of libcore.io.Linux: opening a directory gives an unattached FileDescriptor
 * instead of failing, and every other path goes to ShadowLinux's open.
 */
package dev.lormenix.vuln_notify_personal;

import java.io.File;
import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/** The host's gap: Robolectric's Os.open cannot open a directory, which a phone does for its fsync. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxDirectory extends ShadowLinux {
    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws android.system.ErrnoException {
        // For directories the descriptor is not backed by any open file, and flags and mode go
        // unused.
        return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
    }
}
