package com.stripe.stripeterminal.internal.common.makers

import com.stripe.proto.api.sdk.DiscoveredReader
import com.stripe.stripeterminal.external.models.Reader

/** Makes [Reader]s of what discovery found. */
object ReaderMaker {
    /** Null for a reader without a serial number, which cannot be connected to. */
    fun fromDiscoveredReader(discoveredReader: DiscoveredReader): Reader? {
        if (discoveredReader.serial_number.isBlank()) return null
        return Reader(
            serialNumber = discoveredReader.serial_number,
            locationId = discoveredReader.location_id.ifEmpty { null },
            supportsReaderSettings = discoveredReader.supports_reader_settings
        )
    }
}
