package app.network

import android.content.Context
import android.util.Log
import app.util.AppUtils
import co.sybera.app.R
import okhttp3.OkHttpClient
import java.io.InputStream
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Provides OkHttp client instance for the app
 *
 * If the app build variant is staging or production then set custom certifications
 */
class OkHttpClientFactory {

    // Returns a builder whose SSL socket factory trusts the certificate given as InputStream
    fun createSslBuilder(cert: InputStream): OkHttpClient.Builder {

        // Each call builds a fresh builder whose TLS layer trusts only the one certificate read
        // from cert.
        val builder = OkHttpClient.Builder()

        val cf: CertificateFactory = CertificateFactory.getInstance("X.509")
        val ca: Certificate = cf.generateCertificate(cert)

        val keyStoreType = KeyStore.getDefaultType()
        val keyStore = KeyStore.getInstance(keyStoreType).apply {
            // Loading with a null stream creates an empty key store. It must be initialised before
            // setCertificateEntry, which otherwise throws KeyStoreException.
            load(null, null)
            setCertificateEntry("ca", ca)
        }

        // Create a TrustManager that trusts the CAs in our keyStore
        val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
        val tmf = TrustManagerFactory.getInstance(tmfAlgorithm)
        // The factory is initialised from this store alone, so the platform's default CAs are not
        // trusted by these managers.
        tmf.init(keyStore)

        // Create an SSLContext that uses our TrustManager
        val sslContext: SSLContext = SSLContext.getInstance("TLS").apply {
            // Null key managers means no client certificate is offered. A null SecureRandom uses
            // the default source.
            init(null, tmf.trustManagers, null)
        }

        // OkHttp needs the X509TrustManager alongside the socket factory. The first manager is
        // cast without checking, so a non-X509 manager fails with ClassCastException.
        val trustManager: X509TrustManager = tmf.trustManagers[0] as X509TrustManager
        val sslFactory = sslContext.socketFactory
        builder.sslSocketFactory(sslFactory, trustManager)
        return builder
    }

    /**
     * Returns an OkHttpClient instance
     *
     * @param context
     *
     * @return OkHttpClient client
     */
    fun createClient(context: Context): OkHttpClient {

        // Builder
        val builder: OkHttpClient.Builder

        // Any exception while reading or parsing the certificate is logged, and a plain builder
        // with platform trust is used instead.
        builder = try {
            // Set SSL Certificates
            if ("".equals("production", ignoreCase = true)) {
                val inputStream = context.resources.openRawResource(R.raw.star_stagingapps_net)
                createSslBuilder(inputStream)
            } else if ("".equals("staging", ignoreCase = true)) {
                val inputStream = context.resources.openRawResource(R.raw.star_stagingapps_net)
                createSslBuilder(inputStream)
            } else {
                OkHttpClient.Builder()
            }
        } catch (ex: Exception) {
            AppUtils.writeLog(Log.ERROR, "${javaClass.simpleName}#initOkHttpClient()", ex.message)
            OkHttpClient.Builder()
        }

        // Add timeout (seconds, minutes, hours)
        builder.connectTimeout(60L, TimeUnit.SECONDS)
        // Connect and read each allow 60 seconds. The write timeout is left as the builder sets
        // it.
        builder.readTimeout(60L, TimeUnit.SECONDS)

        return builder.build()
    }

}
