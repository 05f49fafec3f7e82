package com.wellero.contactskv.Services;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.wellero.contactskv.Classes.Migration;

import app.contacts.AppSettings;
import app.contacts.StorageDirs;
import org.apache.commons.io.FileUtils;
import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Moves the call records folder to its new location.
 */
public class MaintenanceService extends JobIntentService {
    private String folderName = "ContactsKvCallRecords";
    private String sourcePath;
    /**
     * Static; migrateFolder clears it at the start of each run, so a worker that times out or
     * throws before assigning it reports false rather than an earlier run's value.
     */
    private static boolean moveSucceeded;

    private void sendMigrationBroadcast(boolean migration) {
        try {
            Intent intent = new Intent(this, Migration.class);
            intent.putExtra("migration", migration);
            sendBroadcast(intent);
        } catch (Exception e) {
            Timber.e(e, "ERROR ==> Migration");
        }
    }

    /**
     * Every caller shares job id 62598, so work enqueued through here is serialised into one job
     * queue.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, MaintenanceService.class, 62598, work);
    }

    /**
     * Waits at most 4 seconds for the move, then reports whatever moveSucceeded holds: false while
     * the worker thread is still running.
     */
    private boolean migrateFolder() {
        moveSucceeded = false;
        AppSettings settings = new AppSettings(this);
        // The secure-recorder setting selects the dot-prefixed folder name, so source and target
        // both use the hidden form.
        if (settings.isCallRecorderSec(this))
            folderName = ".ContactsKvCallRecords";

        // The trailing slash has no effect on which directory File resolves.
        sourcePath = StorageDirs.externalStorage + "/" + folderName + "/";

        File sourceDir = new File(sourcePath);
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        Future future = executorService.submit(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(5);
                    File outputDir = new File(StorageDirs.documentsDir + "/" + folderName);
                    if (!outputDir.exists()) {
                        // Creating the target first means renameTo sees an existing directory, and
                        // on many filesystems that rename only succeeds when the target is empty.
                        outputDir.mkdirs();
                    }
                    // Fall back to moving the contents when a plain rename fails
                    if (!sourceDir.renameTo(outputDir)) {
                        try {
                            // Reached when the rename fails; an IllegalArgumentException or
                            // IOException here ends up as a false result rather than an abort.
                            FileUtils.moveDirectory(sourceDir, outputDir);
                            moveSucceeded = true;
                        } catch (IOException | IllegalArgumentException ex) {
                            moveSucceeded = false;
                            Timber.e(ex, "ERROR==> Couldn't move folder, it was already exist in new path->");
                        }
                    } else {
                        moveSucceeded = true;
                    }
                } catch (InterruptedException ex) {
                    Timber.e(ex, "ERROR ==> InterruptedException ");
                } catch (Exception e) {
                    Timber.e(e, "ERROR ==> MaintenanceService");
                }
            }
        }, "success");
        try {
            // The Runnable returns no value, so the future yields the "success" result passed to
            // submit, whether or not the move worked.
            String output = (String) future.get(4000, TimeUnit.MILLISECONDS);
            Timber.i("MaintenanceService Done %s", output);
        /* Ditch this thread if it hasn't completed after 4 seconds */
        } catch (TimeoutException ex) {
        } catch (InterruptedException | ExecutionException e) {
            Timber.e(e, "ERROR ==> InterruptedException | ExecutionException ");
        } finally {
            // shutdown does not interrupt a task that timed out, so a slow move goes on after the
            // broadcast has been sent.
            executorService.shutdown();
        }
        return moveSucceeded;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        boolean result = false;
        result = migrateFolder();
        sendMigrationBroadcast(result);
    }
}
