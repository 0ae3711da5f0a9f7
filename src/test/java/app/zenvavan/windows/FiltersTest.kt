package app.zenvavan.windows

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FiltersTest {
    private fun conversation(address: String, body: String, name: String? = null) =
        TextMessage("1", address, name, body, 0, true, "received", null, null, false)
            .let { Conversation(it.conversation, address, name, it, 1, false) }

    @Test fun `one number's spellings share a key, pins and blocks`() {
        val spellings = listOf("+98 912 345 6789", "09123456789", "0912-345-6789", "(0912) 345 6789")
        assertEquals(1, spellings.map(PhoneKey::of).toSet().size)
        for (s in spellings) assertEquals(PhoneKey.of(s), PhoneKey.of(Filters.pinId(s)))
        assertEquals("", PhoneKey.of(""))
        assertEquals("", PhoneKey.of("-2"))
        assertNotEquals(PhoneKey.of("Bank"), PhoneKey.of("Shop"))

        val filters = Filters(blocked = listOf("+98 912 345 6789", ""), pinned = listOf(Filters.pinId("+98 912 000 0001"), Filters.pinId("0912 345 6789")))
        assertTrue(filters.isBlocked("0912 345 6789"))
        assertFalse(filters.isBlocked("-1"))
        val pinned = conversation("09120000001", "hi")
        val blocked = conversation("09123456789", "hi")
        val other = conversation("09125555555", "hi")
        assertEquals(listOf(pinned, blocked, other), filters.pinnedFirst(listOf(other, blocked, pinned)))
        // Blocking wins over a pin.
        assertTrue(filters.hides(blocked))
    }

    @Test fun `likely spam from an unsaved sender is held unless pinned`() {
        val ad = conversation("1000", "Offer! for stopping send لغو۱۱")
        assertTrue(Filters().hides(ad))
        assertFalse(Filters(spam = false).hides(ad))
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
