/*
 * Gives fixed sizes for the link's session message bodies and holds the head unit's Bluetooth
 * address once a video-ready message has supplied it.
 */
package com.garmin.android.apps.autolynk

/**
 * Sizes of the link's session messages (big-endian bodies, see transport.Transport for the frame
 * around them). A video-ready body is getMessageSize() bytes: six ints (width, height, dpi, video
 * encoding, major, minor), the header block (model), the payload block (unique id), the Analytics
 * data block (the head unit's Bluetooth address) and the resume int: 28 + 32 + 32 + 17 = 109 bytes
 * used of 128. Every body the phone builds fits in getMessageSize().
 */
object UsbLinkProtocol {
    /**
     * Every body is 128 bytes, and a shorter one leaves its tail unused: the 109-byte video-ready
     * body leaves 19.
     */
    private const val MESSAGE_SIZE = 128

    fun getMessageSize(): Int = MESSAGE_SIZE

    object SessionMessageFormat {
        fun getHeaderSize(): Int = 32

        fun getPayloadSize(): Int = 32
    }

    /**
     * BluetoothConnectService reads btAddressHost each time it bonds or checks, so a new address
     * is used from the next check.
     */
    object Analytics {
        /** A Bluetooth address as text, "AA:BB:CC:DD:EE:FF". */
        fun getDataSize(): Int = 17

        /** No address known. */
        const val btAddress = ""

        /** The head unit's Bluetooth address from its video-ready message. */
        @Volatile
        var btAddressHost: String = btAddress
    }
}
