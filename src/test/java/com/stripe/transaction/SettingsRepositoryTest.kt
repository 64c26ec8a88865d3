/*
 * Tests the filterSupportedPaymentMethodTypes extension, which narrows a list of payment method
 * types. It uses a repository built from an LpmConfigPb with enabled and luxe lists, plus the
 * offline flag and the manual entry flag. Each test goes through a helper whose defaults are
 * online, manual entry allowed and all six types. The kept types come back in the order of the
 * input list.
 */
package com.stripe.transaction

import com.stripe.jvmcore.logging.terminal.log.LoggerFactory
import com.stripe.proto.terminal.terminal.pub.message.config.LpmConfigPb
import com.stripe.stripeterminal.external.models.PaymentMethodType
import com.stripe.stripeterminal.external.models.PaymentMethodType.*
import com.stripe.transaction.SettingsRepository.Companion.filterSupportedPaymentMethodTypes
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsRepositoryTest {
    private val all = listOf(CARD, CARD_PRESENT, INTERAC_PRESENT, WECHAT_PAY, AFFIRM, PAYNOW)

    private fun filter(
        enabled: List<String>,
        luxe: List<String> = emptyList(),
        isOffline: Boolean = false,
        manualEntry: Boolean = true,
        types: List<PaymentMethodType> = all
    ) = types.filterSupportedPaymentMethodTypes(
        DefaultSettingsRepository(LpmConfigPb(enabled_payment_method_types = enabled, luxe_enabled_payment_method_types = luxe)),
        isOffline,
        manualEntry,
        LoggerFactory().create("settings")
    )

    @Test
    fun keepsEnabledTypesAndCardTypes() {
        // With only wechat_pay enabled, CARD, CARD_PRESENT and INTERAC_PRESENT stay even though
        // they are not listed, while AFFIRM and PAYNOW are dropped.
        assertEquals(listOf(CARD, CARD_PRESENT, INTERAC_PRESENT, WECHAT_PAY), filter(listOf("wechat_pay")))
        assertEquals(listOf(WECHAT_PAY, CARD_PRESENT), filter(listOf("wechat_pay"), types = listOf(WECHAT_PAY, AFFIRM, CARD_PRESENT)))
    }

    @Test
    fun keepsATypeWithoutOnDeviceSupportOnlyWhenLuxeListsIt() {
        // PAYNOW is enabled here but is still dropped, because the luxe list does not name it.
        assertEquals(listOf(CARD_PRESENT), filter(listOf("paynow"), types = listOf(CARD_PRESENT, PAYNOW)))
        // A luxe entry spelled "PayNow" is enough to keep PAYNOW, and the unknown "bogus" entry
        // next to it changes nothing.
        assertEquals(listOf(CARD_PRESENT, PAYNOW), filter(listOf("paynow"), listOf("PayNow", "bogus"), types = listOf(CARD_PRESENT, PAYNOW)))
    }

    @Test
    fun dropsCardWithoutManualEntryAndNonCardTypesOffline() {
        // Without manual entry, CARD is removed and CARD_PRESENT stays. Offline, the enabled
        // AFFIRM is removed and both card types stay.
        assertEquals(listOf(CARD_PRESENT, AFFIRM), filter(listOf("affirm"), manualEntry = false, types = listOf(CARD, CARD_PRESENT, AFFIRM)))
        assertEquals(listOf(CARD, CARD_PRESENT), filter(listOf("affirm"), isOffline = true, types = listOf(CARD, CARD_PRESENT, AFFIRM)))
    }

    @Test
    fun logsAndSkipsAMalformedEntry() {
        val warnings = mutableListOf<String>()
        // Collects the messages logged to the java.util.logging logger named settings, the name
        // the helper gives its logger. The test relies on that logger's output reaching this
        // handler.
        Logger.getLogger("settings").addHandler(object : Handler() {
            override fun publish(record: LogRecord) {
                warnings += record.message
            }

            override fun flush() {}

            override fun close() {}
        })
        // The entry that cannot be parsed is skipped rather than failing the filter, and
        // wechat_pay after it is still kept.
        assertEquals(listOf(CARD_PRESENT, WECHAT_PAY), filter(listOf("not-a-type", "wechat_pay"), types = listOf(CARD_PRESENT, WECHAT_PAY)))
        // Exactly one warning with this prefix is expected, one for the single bad entry.
        assertEquals(1, warnings.count { it.startsWith("Attempted to parse invalid LPMConfig Payment Method Type") })
    }
}
