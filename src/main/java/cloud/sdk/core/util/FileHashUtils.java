/*
 * Computes a file's MD5 as 32 lowercase hex digits, reading 4 KB at a time so that large files
 * need little memory.
 */
package cloud.sdk.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHashUtils {

    public static String getMd5(File file) throws IOException {
        try (InputStream is = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buff = new byte[1024 * 4];
            for (int size; (size = is.read(buff)) != -1; ) {
                digest.update(buff, 0, size);
            }
            // Signum 1 keeps the value non-negative. %032x restores the leading zeros that
            // BigInteger drops, so a digest starting 0x0a gives "0a…" and not "a…".
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            // Rethrown as IOException so callers handle only one exception type.
            throw new IOException(e);
        }
    }
}
