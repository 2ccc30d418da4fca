/*
 * Builds one TLS context whose trust manager accepts a chain when either a store holding only the
 * bundled certificate or the system's default store accepts it. It then installs that context's
 * socket factory as the default for HttpsURLConnection.
 */
package com.selreno.cherishmessenger.webrtc.web_rtc

import android.content.Context

import com.selreno.cherishmessenger.R

import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Makes HTTPS connections trust the room server's self-signed certificate (res/raw/room_server)
 * beside the system's certificates.
 */
object Certification {

    @JvmStatic
    @Throws(CertificateException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
        KeyManagementException::class, IOException::class)
    fun setCertificates(context: Context) {
        val certificate = context.resources.openRawResource(R.raw.room_server).use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
        val store = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading from null creates an empty store for the single entry below.
        store.load(null, null)
        store.setCertificateEntry("room_server", certificate)
        val roomServer = trustManager(store)
        // A null store gives the platform's default trusted certificates.
        val system = trustManager(null)
        // The room server's certificate first, then the system's.
        val both = object : X509TrustManager {
            // Client checks go to the system manager alone.
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                system.checkClientTrusted(chain, authType)

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = try {
                roomServer.checkServerTrusted(chain, authType)
            } catch (e: CertificateException) {
                // If both managers reject the chain, the system manager's exception is the one
                // thrown.
                system.checkServerTrusted(chain, authType)
            }

            override fun getAcceptedIssuers() = roomServer.acceptedIssuers + system.acceptedIssuers
        }
        val ssl = SSLContext.getInstance("TLS")
        // No key managers are given, so there is no client certificate; null takes the default
        // random source.
        ssl.init(null, arrayOf(both), null)
        // This default covers every HttpsURLConnection the process opens afterwards, not only
        // those to the room server.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
    }

    // The X.509 trust manager of a key store; null for the system's certificates.
    private fun trustManager(store: KeyStore?): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(store)
        // Throws NoSuchElementException if the factory offers no X.509 manager.
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }
}
