package ar.talmetec.tecnico

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class PushTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun receive(vararg data: Pair<String, String>): Notification {
        StubServer.start()
        val service = Robolectric.buildService(CTMFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("ctm@fcm").setData(mapOf(*data)).build())
        return notifications.allNotifications.single()
    }

    @Test fun messageWithDataBecomesItsNotification() {
        val n = receive(
            "title" to "Nuevo manual", "body" to "Ya está el de Janome.", "target" to "guide", "value" to "Guía de Agujas",
            "sound" to "Important", "repeat" to "2", "vibration" to "short", "color" to "#0D3B66",
            "image" to "https://media.example/img/aviso.png",
        )
        val channel = notifications.notificationChannels.single() as android.app.NotificationChannel
        assertEquals("ctm_updates_important_2_short", n.channelId)
        assertEquals(channel.id, n.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals("Novedades CTM · Importante x2", channel.name)
        assertTrue(channel.sound.toString().endsWith("/" + R.raw.ctm_important_2))
        assertTrue(channel.vibrationPattern.contentEquals(longArrayOf(0, 140)))
        assertEquals("Nuevo manual", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ya está el de Janome.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(Color.parseColor("#0D3B66"), n.color)
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE, android.graphics.Bitmap::class.java))
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("guide", intent.getStringExtra("ctm_push_target"))
        assertEquals("Guía de Agujas", intent.getStringExtra("ctm_push_value"))
    }

    @Test fun messageWithoutDataUsesTheDefaults() {
        val n = receive()
        assertEquals("ctm_updates_default_1_default", n.channelId)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(n.channelId).importance)
        assertEquals("CTM Técnico", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tenés una nueva novedad en CTM.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(Color.rgb(214, 59, 50), n.color)
        assertEquals("home", shadowOf(n.contentIntent).savedIntent.getStringExtra("ctm_push_target"))
    }

    @Test fun bootstrapCachesTheConfigAndStartsFirebase() {
        StubServer.start()
        StubServer.reset()
        PushManager.bootstrap(app)
        val deadline = System.currentTimeMillis() + 10_000
        while (FirebaseApp.getApps(app).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("ctm_general", PushManager.loadCachedConfig(app).topic)
        assertEquals("1:123456789:android:abc123", FirebaseApp.getInstance().options.applicationId)
        assertNotNull(FirebaseMessaging.getInstance())
        assertTrue(PushManager.isOptedIn(app))
        assertFalse(PushManager.hasAskedConsent(app))
        PushManager.setOptIn(app, false)
        assertFalse(PushManager.isOptedIn(app))
        assertTrue(PushManager.hasAskedConsent(app))
    }

    @Test fun markConsentAskedIsKept() {
        PushManager.markConsentAsked(app)
        assertTrue(PushManager.hasAskedConsent(app))
        assertTrue(PushManager.isOptedIn(app))
    }

    private fun push(target: String, value: String = "") =
        Intent(app, MainActivity::class.java).putExtra("ctm_push_target", target).putExtra("ctm_push_value", value)

    @Test fun pushIntentsRouteARunningApp() {
        val controller = launchApp()
        rule.waitForText("Manuales")
        controller.newIntent(push("guide", "Guía de Agujas"))
        rule.waitForText("Aguja universal")
        controller.newIntent(push("manuals"))
        rule.waitForText("BUSCADOR")
        controller.newIntent(push("campus"))
        rule.waitForText("Campus Técnico CTM")
        assertEquals("https://campus.example/acceso-alumnos/", shadowOf(findWebView(controller.get())).lastLoadedUrl)
        controller.newIntent(push("url", "https://tienda.example/oferta"))
        rule.waitForIdle()
        assertEquals("https://tienda.example/oferta", shadowOf(controller.get()).nextStartedActivity.dataString)
        controller.newIntent(push("account"))
        rule.waitForText("Seguridad de la app")
    }

    @Test fun pushIntentAtStartOpensItsScreen() {
        launchApp(push("diagnostic"))
        rule.waitForText("Diagnóstico guiado")
    }
}
