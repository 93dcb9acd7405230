/*
 * Turns Android ANR trace text into per-thread records by scanning it line by line. A quoted
 * thread header starts a new thread and following "at" lines become its frames. The previous
 * thread is emitted when the next header or the end of input arrives.
 */
package com.moloco.sdk.internal.error.crash.anr

import kotlin.text.Regex

/** Parses Android process-exit trace text into structured thread dumps. */
internal class ThreadDumpParser {

    class StackFrame(
        val className: String,
        val methodName: String,
        val fileName: String?,
        val lineNumber: Int?,
    )

    class ThreadInfo(
        val name: String,
        val threadId: Long,
        val state: String,
        val frames: List<StackFrame>,
    )

    fun findMainThread(threads: List<ThreadInfo>): ThreadInfo? {
        return threads.firstOrNull { it.name == "main" }
    }

    fun parse(dump: String): List<ThreadInfo> {
        val threads = mutableListOf<ThreadInfo>()
        // Header line of the thread currently being collected; null until the first header is seen.
        var currentHeader: MatchResult? = null
        var currentFrames = mutableListOf<StackFrame>()

        // Hands the collected frame list to the ThreadInfo and starts a fresh list, so threads
        // never share frames. It only resets when no header is pending.
        fun flushThread() {
            val header = currentHeader
            if (header != null) {
                threads.add(
                    ThreadInfo(
                        name = header.groupValues[1],
                        threadId = header.groupValues[2].toLongOrNull() ?: -1L,
                        state = header.groupValues[3],
                        frames = currentFrames,
                    ),
                )
            }
            currentHeader = null
            currentFrames = mutableListOf()
        }

        for (line in dump.lines()) {
            val headerMatch = THREAD_HEADER_REGEX.find(line)
            if (headerMatch != null) {
                flushThread()
                currentHeader = headerMatch
                continue
            }
            // Frame lines before the first header have no owning thread and are dropped.
            if (currentHeader == null) {
                continue
            }

            // Only indented "at" lines ending in ")" count. For "  at com.a.B.run(B.java:42)" the
            // groups give class com.a.B, method run and location B.java:42.
            val frameMatch = STACK_FRAME_REGEX.find(line) ?: continue
            val location = frameMatch.groupValues[3]
            val fileLineMatch = FILE_LINE_REGEX.find(location)
            val fileName = when {
                fileLineMatch != null -> fileLineMatch.groupValues[1]
                location.isBlank() || location == "Native Method" || location == "Unknown Source" -> null
                else -> location
            }
            // Negative numbers such as -2 give a null line while the file name is kept, and
            // "Native Method" yields null for both.
            val lineNumber = fileLineMatch?.groupValues?.get(2)?.toIntOrNull()?.takeIf { it >= 0 }

            currentFrames.add(
                StackFrame(
                    className = frameMatch.groupValues[1],
                    methodName = frameMatch.groupValues[2],
                    fileName = fileName,
                    lineNumber = lineNumber,
                ),
            )
        }

        // Emits the last thread, which no later header would flush.
        flushThread()
        return threads
    }

    companion object {
        /**
         * For "main" prio=5 tid=1 Native, the groups give name main, tid 1 and state Native. An
         * optional " daemon" is allowed before prio.
         */
        private val THREAD_HEADER_REGEX =
            Regex("""^"(.+)"(?: daemon)? prio=\d+ tid=(\d+) (\S+)""")

        private val STACK_FRAME_REGEX =
            Regex("""^\s+at\s+([\w.${'$'}]+)\.([\w${'$'}<>-]+)\((.*)\)\s*$""")

        private val FILE_LINE_REGEX =
            Regex("""^(.+):(-?\d+)$""")
    }
}
