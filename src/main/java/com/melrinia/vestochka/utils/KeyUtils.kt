/*
 * Manages one RSA pair in the Android Keystore under ALIAS. generateKey replaces the pair, and
 * getPublicKeyAsString and deleteKeys read or remove it. getInitialPushTokensStr signs the saved
 * push token with the pair, and decodeMessage opens text encrypted to its public key. Every call
 * opens the keystore afresh, so this object holds no state of its own.
 */
package com.melrinia.vestochka.utils

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import com.google.gson.Gson
import com.melrinia.vestochka.data.model.PushToken

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import javax.crypto.Cipher

/**
 * The device's RSA key pair, kept in the Android Keystore under one alias.
 */
object KeyUtils {
    private const val KEY_STORE = "AndroidKeyStore"
    private const val ALIAS = "vestochka_key"

    private fun keyStore(): KeyStore {
        val keyStore = KeyStore.getInstance(KEY_STORE)
        // AndroidKeyStore needs load(null) before any read; it takes no stream or password.
        keyStore.load(null)
        return keyStore
    }

    /**
     * Null when no pair exists, which getInitialPushTokensStr turns into no signature and
     * decodeMessage into unchanged text.
     */
    private fun privateKey(): PrivateKey? = keyStore().getKey(ALIAS, null) as PrivateKey?

    private fun encode(key: PublicKey): String = Base64.encodeToString(key.encoded, Base64.NO_WRAP)

    /**
     * Replaces any older pair with a new one and answers its public key (Base64 of X.509).
     */
    fun generateKey(context: Context): String {
        // Deleting first keeps at most one pair under the alias, so a key from an earlier call no
        // longer matches.
        deleteKeys(context)
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE)
        // The key accepts only these paddings and this digest, so SHA256withRSA in
        // getInitialPushTokensStr and RSA/ECB/PKCS1Padding in decodeMessage must match them. With
        // 2048 bits a ciphertext is 256 bytes (344 Base64 characters), and a plain text is at most
        // 256 - 11 = 245 bytes.
        generator.initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT or
                KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .build())
        // generateKeyPair both stores the pair under ALIAS and returns it.
        return encode(generator.generateKeyPair().public)
    }

    /**
     * The public key of the pair, or "" when there is none.
     */
    fun getPublicKeyAsString(context: Context): String {
        // The keystore keeps a certificate next to the pair, and the public key is read from it.
        val certificate = keyStore().getCertificate(ALIAS) ?: return ""
        return encode(certificate.publicKey)
    }

    /**
     * "true" when a pair was deleted, "false" when there was none.
     */
    fun deleteKeys(context: Context): String {
        val keyStore = keyStore()
        if (!keyStore.containsAlias(ALIAS)) {
            return "false"
        }
        keyStore.deleteEntry(ALIAS)
        return "true"
    }

    /**
     * The device's push token, signed with the private key, as a JSON array of PushToken; "[]" while
     * no token is known.
     */
    fun getInitialPushTokensStr(context: Context): String {
        // This is the token that registerPushKey saved, so the key string must stay the same in
        // both places.
        val token = PrefUtils.getFromPrefs(context, "KEY_PUSH_TOKEN", "")
        if (token.isEmpty()) {
            return "[]"
        }
        val pushToken = PushToken()
        pushToken.token(token)
        pushToken.type(PushToken.TypeEnum.FIREBASE)
        // Without a private key, sign gets null instead of the call failing.
        pushToken.sign(privateKey()?.let { key ->
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initSign(key)
            // The signature covers the token's UTF-8 bytes, and a verifier must feed in the same
            // bytes.
            signature.update(token.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
        })
        return Gson().toJson(listOf(pushToken))
    }

    /**
     * Base64 RSA ciphertext made with the public key comes back as plain text; any other text, or
     * text without a key to open it, comes back unchanged.
     */
    fun decodeMessage(content: String?): String? {
        return try {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            // With no key, the content comes back before any decoding is tried.
            cipher.init(Cipher.DECRYPT_MODE, privateKey() ?: return content)
            // Plain text fails either in Base64 decoding or in the padding check and lands in the
            // catch, and null content ends there too.
            String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), Charsets.UTF_8)
        } catch (e: Exception) {
            content
        }
    }
}
