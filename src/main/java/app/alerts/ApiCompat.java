/*
 * Gathers static wrappers over package, image-reader, surface, view and back-navigation platform
 * APIs. Each wrapper forwards to one platform method with fixed arguments and keeps no state.
 */
package app.alerts;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class ApiCompat {
    /**
     * The platform throws NameNotFoundException when the fixed package is not installed, and this
     * method passes it on to the caller unchanged.
     */
    public static PackageInfo getChromePackageInfo(PackageManager manager, PackageManager.PackageInfoFlags flags)
            throws PackageManager.NameNotFoundException {
        return manager.getPackageInfo("com.android.chrome", flags);
    }

    public static PackageManager.PackageInfoFlags noPackageInfoFlags() {
        // A flags value of 0 requests no optional package info fields.
        return PackageManager.PackageInfoFlags.of(0L);
    }

    public static PackageManager.ResolveInfoFlags noResolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static void noOp() {
    }

    public static void awaitFence(SyncFence fence) {
        // Blocks the calling thread, with no timeout, until the fence signals.
        fence.awaitForever();
    }

    public static void limitMaxImages(ImageReader.Builder builder) {
        // Limits the reader to seven images acquired at the same time.
        builder.setMaxImages(7);
    }

    public static void showSurface(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }

    public static void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // The callback is registered at default priority, so callbacks registered at a higher
        // priority receive back events first.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static void setPrivateImageFormat(ImageReader.Builder builder) {
        // With PRIVATE format and the GPU-sampled usage set below, the buffers are meant for GPU
        // sampling rather than CPU reads.
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void setGpuSampledUsage(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
}
