package app.zenvavan.windows

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FiltersTest {
    private fun conversation(address: String, body: String, name: String? = null) =
        TextMessage("1", address, name, body, 0, true, "received", null, null, false)
            .let { Conversation(it.conversation, address, name, it, 1, false) }

    @Test fun `pins rank in their own order, and a withheld number is never blocked`() {
        val filters = Filters(blocked = listOf(""), pinned = listOf(Filters.pinId("+98 912 000 0001"), Filters.pinId("0912 345 6789")))
        assertFalse(filters.isBlocked("-1"))
        val first = conversation("09120000001", "hi")
        val second = conversation("+98 912 345 6789", "hi")
        val other = conversation("09125555555", "hi")
        assertEquals(listOf(first, second, other), filters.pinnedFirst(listOf(other, second, first)))
    }

    @Test fun `an ad in Persian digits from an unsaved sender is held unless pinned`() {
        val ad = conversation("1000", "Offer! for stopping send لغو۱۱")
        assertTrue(Filters().hides(ad))
        assertFalse(Filters(pinned = listOf("1000")).hides(ad))
        assertFalse(Filters().hides(conversation("1000", "Offer! لغو11", name = "Shop")))
        assertFalse(Filters().hides(conversation("1000", "see you at 11")))
    }

    @Test fun `a one-time code is found only beside a keyword`() {
        assertEquals("4821", Otp.code("Your verification code: 4821"))
        assertEquals("123456", Otp.code("کد تایید شما ۱۲۳۴۵۶ است"))
        assertEquals(null, Otp.code("Call me at 5551234"))
        assertEquals(null, Otp.code("code 1234567890"))
    }
}
