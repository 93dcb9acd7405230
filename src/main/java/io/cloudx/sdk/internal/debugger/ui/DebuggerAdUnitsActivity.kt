/*
 * Lists the snapshot's ad units sorted by name, each row showing its id and format. Tapping a row
 * opens the detail screen for that id. An empty list yields a single centered message instead.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.content.Intent

import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.formatLabel

/** Ad Units list screen: one row per ad unit, tapping one opens its detail screen. */
internal class DebuggerAdUnitsActivity : DebuggerListActivity() {

    override fun screenTitle(snapshot: DebuggerSnapshot?) = "Ad Units"

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> =
        if (snapshot.adUnits.isEmpty()) {
            listOf(DebuggerRow.Centered("No ad units. This app's server config lists none."))
        } else {
            // sortedBy is stable, so units with equal names keep their snapshot order; the id
            // passed in the extra is what the detail screen matches against each snapshot.
            snapshot.adUnits.sortedBy { it.name }.map { adUnit ->
                DebuggerRow.Detail(
                    adUnit.name,
                    subtitle = "ID ${adUnit.id}\nFormat ${adUnit.formatLabel()}",
                    onClick = {
                        startActivity(
                            Intent(this, DebuggerAdUnitDetailActivity::class.java)
                                .putExtra(DebuggerAdUnitDetailActivity.EXTRA_AD_UNIT_ID, adUnit.id),
                        )
                    },
                )
            }
        }
}
