package com.example.util

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoreBillingTest {
    @Test
    fun withNoStoreAppConnectFailsAndNoPurchaseIsMade() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // No Bazaar on the device: nothing answers the bind action.
        shadowOf(app).declareActionUnbindable("ir.cafebazaar.pardakht.InAppBillingService.BIND")
        val billing = StoreBilling(app, StoreConfig.store)

        assertFalse(billing.isStoreInstalled)
        assertFalse(billing.connect())
        assertEquals(StoreBilling.BuyIntentResult.Failed("not_connected"), billing.getBuyIntent("lumivox_p5_3m", "ws"))
        assertTrue(billing.getOwnedPurchases().isEmpty())
        assertFalse(billing.consume("token"))
    }
}
