package app.zenvavan.windows

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StartTest {
    @Test fun `a second start asks the running one to come forward and exits`() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { running ->
            File(Settings.dir, "instance.port").writeText("${running.localPort}")
            var asked: String? = null
            val first = thread {
                running.accept().use {
                    asked = it.getInputStream().bufferedReader().readLine()
                    it.getOutputStream().write("zenvavan-ok\n".toByteArray())
                }
            }
            main(arrayOf("--background"))
            first.join(5000)
            assertEquals("zenvavan-show", asked)
        }
    }
}
