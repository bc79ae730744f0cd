/*
 * Stores one login string encrypted with an AES-GCM key kept in AndroidKeyStore under ALIAS, and
 * reads it back. save creates the key on first use, encrypts, and writes the IV length, the IV and
 * the ciphertext to a no-backup file in one atomic step. load never creates a key, so with no key,
 * no file or a bad header it returns an empty string.
 */
package com.dorlanex.real43;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// 上次登录凭据的加密持久化（AndroidKeyStore / AES-GCM）。
// 落盘格式：[iv长度][iv][ciphertext+tag]，首字节即 IV 长度（12）。
public final class Real43Credentials {

    private static final String ALIAS = "Real43.LastLogin.v1";
    private static final byte MAGIC = 0x0C;

    private static AtomicFile file(Context ctx) {
        // noBackupFilesDir：不进自动备份。
        return new AtomicFile(new File(ctx.getNoBackupFilesDir(), "last-login.bin"));
    }

    /**
     * Passing false returns null instead of creating a key, so load can't make a fresh key that
     * could never decrypt an existing file.
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            if (!create)
                return null;
            KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return gen.generateKey();
        }
        return (SecretKey) ks.getKey(ALIAS, null);
    }

    public static void save(Context ctx, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates a new one on each save; getIV reads it back for
        // the header.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        byte[] ct = cipher.doFinal(text.getBytes("UTF-8"));
        AtomicFile f = file(ctx);
        FileOutputStream out = null;
        try {
            out = f.startWrite();
            // load only accepts a file whose first byte equals MAGIC, so this length byte also
            // serves as the format check.
            out.write(cipher.getIV().length);
            out.write(cipher.getIV());
            out.write(ct);
            f.finishWrite(out);
        } catch (Exception e) {
            // Drops the partial write so the previous record stays intact.
            f.failWrite(out);
            throw e;
        }
    }

    // 无记录、格式不符或密钥缺失时返回空串；解密失败则抛出异常。
    public static String load(Context ctx) throws Exception {
        AtomicFile f = file(ctx);
        if (!f.getBaseFile().exists())
            return "";
        byte[] blob = f.readFully();
        // 30 bytes is 1 length byte, a 12-byte IV, a 16-byte tag and at least one ciphertext byte.
        if (blob.length < 30 || blob[0] != MAGIC)
            return "";
        SecretKey k = key(false);
        if (k == null)
            return "";
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Tag length is 128 bits; the IV is taken as bytes 1 through 12, matching the layout save
        // writes.
        cipher.init(Cipher.DECRYPT_MODE, k,
                new GCMParameterSpec(128, Arrays.copyOfRange(blob, 1, 13)));
        // doFinal checks the tag and throws if the data or key don't match.
        byte[] pt = cipher.doFinal(Arrays.copyOfRange(blob, 13, blob.length));
        return new String(pt, "UTF-8");
    }
}
