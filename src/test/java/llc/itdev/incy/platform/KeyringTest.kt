/*
 * Writes a profiles.json with one subscription entry, points Keyring at a tool name that cannot be
 * run, runs the migration and checks that the file text is unchanged.
 */
package llc.itdev.incy.platform

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class KeyringTest {
    @Test
    fun profilesStayAsTheyAreWithoutAWorkingKeyringTool() {
        val file = File(AppDirs.getConfigDir(), "profiles.json")
        file.parentFile.mkdirs()
        val text = """[ {"id": "p1", "name": "Sub", "url": "https://127.0.0.1:8080/sub", "content": null} ]"""
        file.writeText(text)
        Keyring.tool = "incy-missing-keyring-tool"
        Keyring.migrateToKeyring()
        assertEquals(text, file.readText())
    }
}
