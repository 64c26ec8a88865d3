/*
 * Keeps every SettingsRepository value in a mutable in-memory property. The LPM config defaults to
 * an empty LpmConfigPb unless one is passed in. Every other setting starts null until a caller
 * assigns it, so readers must handle null.
 */
package com.stripe.transaction

import com.stripe.proto.model.config.MagstripeConfig
import com.stripe.proto.terminal.terminal.pub.message.config.LpmConfigPb
import com.stripe.proto.terminal.terminal.pub.message.config.TippingConfigPb

/** A [SettingsRepository] that keeps its settings in memory; the LPM config starts empty. */
class DefaultSettingsRepository(
    override var lpmConfig: LpmConfigPb = LpmConfigPb()
) : SettingsRepository {
    override var settings: Settings? = null
    override var encryptedAccountOfflineConfig: Pair<ByteArray, ByteArray>? = null
    override var magstripeConfig: MagstripeConfig? = null
    override var tippingConfig: TippingConfigPb? = null
    override var merchantDetailsForEdgeHeadersOnly: String? = null
    override var keyProfileName: String? = null
}
