package app.zenvavan.windows

/** What the phone is doing right now. */
data class DeviceStatus(
    val battery: Int,
    val charging: Boolean,
    val signal: Int,
    val carrier: String,
    val network: String,
)
