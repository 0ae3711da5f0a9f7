package app.zenvavan.windows

/** An alert to show: an incoming or missed call, a text message, or an info note. */
sealed class Alert {
    /**
     * Plain classes, not data classes, so alerts compare by identity.
     */
    class IncomingCall(val call: CallInfo) : Alert()
    class MissedCall(val who: String) : Alert()
    class Text(val number: String, val title: String, val body: String) : Alert()
    class Info(val title: String, val body: String) : Alert()
}
