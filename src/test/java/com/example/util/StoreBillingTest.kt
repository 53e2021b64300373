/*
 * Checks that StoreBilling, when no store app answers its bind action, reports the store as
 * missing and fails to connect. Each later call then degrades without throwing: the buy intent
 * fails with "not_connected", and the list of owned purchases is empty.
 */
package com.example.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoreBillingTest {
    @Test
    fun withNoStoreAppConnectFailsAndNoPurchaseIsMade() = runBlocking {
        val context: Application = ApplicationProvider.getApplicationContext()
        // No Bazaar on the device: nothing answers the bind action.
        shadowOf(context).declareActionUnbindable("ir.cafebazaar.pardakht.InAppBillingService.BIND")
        // isStoreInstalled is read before any connect, and getBuyIntent and getOwnedPurchases run
        // after a failed one.
        val billing = StoreBilling(context, StoreConfig.BAZAAR)

        assertFalse(billing.isStoreInstalled)
        assertFalse(billing.connect())
        assertEquals(StoreBilling.BuyIntentResult.Failed("not_connected"), billing.getBuyIntent("lumivox_p5_3m", "p"))
        assertTrue(billing.getOwnedPurchases().isEmpty())
    }
}
