/*
 * Tests the crash-report DAO against a fresh Room database in each test, because setUp drops the
 * cached instance first. The tests cover inserts, ignored duplicates, counter and time updates,
 * lookups by id, and deletes by age, attempt count, limit and id. The entity helper derives a
 * row's timestamp and expiry from one number, so each column can be checked by value.
 */
package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.internal.error.crash.data.local.CrashReportDb
import com.moloco.sdk.internal.error.crash.data.local.CrashReportEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashReportDaoTest {
    /**
     * Lazy, so the database opens on its first use in the test body, after setUp has closed and
     * cleared the one an earlier test built.
     */
    private val dao by lazy { CrashReportDb.getDatabase(RuntimeEnvironment.getApplication()).getDao() }

    @Before
    fun setUp() = resetCrashDb()

    /**
     * timestamp is createdAt minus one and expiresAt is createdAt: entity("b", 200) gives 199 and
     * 200, the values checked below.
     */
    private fun entity(eventId: String, createdAt: Long) = CrashReportEntity(
        eventId = eventId,
        reportJson = "{}",
        crashAppVersion = "1.0",
        reportingUrl = "http://127.0.0.1/e",
        timestamp = createdAt - 1,
        expiresAt = createdAt,
    )

    @Test
    fun rowsMapToTheirColumnsAndDuplicateEventIdsAreIgnored() = runBlocking(Dispatchers.IO) {
        val b = dao.insertReport(entity("b", 200))
        val a = dao.insertReport(entity("a", 100))
        // A second "a" is not stored, and the DAO reports this by returning -1 in place of a row
        // id.
        assertEquals(-1L, dao.insertReport(entity("a", 300)))
        dao.updateAttemptCount(b)
        dao.updateAttemptCount(b)
        dao.updateNotBefore(b, 999)

        // "a" comes back first although "b" was inserted first, so the list follows timestamps (99
        // before 199), not insertion order.
        assertEquals(listOf("a", "b"), dao.getAllReports().map { it.eventId })
        val row = dao.getReportById(b)!!
        // Two updateAttemptCount calls raise retryCount to 2, and updateNotBefore writes its value
        // into lastAttemptTime.
        assertEquals(listOf(199L, 2L, 999L, 200L), listOf(row.timestamp, row.retryCount.toLong(), row.lastAttemptTime, row.expiresAt))
        assertEquals(0, dao.getReportById(a)!!.retryCount)
        assertNull(dao.getReportById(12345))
    }

    @Test
    fun deletesByAgeOrAttemptsOldestFirstAndById() = runBlocking(Dispatchers.IO) {
        dao.insertReport(entity("old", 100))
        val tried = dao.insertReport(entity("tried", 500))
        dao.insertReport(entity("mid", 400))
        dao.insertReport(entity("new", 600))
        dao.updateAttemptCount(tried)

        // Created before 150, or at least one attempt.
        assertEquals(2, dao.deleteOlderThan(150, 1))
        // "old" goes by age (timestamp 99) and "tried" by its one attempt, which leaves "mid" and
        // "new" in timestamp order.
        assertEquals(listOf("mid", "new"), dao.getAllReports().map { it.eventId })

        // A limit of 1 keeps only "new", the row with the highest timestamp (599), so rows are
        // trimmed from the oldest end.
        dao.setLimit(1)
        assertEquals(listOf("new"), dao.getAllReports().map { it.eventId })
        // A limit of 0 removes nothing here, as the count of 1 shows.
        dao.setLimit(0)
        assertEquals(1, dao.getCount())

        dao.deleteById(dao.getAllReports().single().id)
        assertEquals(0, dao.getCount())
    }
}
