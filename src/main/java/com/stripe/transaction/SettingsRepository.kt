package com.stripe.transaction

import com.stripe.jvmcore.logging.terminal.log.SimpleLogger
import com.stripe.loggingmodels.ApplicationTrace
import com.stripe.loggingmodels.ApplicationTraceResult
import com.stripe.proto.model.config.MagstripeConfig
import com.stripe.proto.terminal.terminal.pub.message.config.LpmConfigPb
import com.stripe.proto.terminal.terminal.pub.message.config.TippingConfigPb
import com.stripe.stripeterminal.external.models.PaymentMethodType
import java.util.Locale

/** An interface that allows access to [Settings] objects. */
interface SettingsRepository {
    /** The stored Settings. */
    var settings: Settings?

    /** The current encrypted account offline config */
    var encryptedAccountOfflineConfig: Pair<ByteArray, ByteArray>?

    /** The current MAGSTRIPE config */
    var magstripeConfig: MagstripeConfig?

    /** The current LPM config */
    var lpmConfig: LpmConfigPb

    /** The current tipping config */
    var tippingConfig: TippingConfigPb?

    /** The serialized MerchantDetailsForEdgeHeadersOnly for sending to Edges. */
    var merchantDetailsForEdgeHeadersOnly: String?

    /** The key profile name. */
    var keyProfileName: String?

    companion object {
        /** A utility to filter a list with a [SettingsRepository]'s [LpmConfigPb]. */
        fun List<PaymentMethodType>.filterSupportedPaymentMethodTypes(
            settingsRepository: SettingsRepository,
            isOffline: Boolean,
            manualEntry: Boolean,
            logger: SimpleLogger<ApplicationTrace, ApplicationTraceResult>
        ): List<PaymentMethodType> {
            // allowed types are the LPM config's enabled payment method types
            // plus every card payment method type
            val allowedTypes = settingsRepository.lpmConfig
                .enabled_payment_method_types
                // drop values that don't parse to a known type
                .mapNotNull {
                    // Catches Throwable so a malformed config entry is logged and dropped instead
                    // of failing the whole filter.
                    try {
                        // valueOf throws if the value is not a known type
                        PaymentMethodType.valueOf(
                            // upper-case with Locale.ROOT before the lookup
                            it.uppercase(Locale.ROOT)
                        )
                    } catch (e: Throwable) {
                        logger.w(e, "Attempted to parse invalid LPMConfig Payment Method Type: $e")
                        null
                    }
                }
                // convert list to a set
                .toSet() + PaymentMethodType.entries.filterNot { it.isNonCardPaymentMethod }

            // The result keeps the receiver's order without duplicates; card types always pass
            // this step when the receiver holds them.
            val intersected = this.intersect(allowedTypes).toList()

            // payment method types enabled through the luxe setting
            val luxeEnabledTypes = settingsRepository.lpmConfig.luxe_enabled_payment_method_types.mapNotNull { luxeType ->
                try {
                    PaymentMethodType.valueOf(luxeType.uppercase(Locale.ROOT))
                } catch (e: Throwable) {
                    // Unlike the enabled list, bad luxe entries are dropped without logging.
                    null
                }
            }.toSet()

            // Filters run in order: on-device or luxe support, then manual entry, then offline.
            // CARD is dropped unless manualEntry is true; offline drops every non-card type. An
            // empty receiver gives an empty list.
            return intersected
                // filter luxe non card payment methods if not supported
                .filter { type ->
                    if (!type.isNonCardPaymentMethod ||
                        isOnDeviceResourceSupported(type)
                    ) {
                        // if it's card or supports on the device
                        return@filter true
                    }

                    // A non-card type without on-device support survives only when the luxe config
                    // lists it.
                    return@filter luxeEnabledTypes.contains(type)
                }
                // filter manual entry
                .filter { !(it == PaymentMethodType.CARD && !manualEntry) }
                // filter offline
                .filter { !(isOffline && it.isNonCardPaymentMethod) }
        }

        // Only WECHAT_PAY and AFFIRM count as supported on device; every other type returns false.
        private fun isOnDeviceResourceSupported(paymentMethodType: PaymentMethodType): Boolean = when (paymentMethodType) {
            PaymentMethodType.WECHAT_PAY,
            PaymentMethodType.AFFIRM -> true
            else -> false
        }
    }
}
