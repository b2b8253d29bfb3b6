/*
 * ProfileStore over a real FileStore in a temporary folder: plain and sealed files, the refusals
 * of a foreign or unknown envelope, and the recovery copy loadOrRecover keeps.
 */
package app.ghostly.core.store

import app.ghostly.core.model.Profile
import java.io.File
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Each test makes new ProfileStore instances over one temporary folder, as separate app starts
 * would, and reads the files directly to see what was written.
 */
class ProfileStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Reverses the bytes: enough to tell sealed from plain. */
    private class Reverse(override val scheme: String) : ProfileProtector {
        override fun seal(plaintext: ByteArray) = plaintext.reversedArray()
        override fun open(ciphertext: ByteArray) = ciphertext.reversedArray()
    }

    /**
     * The Cyrillic name is a plaintext marker whose absence proves the sealed file hides the
     * profiles.
     */
    private val profiles = listOf(Profile("p1", "Домашний", "https://ghostly.example/sub/sub_abcdef"), Profile("p2"))
    private val files by lazy { FileStore(tmp.root) }
    private val file get() = File(tmp.root, "profiles.json")
    private val recovery get() = File(tmp.root, "profiles.recovery.json")

    /**
     * Returns the message of the IllegalArgumentException the block throws, and fails the test if
     * nothing is thrown.
     */
    private fun refusal(block: () -> Unit): String {
        try { block() } catch (e: IllegalArgumentException) { return e.message.orEmpty() }
        fail("no refusal"); return ""
    }

    @Test
    fun plainProfilesRoundTrip() {
        val store = ProfileStore(files, null)
        assertNull(store.load())
        // Without a protector the profiles are written as plain JSON, an array.
        store.save(profiles)
        assertTrue(file.readText().startsWith("["))
        assertEquals(profiles, store.load())
    }

    @Test
    fun sealedProfilesRoundTripAsAnEnvelope() {
        val store = ProfileStore(files, Reverse("test"))
        store.save(profiles)
        val text = file.readText()
        // A sealed file is one JSON string starting with the format tag and the scheme.
        assertTrue(text, text.startsWith("\"ghostly-profiles-v1:test:"))
        assertTrue("Домашний" !in text)
        assertEquals(profiles, store.load())
    }

    @Test
    fun plainFileIsSealedOnLoadWithAProtector() {
        ProfileStore(files, null).save(profiles)
        // Loading a plain file with a protector returns the profiles and rewrites the file sealed.
        assertEquals(profiles, ProfileStore(files, Reverse("test")).load())
        assertTrue(file.readText().startsWith("\"ghostly-profiles-v1:test:"))
    }

    @Test
    fun foreignAndUnknownEnvelopesAreRefused() {
        ProfileStore(files, Reverse("test")).save(profiles)
        // Another scheme, no protector and a string without the tag each get their own refusal.
        assertEquals("Profile protection scheme mismatch", refusal { ProfileStore(files, Reverse("other")).load() })
        assertEquals("Protected profiles require their original OS key", refusal { ProfileStore(files, null).load() })
        file.writeText("\"something else\"")
        assertEquals("Unknown protected profile format", refusal { ProfileStore(files, Reverse("test")).load() })
    }

    @Test
    fun unreadablePlaintextLoadsAsNothing() {
        file.writeText("[{\"id\":")
        // Broken plaintext JSON loads as null and the file is left untouched.
        assertNull(ProfileStore(files, Reverse("test")).load())
        assertEquals("[{\"id\":", file.readText())
    }

    @Test
    fun loadOrRecoverSetsAsideAnUnopenableEnvelope() {
        ProfileStore(files, Reverse("test")).save(profiles)
        val sealed = file.readText()
        // Its scheme cannot open the sealed file, so loadOrRecover returns an empty list and saves
        // the envelope as the recovery copy.
        val other = ProfileStore(files, Reverse("other"))
        assertEquals(emptyList<Profile>(), other.loadOrRecover())
        assertEquals(sealed, files.load("profiles.recovery.json", String.serializer()))
        // The same envelope again: the equal recovery copy is simply rewritten.
        assertEquals(emptyList<Profile>(), other.loadOrRecover())
        // Once the recovery copy differs, it is not overwritten and the failure surfaces.
        ProfileStore(files, Reverse("test")).save(profiles.take(1))
        // The main file now holds a different envelope. Since the recovery copy differs,
        // loadOrRecover throws instead of replacing it, and the old copy stays.
        assertEquals("Profile protection scheme mismatch", refusal { other.loadOrRecover() })
        assertEquals(sealed, files.load("profiles.recovery.json", String.serializer()))
        // A failure that is no envelope is not set aside.
        recovery.delete()
        // A string without the envelope tag fails as unknown format and is not copied aside.
        file.writeText("\"something else\"")
        assertEquals("Unknown protected profile format", refusal { other.loadOrRecover() })
        assertFalse(recovery.exists())
    }
}
