package com.example.util

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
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
    /** A store that is installed but sells nothing: billing unavailable, one old purchase, consume refused. */
    private val calls = mutableListOf<Int>()
    private val unpaidStore = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface("com.android.vending.billing.IInAppBillingService")
            calls += code - IBinder.FIRST_CALL_TRANSACTION
            reply!!.writeNoException()
            when (code - IBinder.FIRST_CALL_TRANSACTION) {
                0 -> reply.writeInt(3)
                3 -> {
                    reply.writeInt(1)
                    Bundle().apply {
                        putInt("RESPONSE_CODE", 0)
                        putStringArrayList("INAPP_PURCHASE_DATA_LIST", arrayListOf("""{"productId":"lumivox_p5_3m","purchaseToken":"tok"}"""))
                    }.writeToParcel(reply, 0)
                }
                4 -> reply.writeInt(8)
            }
            return true
        }
    }

    @Test
    fun theWrapperTalksToTheStoreThroughTheBillingBinder() = runBlocking {
        val context: Application = ApplicationProvider.getApplicationContext()
        val bind = Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar")
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
            bind, ComponentName("com.farsitel.bazaar", "BillingService"), unpaidStore
        )
        val billing = StoreBilling(context, StoreConfig.BAZAAR)
        val connected = async(Dispatchers.IO) { billing.connect() }
        while (!connected.isCompleted) shadowOf(Looper.getMainLooper()).idle()
        assertTrue(connected.await())

        assertEquals(StoreBilling.BuyIntentResult.Failed("billing_unavailable_3"), billing.getBuyIntent("lumivox_p5_3m", "p"))
        assertEquals(listOf("tok"), billing.getOwnedPurchases().map { it.purchaseToken })
        assertFalse(billing.consume("tok"))
        // isBillingSupported, getPurchases and consumePurchase keep their v3 slots.
        assertEquals(listOf(0, 3, 4), calls)
    }

    @Test
    fun withNoStoreAppConnectFailsAndNoPurchaseIsMade() = runBlocking {
        val context: Application = ApplicationProvider.getApplicationContext()
        // No Bazaar on the device: nothing answers the bind action.
        shadowOf(context).declareActionUnbindable("ir.cafebazaar.pardakht.InAppBillingService.BIND")
        val billing = StoreBilling(context, StoreConfig.BAZAAR)

        assertFalse(billing.isStoreInstalled)
        assertFalse(billing.connect())
        assertEquals(StoreBilling.BuyIntentResult.Failed("not_connected"), billing.getBuyIntent("lumivox_p5_3m", "p"))
        assertTrue(billing.getOwnedPurchases().isEmpty())
    }
}
