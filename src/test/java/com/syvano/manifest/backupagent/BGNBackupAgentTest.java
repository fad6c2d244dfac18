package com.syvano.manifest.backupagent;

import static org.junit.Assert.assertEquals;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** The subscription data comes back from the backup into a cleared install. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BGNBackupAgentTest.ShadowFileBackupHelperBase.class)
public class BGNBackupAgentTest {
    /** Left open: closing it needs java.io opened to Robolectric, which this JDK does not do. */
    private static ParcelFileDescriptor newState;

    @Test
    public void subscriptionPrefsComeBackAfterRestore() throws IOException {
        BGNBackupAgent agent = Robolectric.setupBackupAgent(BGNBackupAgent.class);
        // Through the agent's own (base) context, as Android runs it: the preferences file itself.
        SharedPreferences prefs = agent.getSharedPreferences("pref_subscription_data", Context.MODE_PRIVATE);
        prefs.edit().putString("a", "purchases-1").putString("b", "type-2").commit();
        newState = ParcelFileDescriptor.open(new File(agent.getFilesDir(), "state"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        agent.onBackup(null, out, newState);

        prefs.edit().clear().commit();
        BackupDataInputBuilder in = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities()) {
            in.addEntity(entity);
        }
        agent.onRestore(in.build(), 1, newState);
        agent.reloadSharedPreferences(); // as Android does after onRestore

        assertEquals("purchases-1", prefs.getString("a", null));
        assertEquals("type-2", prefs.getString("b", null));
    }

    /**
     * Android's native file backup, which Robolectric lacks: each named file that exists becomes one
     * entity of its bytes under its key; a restored entity is written back to its file.
     */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class ShadowFileBackupHelperBase {
        @Implementation
        protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
                ParcelFileDescriptor newState, String[] files, String[] keys) {
            try {
                for (int i = 0; i < files.length; i++) {
                    File file = new File(files[i]);
                    if (file.exists()) {
                        byte[] bytes = Files.readAllBytes(file.toPath());
                        data.writeEntityHeader(keys[i], bytes.length);
                        data.writeEntityData(bytes, bytes.length);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Implementation
        protected boolean writeFile(File file, BackupDataInputStream in) throws IOException {
            byte[] bytes = new byte[in.size()];
            new DataInputStream(in).readFully(bytes);
            Files.write(file.toPath(), bytes);
            return true;
        }
    }
}
