package io.cloudx.sdk.internal.store

import io.cloudx.sdk.internal.CXLogger

import java.io.File

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Generic thread-safe JSONL file store for pending event delivery.
 *
 * Stores events as newline-delimited JSON. Supports append and
 * read-all-and-clear operations with a configurable file size cap.
 *
 * Failures are fail-open: write and read failures are logged and never thrown.
 * A file larger than the cap is discarded on read.
 *
 * @param T Event type. [serialize] must return a single line (no raw
 *   newlines). [deserialize] must handle the same format.
 * @param file Backing file.
 * @param serialize Converts event to a single-line string.
 * @param deserialize Converts a single-line string back to an event.
 * @param maxFileSizeBytes Maximum file size in bytes.
 */
internal class CXPendingEventStore<T>(
    private val file: File,
    private val serialize: (T) -> String,
    private val deserialize: (String) -> T,
    maxFileSizeBytes: Long = 5L * 1024 * 1024,
) {
    /**
     * Volatile because updateMaxFileSizeBytes runs without the mutex while append and
     * readAllAndClear read the cap under it.
     */
    @Volatile
    private var maxFileSizeBytes: Long = maxFileSizeBytes
    private val mutex = Mutex()
    private val logger = CXLogger.forComponent("CXPendingEventStore")

    @Suppress("TooGenericExceptionCaught")
    suspend fun append(event: T) {
        mutex.withLock {
            try {
                // Creates missing parent directories on every append; a null parent means the file
                // sits in the working directory.
                file.parentFile?.mkdirs()

                // The check runs before the write, so one appended line can push the file past the
                // cap; reads then discard it whole because they test strictly greater than.
                if (file.exists() && file.length() >= maxFileSizeBytes) {
                    logger.w("Pending store ${file.name} at capacity ($maxFileSizeBytes bytes), dropping event")
                    return
                }

                // The trailing newline keeps every record on its own line; a serializer that emits
                // a raw newline splits one event into two corrupt lines.
                file.appendText(serialize(event) + "\n")
            } catch (e: Exception) {
                logger.e("Failed to append event to ${file.name}: ${e.message}")
            }
        }
    }

    /**
     * Reads all pending events and deletes the file.
     *
     * Returns an empty list if the file could not be deleted, so the same
     * events are not delivered twice.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun readAllAndClear(): List<T> {
        mutex.withLock {
            if (!file.exists()) return emptyList()

            if (file.length() > maxFileSizeBytes) {
                logger.w("Pending store file ${file.name} exceeds $maxFileSizeBytes bytes (${file.length()}), clearing without retry")
                file.delete()
                return emptyList()
            }

            val lines = try {
                file.readLines()
            } catch (e: Exception) {
                logger.e("Failed to read ${file.name}: ${e.message}")
                return emptyList()
            }

            // Blank lines are dropped and a line that fails to deserialize is skipped alone, so
            // one corrupt record does not lose the rest.
            val events = lines.filter { it.isNotBlank() }.mapNotNull { line ->
                try {
                    deserialize(line)
                } catch (e: Exception) {
                    logger.w("Skipping corrupt line in ${file.name}: ${e.message}")
                    null
                }
            }

            // Delete failure returns nothing rather than the parsed events, trading loss for no
            // duplicate delivery on the next read.
            if (!file.delete()) {
                logger.e("Failed to delete ${file.name}, skipping to prevent duplicate delivery")
                return emptyList()
            }
            return events
        }
    }

    fun updateMaxFileSizeBytes(maxFileSizeBytes: Long) {
        this.maxFileSizeBytes = maxFileSizeBytes
    }
}
