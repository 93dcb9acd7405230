/*
 * Keeps small string and boolean values as one plain-text file per key inside a directory. The
 * companion builds one shared instance over a folder in the app's no-backup files directory. Reads
 * never create the directory, and every write creates it first.
 */
package io.cloudx.sdk.internal.state

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton
import java.io.File

/**
 * Simple persistent store using app-local files in no_backup directory.
 */
internal class DeviceIdStore(
    private val dir: File,
) {

    private fun ensureDir() {
        if (!dir.exists()) dir.mkdirs()
    }

    private fun file(key: String): File = File(
        dir,
        key
    )

    fun contains(key: String): Boolean = file(
        key
    ).exists()

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        val f = file(key)
        if (!f.exists()) return defaultValue
        // Only the exact text "true" or "false" parses, so any other file content falls back to
        // defaultValue.
        return f.readText().toBooleanStrictOrNull() ?: defaultValue
    }

    fun getString(key: String): String? {
        val f = file(key)
        if (!f.exists()) return null
        val v = f.readText()
        return if (v.isEmpty()) null else v
    }

    fun putBoolean(key: String, value: Boolean) {
        ensureDir()
        file(key).writeText(value.toString())
    }

    fun putString(key: String, value: String?) {
        ensureDir()
        // Null is written as an empty file, which getString reads back as null while contains
        // still reports the key as present.
        file(key).writeText(value ?: "")
    }

    companion object {
        private val singleton = ContextSingleton { context ->
            val dir = File(context.applicationContext.noBackupFilesDir, "cloudx_device_ids")
            DeviceIdStore(
                dir
            )
        }

        fun instance(context: Context): DeviceIdStore = singleton.get(context)
    }
}
