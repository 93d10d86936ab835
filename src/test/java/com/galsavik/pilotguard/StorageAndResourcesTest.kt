/*
 * Checks the generated R fields against the resources they name. Also checks that
 * UploadPersistence and PairingStore keep their saved state across calls and new instances, with
 * no UI or backend involved.
 */
package com.galsavik.pilotguard

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StorageAndResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun everyDefinedRFieldResolvesToItsNamedResource() {
        var defined = 0
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // Style names use dots where their R fields use underscores, so
                // Theme_PilotGuardian is looked up as Theme.PilotGuardian.
                val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                val id = context.resources.getIdentifier(name, type.simpleName, context.packageName)
                // A field with no resource of that name and type gives 0, and is neither checked
                // nor counted.
                if (id == 0) continue
                defined++
                assertEquals("${type.simpleName}/$name", field.getInt(null), id)
                assertEquals(name, context.resources.getResourceEntryName(id))
            }
        }
        // This is an exact count, so adding or removing a resource means changing 65.
        assertEquals(65, defined)
        assertNotEquals(0, context.resources.getIdentifier("Theme.PilotGuardian", "style", context.packageName))
        assertNotEquals(0, context.resources.getIdentifier("ic_launcher_foreground", "drawable", context.packageName))
    }

    @Test fun uploadPlanSurvivesSessionCheckpointsUntilEveryFileIsDone() {
        fun file(n: Int) = PersistedFile("file:///v$n.mp4", "v$n.mp4", "video/mp4", 10L * n, null, null, false)
        UploadPersistence.save(context, PersistedBatch("S1", "Ann", "notes", "Drone 1", listOf(file(1), file(2))))
        UploadPersistence.setFileSession(context, 0, "http://localhost/s/1", "job-1")
        UploadPersistence.markDone(context, 0)
        // Index 5 is outside the two-file plan, and the assertions below expect it to change
        // nothing.
        UploadPersistence.setFileSession(context, 5, "ignored", "ignored")

        val batch = UploadPersistence.load(context)!!
        assertEquals("S1", batch.shiftId)
        assertEquals(file(1).copy(uploadUrl = "http://localhost/s/1", uploadJobId = "job-1", done = true), batch.files[0])
        assertNull(batch.files[1].uploadUrl)
        assertNull(batch.files[1].uploadJobId)
        // The batch stays incomplete while file 1 is not done, even though file 0 is.
        assertTrue(UploadPersistence.hasIncomplete(context))

        UploadPersistence.markDone(context, 1)
        assertFalse(UploadPersistence.hasIncomplete(context))
    }

    @Test fun pairingStoreKeepsInstallationIdAcrossUnpairing() {
        val store = PairingStore(context)
        val installationId = store.installationId()
        val session = PairingSession("token-1", "Acme Aerial", null)
        store.saveSession(session)
        assertEquals(session, store.readSession())

        store.clearSession()
        assertNull(store.readSession())
        // A new PairingStore returns the same id, so the id is stored on the device and
        // clearSession does not touch it.
        assertEquals(installationId, PairingStore(context).installationId())
    }
}
