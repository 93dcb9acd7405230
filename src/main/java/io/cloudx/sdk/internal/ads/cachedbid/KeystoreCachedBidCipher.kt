/*
 * Encrypts and decrypts cached bid bytes with one AES key held under a fixed Android Keystore
 * alias, created on first use. Both directions fetch the key fresh and wrap all work in
 * runCatching, so any exception becomes null.
 */
package io.cloudx.sdk.internal.ads.cachedbid

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM with a key kept in the Android Keystore. The sealed form is the 12-byte IV followed by
 * the ciphertext. Any failure (no keystore, key lost, tampered data) yields null.
 */
internal class KeystoreCachedBidCipher(
    private val alias: String = KEY_ALIAS,
) : CachedBidCipher {

    /**
     * Encrypt mode without parameters lets the cipher choose the IV, so it is read from cipher.iv
     * and stored in front of the ciphertext, which ends with the GCM tag that open checks.
     */
    override fun seal(plaintext: ByteArray): ByteArray? = runCatching {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.iv + cipher.doFinal(plaintext)
    }.getOrNull()

    override fun open(sealed: ByteArray): ByteArray? = runCatching {
        // With 12 bytes or fewer there is no ciphertext after the IV, so this returns null before
        // touching the keystore.
        if (sealed.size <= IV_SIZE) return null
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first 12 bytes are the IV and the tag is 128 bits; a wrong key or altered bytes make
        // doFinal throw, which runCatching turns into null.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 0, IV_SIZE))
        cipher.doFinal(sealed, IV_SIZE, sealed.size - IV_SIZE)
    }.getOrNull()

    /**
     * A missing key is replaced by a newly generated one, so bytes sealed under a lost key can no
     * longer be opened.
     */
    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "cloudx_cached_bid"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val TAG_BITS = 128
    }
}
