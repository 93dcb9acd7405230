/*
 * Gives ThreadDumpParser a short dump in the system's ANR trace layout and checks the thread
 * names, ids, states and frames it extracts. A second test checks that findMainThread returns null
 * when no thread is named "main". The dump mixes the frame forms the parser must handle: file and
 * line, native method, unknown source, a negative line, and a file with no line.
 */
package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.internal.error.crash.anr.ThreadDumpParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ThreadDumpParserTest {
    /**
     * trimIndent removes the shared leading indent so each thread header starts its line, and
     * ${'$'} writes a literal dollar sign into the class name.
     */
    private val dump = """
        ----- pid 4242 at 2026-01-01 10:00:00 -----
        Cmd line: com.example.game

        "Signal Catcher" daemon prio=10 tid=2 Runnable
          | group="system" sCount=0
          native: #00 pc 000d7f2c  /system/lib64/libc.so (syscall+28)

        "main" prio=5 tid=1 Blocked
          at com.moloco.sdk.internal.Loader.load(Loader.kt:42)
          - waiting to lock <0x0a1b2c3d> (a java.lang.Object) held by thread 14
          at java.lang.Object.wait(Native Method)
          at com.example.Game${'$'}1.run(Unknown Source)
          at android.os.Looper.loop(Looper.java:-2)
          at dalvik.system.Weird.call(SourceFile)

        "pool-3-thread-1" prio=5 tid=14 Sleeping
          at java.lang.Thread.sleep(Native Method)
    """.trimIndent()

    @Test
    fun parsesThreadsAndFramesOfEachForm() {
        val parser = ThreadDumpParser()
        val threads = parser.parse(dump)

        assertEquals(listOf("Signal Catcher", "main", "pool-3-thread-1"), threads.map { it.name })
        assertEquals(listOf(2L, 1L, 14L), threads.map { it.threadId })
        // "Signal Catcher" has only a group line and a native line, and neither yields a frame.
        assertEquals(0, threads[0].frames.size)

        val main = parser.findMainThread(threads)!!
        assertEquals("Blocked", main.state)
        // The "- waiting to lock" line is not a frame: the five "at" lines give exactly five
        // frames.
        val frames = main.frames.map { listOf(it.className, it.methodName, it.fileName, it.lineNumber) }
        // Native Method and Unknown Source give neither file nor line, while Looper.java:-2 keeps
        // its file and gets a null line.
        assertEquals(
            listOf(
                listOf("com.moloco.sdk.internal.Loader", "load", "Loader.kt", 42),
                listOf("java.lang.Object", "wait", null, null),
                listOf("com.example.Game\$1", "run", null, null),
                listOf("android.os.Looper", "loop", "Looper.java", null),
                listOf("dalvik.system.Weird", "call", "SourceFile", null),
            ),
            frames,
        )
    }

    @Test
    fun noMainThreadGivesNull() {
        val parser = ThreadDumpParser()
        assertNull(parser.findMainThread(parser.parse("\"worker\" prio=5 tid=3 Runnable\n  at a.B.c(B.kt:1)")))
    }
}
