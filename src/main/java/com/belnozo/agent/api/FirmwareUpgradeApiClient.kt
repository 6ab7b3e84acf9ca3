/*
 * Downloads a firmware file over HTTP from a fixed host into the configured download folder and
 * returns its local file URI. The shared Ktor client throws on non-success responses and logs
 * failures, and its whole-request timeout comes from the firmware config. downloadFirmware first
 * validates the target path, then creates directories, then streams the response body to disk
 * while reporting whole-number percentages to the caller's callback.
 */
package com.belnozo.agent.api

import com.belnozo.agent.config.ConfigHelper
import io.ktor.client.HttpClient
import io.ktor.client.engine.apache.Apache
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.serialization.jackson.jackson
import io.ktor.util.cio.writeChannel
import io.ktor.utils.io.copyAndClose
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.math.roundToInt
import org.apache.logging.log4j.kotlin.Logging

class FirmwareUpgradeApiClient(private val protocol: String, private val host: String, private val port: Int) : Logging {

    private val basePath = "$protocol://$host:$port"

    private val client: HttpClient = HttpClient(Apache) {
        // Non-2xx responses raise an exception from execute, before the output file is opened.
        expectSuccess = true
        engine {
            followRedirects = true
            socketTimeout = 10_000
            connectTimeout = 10_000
            connectionRequestTimeout = 20_000
            customizeClient {
                setMaxConnTotal(1000)
                setMaxConnPerRoute(100)
            }
        }
        install(ContentNegotiation) {
            jackson()
        }
        install(HttpTimeout) {
            // Applies to the whole request including body streaming, and is read once when the
            // client is built.
            requestTimeoutMillis = ConfigHelper.config.firmware.downloadTimeoutMs
        }
        HttpResponseValidator {
            handleResponseExceptionWithRequest { exception, request ->
                logger.error("Request failed: ${request.method} ${request.url}")
                logger.error(exception)
            }
        }
    }

    suspend fun downloadFirmware(firmwareFileName: String, fwUpdateProgress: (Int) -> Unit): URI {
        val downloadFolder = ConfigHelper.config.agent.downloadPath
        // Plain concatenation with no separator, so "/data/fw/" plus "a.bin" gives
        // "/data/fw/a.bin".
        val outputFileName = "$downloadFolder$firmwareFileName"
        // Checked before any directory is created, so a rejected name leaves nothing on disk.
        requireInsideDownloadFolder(downloadFolder, outputFileName)
        createParentDirectories(outputFileName)
        logger.info("Downloading firmware file $firmwareFileName to file $outputFileName")
        val urlString = "$basePath/firmware/$firmwareFileName"

        // Starting at 0 means a 0% reading is never reported.
        var lastProgress = 0
        val statement = client.prepareRequest {
            url(urlString)
            onDownload { bytesSentTotal, contentLength ->
                logger.debug("Bytes sent total: $bytesSentTotal")
                logger.debug("Content lenght: $contentLength")
                // Skips progress when the length is unknown or zero, avoiding division by zero.
                if (contentLength > 0) {
                    // For example 512 of 2048 bytes gives 25.
                    val progress = (bytesSentTotal * 100.0f / contentLength).roundToInt()
                    // Only log and report when the rounded percentage changes
                    if (lastProgress != progress) {
                        lastProgress = progress
                        logger.debug("Firmware download progress $progress%")
                        fwUpdateProgress(progress)
                    }
                }
            }
        }

        statement.execute().let { httpResponse ->
            httpResponse.bodyAsChannel().copyAndClose(File(outputFileName).writeChannel())
        }
        logger.info("Download completed")
        return File(outputFileName).toURI()
    }

    private fun requireInsideDownloadFolder(downloadFolder: String, outputFileName: String) {
        // Folder that receives a plain file name appended to the configured download path
        val baseFolder = Paths.get("${downloadFolder}f").toAbsolutePath().normalize().parent
        val outputPath = Paths.get(outputFileName).toAbsolutePath().normalize()
        // Throws IllegalArgumentException for names like "../x" that normalize outside, and for an
        // empty name, which resolves to the folder itself.
        require(baseFolder != null && outputPath.startsWith(baseFolder) && outputPath != baseFolder) {
            "Firmware file name resolves outside of the download folder: $outputFileName"
        }
    }

    private fun createParentDirectories(outputFileName: String) {
        Files.createDirectories(Paths.get(outputFileName).parent)
    }
}
