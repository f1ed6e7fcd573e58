package pt.aldalor.ecc2019

import org.junit.Assert.assertTrue
import org.junit.Test
import pt.aldalor.ecc2019.main_menu.MainMenu

class ShellTest : AppTestBase() {

    @Test
    fun startsToHome() {
        startApp()
        assertTrue(top() is MainMenu)
    }
}
