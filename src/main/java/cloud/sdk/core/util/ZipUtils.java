/*
 * Packs files and folder trees into a zip and unpacks a zip into a folder, using one shared 4 KB
 * copy loop. zip(folder, path) archives the folder's contents, not the folder itself. For example,
 * zipping notes that holds a.txt and sub/b.txt gives the entries a.txt, sub/ and sub/b.txt.
 */
package cloud.sdk.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static boolean zip(String folder, String zipPath) throws IOException {
        return zip(Arrays.asList(new File(folder).listFiles()), new File(zipPath));
    }

    public static boolean zip(List<File> files, File zipFile) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                add(zos, file, file.getName());
            }
        }
        // Always true: any failure is thrown instead.
        return true;
    }

    private static void add(ZipOutputStream zos, File file, String name) throws IOException {
        if (file.isDirectory()) {
            // The trailing slash marks a directory entry, which keeps empty folders in the
            // archive.
            zos.putNextEntry(new ZipEntry(name + "/"));
            for (File child : file.listFiles()) {
                add(zos, child, name + "/" + child.getName());
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(name));
        try (InputStream is = new FileInputStream(file)) {
            copy(is, zos);
        }
    }

    public static void unzip(File zipFile, File folder) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
                // Entries are resolved against folder. Existing files are overwritten, and files
                // that are not in the archive are left in place.
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are created here because a file entry may come before its directory
                // entry, or without one.
                file.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(file)) {
                    copy(zis, os);
                }
            }
        }
    }

    /**
     * Neither stream is closed here, since closing the zip stream would end the whole archive. On
     * a ZipInputStream, read stops at the end of the current entry.
     */
    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buff = new byte[1024 * 4];
        for (int size; (size = is.read(buff)) != -1; ) {
            os.write(buff, 0, size);
        }
    }
}
