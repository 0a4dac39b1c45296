/*
 * Gives the app a random identifier that stays the same across launches. The first call writes a
 * UUID to a file named INSTALLATION in the app's private files directory. Later calls return the
 * value cached in a static field. The method is synchronized, so concurrent first calls in one
 * process create the file only once.
 */
package ch.soil2.followappforandroid;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
    private static String installationId = null;
    public synchronized static String getInstallationId(Context context) {
        if (installationId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists()) {
                    createInstallationFile(installation);
                }
                installationId = readInstallationFile(installation);
            } catch (Exception e) {
                // Any IO failure is rethrown as an unchecked exception, so callers get an
                // exception, never a null id.
                throw new RuntimeException(e);
            }
        }
        return installationId;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file back, which holds the 36-character UUID text.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void createInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
