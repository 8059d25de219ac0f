/*
 * Static helpers over Hutool for RSA and SM2 key generation and public/private encryption, AES and
 * SM4 symmetric encryption, and SM2 ciphertext prefix adjustment. Generators return encoded key
 * bytes in UcgKeyPair, which the encode/decode methods take back as key arguments. Each call
 * builds a fresh cipher object from the key bytes.
 */
package cn.com.torlario.udp.cloud.gateway.util;

import cn.com.torlario.udp.cloud.commons.util.UcCryptoUtils;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.crypto.asymmetric.SM2;
import cn.hutool.crypto.symmetric.AES;
import cn.hutool.crypto.symmetric.SM4;

import java.security.KeyPair;
import java.util.Arrays;

/**
 * 加解密工具
 */
public class UcgCryptoUtils extends UcCryptoUtils {
    /**
     * Converts with the platform default charset, then truncates or zero-pads to length, e.g.
     * "abc" with length 16 gives 3 bytes followed by 13 zeros. A null value or negative length is
     * rethrown as RuntimeException.
     */
    public static byte[] toByteFix(String value, int length) {
        try {
            return Arrays.copyOf(value.getBytes(), length);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the Java-encoded private and public keys, which rsaDecode and rsaEncode accept as
     * key bytes.
     */
    public static UcgKeyPair rsaGenKey() {
        KeyPair pair = SecureUtil.generateKeyPair("RSA");
        return new UcgKeyPair(pair.getPrivate().getEncoded(), pair.getPublic().getEncoded());
    }

    public static byte[] rsaEncode(byte[] data, byte[] publicKey) {
        // Only the public half is supplied, so this instance can encrypt but not decrypt.
        RSA rsaE = SecureUtil.rsa(null, publicKey);

        return rsaE.encrypt(data, KeyType.PublicKey);
    }

    public static byte[] rsaDecode(byte[] bytes, byte[] privateKey) {
        RSA rsaD = SecureUtil.rsa(privateKey, null);

        return rsaD.decrypt(bytes, KeyType.PrivateKey);
    }

    public static byte[] aesEncode(byte[] data, byte[] key) {
        AES aes = SecureUtil.aes(key);

        return aes.encrypt(data);
    }

    public static byte[] aesDecode(byte[] bytes, byte[] key) {
        AES aes = SecureUtil.aes(key);

        return aes.decrypt(bytes);
    }
    public static UcgKeyPair sm2GenKey() {
        KeyPair pair = SecureUtil.generateKeyPair("SM2");

        return new UcgKeyPair(pair.getPrivate().getEncoded(), pair.getPublic().getEncoded());
    }

    /**
     * Prepends 0x04 when the first byte differs, e.g. {0x31,0x32} becomes {0x04,0x31,0x32}; input
     * already starting with 0x04 is returned as is. An empty array throws on bytes[0].
     */
    public static byte[] sm2DecodeFix(byte[] bytes) {
        if (bytes[0] != 0x04) {
            byte[] newBytes = new byte[bytes.length + 1];
            newBytes[0] = 0x04;
            System.arraycopy(bytes, 0, newBytes, 1, bytes.length);

            return newBytes;
        }
        return bytes;
    }

    /**
     * Inverse of sm2DecodeFix: drops a leading 0x04, e.g. {0x04,0x31} becomes {0x31}; other input
     * is returned unchanged.
     */
    public static byte[] sm2EncodeFix(byte[] bytes) {
        if (bytes[0] == 0x04) {
            byte[] newBytes = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, newBytes, 0, bytes.length - 1);

            return newBytes;
        }

        return bytes;
    }

    public static byte[] sm2Encode(byte[] data, byte[] publicKey) {
        SM2 sm2E = SmUtil.sm2(null, publicKey);

        return sm2E.encrypt(data, KeyType.PublicKey);
    }

    public static byte[] sm2Decode(byte[] bytes, byte[] privateKey) {
        SM2 sm2D = SmUtil.sm2(privateKey, null);

        return sm2D.decrypt(bytes, KeyType.PrivateKey);
    }

    public static byte[] sm4Encode(byte[] data, byte[] key) {
        SM4 sm4 = SmUtil.sm4(key);

        return sm4.encrypt(data);
    }

    public static byte[] sm4Decode(byte[] bytes, byte[] key) {
        SM4 sm4 = SmUtil.sm4(key);

        return sm4.decrypt(bytes);
    }

    /**
     * Keeps the arrays it is given; the getters hand back those same arrays.
     */
    public static class UcgKeyPair {
        private final byte[] privateKey;
        private final byte[] publicKey;

        public UcgKeyPair(byte[] privateKey, byte[] publicKey) {
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }

        public byte[] getPrivateKey() {
            return privateKey;
        }

        public byte[] getPublicKey() {
            return publicKey;
        }
    }
}
