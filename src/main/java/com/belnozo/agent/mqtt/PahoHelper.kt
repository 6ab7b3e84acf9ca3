package com.belnozo.agent.mqtt

import com.belnozo.agent.utils.Utils
import java.io.File
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.apache.logging.log4j.kotlin.Logging
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * MQTT on Eclipse Paho. Publishing does not wait for the broker, so handlers that run on Paho's
 * callback thread may publish. After a reconnection every subscription is made again.
 */
class PahoHelper(
    clientId: String,
    host: String,
    username: String?,
    password: String?,
    caFilePath: String?,
    crtFilePath: String?,
    keyFilePath: String?,
    private val onConnectionLost: (Throwable?) -> Unit
) : IMqttHelper, Logging {

    private val client = MqttAsyncClient(host, clientId, MemoryPersistence())
    /**
     * Written by callers and read on Paho's callback thread during a reconnect, so it is a
     * concurrent map; a topic subscribed twice keeps only the newest listener.
     */
    private val subscriptions = ConcurrentHashMap<String, IMqttMessageListener>()

    override val deviceIdCommandsSubscribed: Set<String>
        get() = subscriptions.keys.filter { it.endsWith(COMMANDS) }.map(Utils::getDeviceFromTopic).toSet()

    init {
        val options = MqttConnectOptions().apply {
            isAutomaticReconnect = true
            // With a clean session the broker forgets subscriptions on reconnect, which is why
            // connectComplete subscribes again.
            isCleanSession = true
            maxInflight = 1000
            userName = username
            if (password != null) setPassword(password.toCharArray())
            if (host.startsWith("ssl://")) socketFactory = sslSocketFactory(caFilePath!!, crtFilePath!!, keyFilePath!!)
        }
        client.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String) {
                logger.info("Connected to $serverURI")
                // On the first connect the map is still empty; on a reconnect each stored topic is
                // subscribed again with its old listener.
                if (reconnect) subscriptions.forEach { (topic, listener) -> client.subscribe(topic, 1, listener) }
            }
            override fun connectionLost(cause: Throwable?) = onConnectionLost(cause)
            override fun messageArrived(topic: String, message: MqttMessage) {}
            override fun deliveryComplete(token: IMqttDeliveryToken) {}
        })
        // Blocks the constructor until connected; a failed connect throws out of the constructor.
        client.connect(options).waitForCompletion()
    }

    override fun subscribe(topic: String, onMessage: (String, ByteArray) -> Unit) {
        val listener = IMqttMessageListener { t, message ->
            // An exception thrown back to Paho would close the connection.
            try {
                onMessage(t, message.payload)
            } catch (e: Exception) {
                logger.error("Message on $t not handled", e)
            }
        }
        // Stored before subscribing, so a reconnect between the two steps still replays this
        // topic.
        subscriptions[topic] = listener
        client.subscribe(topic, 1, listener)
    }

    override fun sendMessage(topic: String, message: String) {
        client.publish(topic, message.toByteArray(), 1, false)
    }

    override fun subscribeToDeviceCommands(deviceId: String, onCommand: (String, ByteArray) -> Unit) {
        subscribe("device/$deviceId$COMMANDS", onCommand)
    }

    override fun unsubscribeToDeviceCommands(deviceId: String) {
        val topic = "device/$deviceId$COMMANDS"
        // Removed from the map first, so a reconnect does not bring the subscription back.
        subscriptions.remove(topic)
        client.unsubscribe(topic)
    }

    override fun disconnect() {
        // Gives in-flight work up to 5 seconds before disconnecting, then closes the client, which
        // cannot be used again.
        client.disconnect(5_000).waitForCompletion()
        client.close()
    }

    private companion object {
        const val COMMANDS = "/command/+"
    }

    private fun sslSocketFactory(caFilePath: String, crtFilePath: String, keyFilePath: String): SSLSocketFactory {
        val certificates = CertificateFactory.getInstance("X.509")
        val trustStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setCertificateEntry("ca", File(caFilePath).inputStream().use { certificates.generateCertificate(it) })
        }
        // Strips the BEGIN and END lines and joins the rest, so only the Base64 body is decoded;
        // the key must be unencrypted PKCS#8 RSA.
        val keyPem = File(keyFilePath).readText().lines().filterNot { it.startsWith("-----") }.joinToString("")
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(keyPem)))
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            // The key entry carries the whole certificate chain from the crt file, under an empty
            // password that must match the one given to the key manager below.
            setKeyEntry("client", key, CharArray(0), File(crtFilePath).inputStream().use { certificates.generateCertificates(it) }.toTypedArray())
        }
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trustStore) }.trustManagers
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, CharArray(0)) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }.socketFactory
    }
}
