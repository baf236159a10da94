/*
 * Dispatches method-channel calls in one of two roles chosen by kind. In role 0, payload is a
 * PlatformServices and context a MainActivity, and the handler serves a small key-value file store
 * under services.storeDir. Any other kind treats payload as a TrialBackgroundJob and context as a
 * FlutterEngine, and answers only "complete". In role 0 every exception inside the inner switch,
 * including size checks and bad argument casts, ends as one "private_store_unavailable" error that
 * does not say which step failed. Stored values are UTF-8 strings capped at 196608 bytes on both
 * read and write.
 */
package app.alerts;

import android.content.Context;
import android.os.Build;
import android.util.AtomicFile;

import channels.MethodCall;
import embedding.ResponseCallback;
import handlers.MethodHandler;

import dev.lormenix.vuln_notify_personal.MainActivity;
import dev.lormenix.vuln_notify_personal.TrialBackgroundJob;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import platform.DeferredTask;
import platform.PlatformServices;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Charsets;

import runtime.FlutterEngine;

public final class PrivateStoreBridgeHandler implements MethodHandler {
    public final int kind;
    public final Object payload;
    public final Object context;

    public PrivateStoreBridgeHandler(int i, Object payload, Object context) {
        this.kind = i;
        this.payload = payload;
        this.context = context;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, ResponseCallback callback) {
        switch (this.kind) {
            case 0: {
                // The casts at the top of each role run outside the try. A payload or context of
                // the wrong type therefore throws out of onMethodCall instead of answering with an
                // error.
                PlatformServices services = (PlatformServices) payload;
                File saveDir = services.storeDir;
                Context activity = (MainActivity) this.context;
                methodCall.getClass();
                try {
                    String str = (String) methodCall.method;
                    switch (str) {
                        case "read": {
                            // When neither the file nor its .bak copy exists, the call answers
                            // null rather than an error.
                            File file = services.resolveKeyFile((String) methodCall.argument("key"));
                            AtomicFile atomicFile = new AtomicFile(file);
                            String str2 = null;
                            if (file.exists() || new File(file.getPath() + ".bak").exists()) {
                                // The size is checked twice. This first check reads the base
                                // file's length, which is 0 when only the .bak copy exists. The
                                // second check, on the bytes actually read, covers that backup
                                // case.
                                if (file.length() > 196608) {
                                    throw new IllegalStateException("Check failed.");
                                }
                                byte[] bytes = atomicFile.readFully();
                                if (bytes.length > 196608) {
                                    throw new IllegalStateException("Check failed.");
                                }
                                // The strict decoder throws on malformed UTF-8, and that exception
                                // becomes the store error.
                                str2 = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
                            }
                            callback.success(str2);
                            break;
                        }
                        case "write": {
                            File file = services.resolveKeyFile((String) methodCall.argument("key"));
                            String str2 = (String) methodCall.argument("value");
                            String value;
                            if (str2 != null) {
                                value = str2;
                            } else {
                                // A null or absent value ends in the generic store error; this
                                // message never reaches the caller.
                                throw new IllegalStateException("missing ciphertext");
                            }
                            byte[] bytes = value.getBytes(Charsets.UTF_8);
                            bytes.getClass();
                            // The cap equals the read limit, so any value accepted here can be
                            // read back.
                            if (bytes.length > 196608) {
                                throw new IllegalStateException("Check failed.");
                            } else {
                                AtomicFile atomicFile = new AtomicFile(file);
                                FileOutputStream fileOutputStream = null;
                                try {
                                    fileOutputStream = atomicFile.startWrite();
                                    fileOutputStream.write(bytes);
                                    atomicFile.finishWrite(fileOutputStream);
                                } catch (Exception e) {
                                    atomicFile.failWrite(fileOutputStream);
                                    throw e;
                                }
                                callback.success(null);
                            }
                            break;
                        }
                        case "delete": {
                            File file = services.resolveKeyFile((String) methodCall.argument("key"));
                            // AtomicFile.delete removes both the base file and its backup. The
                            // existence check then turns a base file that survived into an error.
                            new AtomicFile(file).delete();
                            if (file.exists()) {
                                throw new IllegalStateException("Check failed.");
                            }
                            callback.success(null);
                            break;
                        }
                        case "protectionStatus": {
                            String key = "backupExcluded";
                            // File equality compares paths. The result is true only when storeDir
                            // sits directly inside the no-backup directory; a store nested one
                            // level deeper reports false.
                            boolean backupExcluded = Objects.equals(saveDir.getParentFile(), activity.getNoBackupFilesDir());
                            Map<String, Boolean> map = Collections.singletonMap(key, backupExcluded);
                            map.getClass();
                            callback.success(map);
                            break;
                        }
                        case "ensureBoundary": {
                            // Creates storeDir when needed. The answer is true only when the
                            // installation marker was absent. In that case both .enc stores are
                            // deleted and a new random UUID marker is written, so later calls find
                            // the marker and answer false without touching anything.
                            if (!saveDir.isDirectory() && !saveDir.mkdirs()) {
                                throw new IllegalStateException("Check failed.");
                            } else {
                                boolean resetRequired = !new File(saveDir, "installation").isFile();
                                if (resetRequired) {
                                    // A missing installation marker means the old encrypted stores are discarded.
                                    List<String> stores = CollectionsKt.listOf(new String[]{"line_v1", "personal_subscription_v1"});
                                    Iterator<String> it = stores.iterator();
                                    while (true) {
                                        // The stores are deleted before the marker is written. A
                                        // failure partway through therefore leaves no marker, and
                                        // the reset runs again on the next call.
                                        if (!it.hasNext()) {
                                            File installFile = new File(saveDir, "installation");
                                            String uuid = UUID.randomUUID().toString();
                                            uuid.getClass();
                                            // A UUID string contains only hex digits and hyphens,
                                            // so US_ASCII encodes it without loss.
                                            byte[] installationId = uuid.getBytes(Charsets.US_ASCII);
                                            installationId.getClass();
                                            AtomicFile atomicInstall = new AtomicFile(installFile);
                                            FileOutputStream fileOutputStream = null;
                                            try {
                                                fileOutputStream = atomicInstall.startWrite();
                                                fileOutputStream.write(installationId);
                                                atomicInstall.finishWrite(fileOutputStream);
                                            } catch (Exception e) {
                                                atomicInstall.failWrite(fileOutputStream);
                                                throw e;
                                            }
                                            break;
                                        }
                                        new AtomicFile(new File(saveDir, it.next() + ".enc")).delete();
                                    }
                                }
                                callback.success(resetRequired);
                            }
                            break;
                        }
                        case "isTestSurface": {
                            Set<String> testHardware = SetsKt.setOf(new String[]{"goldfish", "ranchu"});
                            // Answers true only when Build.HARDWARE exactly equals one of the two
                            // fixed names; the match is case-sensitive.
                            callback.success(testHardware.contains(Build.HARDWARE));
                            break;
                        }
                        default:
                            callback.notImplemented();
                            break;
                    }
                } catch (Exception e) {
                    callback.error("private_store_unavailable", "端末の保護された保存先を確認できません。", null);
                }
                break;
            }

            default: {
                TrialBackgroundJob job = (TrialBackgroundJob) payload;
                FlutterEngine checker = (FlutterEngine) this.context;
                methodCall.getClass();
                if (((String) methodCall.method).equals("complete")) {
                    // The reply is sent before the task is posted, so the caller does not wait for
                    // it. The DeferredTask built from the job and engine runs later on
                    // job.handler's thread.
                    callback.success(null);
                    job.handler.post(new DeferredTask(2, job, checker));
                } else {
                    callback.notImplemented();
                }
                break;
            }
        }
    }
}
