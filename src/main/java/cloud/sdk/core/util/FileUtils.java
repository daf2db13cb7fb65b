/*
 * Deletes a file or a whole directory tree, children first, because a non-empty directory can't be
 * deleted.
 */
package cloud.sdk.core.util;

import java.io.File;

public class FileUtils {

    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Only the top file's result is returned; failures on children are ignored.
        return file.delete();
    }
}
