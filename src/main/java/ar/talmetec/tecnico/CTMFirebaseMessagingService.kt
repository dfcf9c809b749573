/*
 * Turns incoming Firebase Cloud Messaging messages into local notifications. onMessageReceived
 * reads the data payload, falls back to the notification payload or fixed texts, and normalizes
 * sound, repeat and vibration into small fixed sets. It then hands everything to showNotification.
 * showNotification builds a channel id from the cached push config plus those settings, resolves
 * the sound URI and vibration pattern, and optionally downloads a picture with loadBitmap. It
 * posts a notification whose tap opens MainActivity with the push target and value as extras.
 */
package ar.talmetec.tecnico

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.HttpURLConnection
import java.net.URL

class CTMFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Data keys win over the notification payload, so a message carrying both uses the data
        // title and body.
        val title = message.data["title"]
            ?: message.notification?.title
            ?: "CTM Técnico"
        val body = message.data["body"]
            ?: message.notification?.body
            ?: "Tenés una nueva novedad en CTM."
        // A blank or missing target becomes "home"; value, image and color may stay empty.
        val target = message.data["target"].orEmpty().ifBlank { "home" }
        val value = message.data["value"].orEmpty()
        val imageUrl = message.data["image"].orEmpty()
        val color = message.data["color"].orEmpty().ifBlank { "#D63B32" }
        val sound = normalizeSound(message.data["sound"])
        // A missing or non-numeric repeat counts as 1, and the result is clamped, so "5" becomes 3
        // and "0" becomes 1.
        val repeat = (message.data["repeat"]?.toIntOrNull() ?: 1).coerceIn(1, 3)
        val vibration = normalizeVibration(message.data["vibration"])

        showNotification(
            title = title,
            body = body,
            target = target,
            targetValue = value,
            imageUrl = imageUrl,
            colorHex = color,
            sound = sound,
            repeat = repeat,
            vibration = vibration
        )
    }

    /**
     * On Android O and later the sound and vibration come from the channel; below O they are set
     * on the builder instead.
     */
    private fun showNotification(
        title: String,
        body: String,
        target: String,
        targetValue: String,
        imageUrl: String,
        colorHex: String,
        sound: String,
        repeat: Int,
        vibration: String
    ) {
        val config = PushManager.loadCachedConfig(this)
        val baseChannel = config.channelId.ifBlank { "ctm_updates" }
        // Only these three sounds have numbered raw files, so "silent" and "default" always use
        // repeat 1 and do not multiply channel ids.
        val safeRepeat = if (sound in setOf("soft", "normal", "important")) repeat else 1
        // Every setting is part of the id because a channel's sound and vibration cannot be
        // changed after creation. For example, base "ctm_updates", sound "soft", repeat 2 and
        // vibration "short" give "ctm_updates_soft_2_short"; any other character becomes "_".
        val channelId = "${baseChannel}_${sound}_${safeRepeat}_$vibration"
            .replace(Regex("[^A-Za-z0-9_.-]"), "_")
        val soundUri = resolveSoundUri(sound, safeRepeat)
        val vibrationPattern = resolveVibration(vibration)
        // Only "important" raises the channel to high importance; every other sound uses default
        // importance.
        val androidImportance = if (sound == "important") {
            NotificationManager.IMPORTANCE_HIGH
        } else {
            NotificationManager.IMPORTANCE_DEFAULT
        }

        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                channelName(config.channelName, sound, safeRepeat),
                androidImportance
            ).apply {
                description = config.channelDescription
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                // A null sound makes the channel silent even though soundUri is already null for
                // "silent".
                if (sound == "silent") {
                    setSound(null, null)
                } else {
                    setSound(soundUri, audioAttributes)
                }
                when {
                    vibration == "none" -> enableVibration(false)
                    // "short", "double" and "strong" get custom patterns; "default" keeps
                    // vibration on with the system pattern.
                    vibrationPattern != null -> {
                        enableVibration(true)
                        setVibrationPattern(vibrationPattern)
                    }
                    else -> enableVibration(true)
                }
                setShowBadge(true)
            }
            // Creating a channel whose id already exists keeps that channel's existing sound and
            // vibration settings.
            manager?.createNotificationChannel(channel)
        }

        // Seconds since epoch, reduced modulo Int.MAX_VALUE to fit an Int; the same value is the
        // PendingIntent request code below.
        val notificationId = ((System.currentTimeMillis() / 1000L) % Int.MAX_VALUE).toInt()
        val intent = Intent(this, MainActivity::class.java).apply {
            // With these flags an existing MainActivity at the top of the task is reused instead
            // of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("ctm_push_target", target)
            putExtra("ctm_push_value", targetValue)
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // An unparsable color falls back to rgb(214, 59, 50), the same red as the "#D63B32"
        // default.
        val accentColor = runCatching { Color.parseColor(colorHex) }.getOrElse {
            Color.rgb(214, 59, 50)
        }
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ctm_app_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(
                if (sound == "important") {
                    NotificationCompat.PRIORITY_HIGH
                } else {
                    NotificationCompat.PRIORITY_DEFAULT
                }
            )
            .setColor(accentColor)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (sound != "silent") {
                builder.setSound(soundUri)
            }
            when {
                // A single zero delay with no on-phase means no buzz.
                vibration == "none" -> builder.setVibrate(longArrayOf(0))
                vibrationPattern != null -> builder.setVibrate(vibrationPattern)
                else -> builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            }
        }

        // When a picture loads, it replaces the big-text style; the null large icon hides the
        // thumbnail while the notification is expanded.
        loadBitmap(imageUrl)?.let { picture ->
            builder.setLargeIcon(picture)
                .setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(picture)
                        .bigLargeIcon(null as Bitmap?)
                        .setSummaryText(body)
                )
        }

        // Any exception while posting is swallowed, so message handling does not crash.
        runCatching {
            NotificationManagerCompat.from(this).notify(notificationId, builder.build())
        }
    }

    /**
     * Trims and lowercases the input, so " Soft " becomes "soft"; null or unknown values become
     * "default".
     */
    private fun normalizeSound(value: String?): String = when (value.orEmpty().trim().lowercase()) {
        "soft", "normal", "important", "silent", "default" -> value.orEmpty().trim().lowercase()
        else -> "default"
    }

    private fun normalizeVibration(value: String?): String = when (value.orEmpty().trim().lowercase()) {
        "none", "short", "double", "strong", "default" -> value.orEmpty().trim().lowercase()
        else -> "default"
    }

    /**
     * Builds the label shown in system notification settings; for example, the default base with
     * "soft" and repeat 2 gives "Novedades CTM · Suave x2".
     */
    private fun channelName(base: String, sound: String, repeat: Int): String {
        val safeBase = base.ifBlank { "Novedades CTM" }
        val soundName = when (sound) {
            "soft" -> "Suave x$repeat"
            "normal" -> "Normal x$repeat"
            "important" -> "Importante x$repeat"
            "silent" -> "Silencioso"
            else -> "Predeterminado"
        }
        return "$safeBase · $soundName"
    }

    /**
     * Returns null for silence and the system notification tone for "default"; "normal" and any
     * other value fall through to the normal files, and repeat values other than 2 or 3 pick the
     * _1 file.
     */
    private fun resolveSoundUri(sound: String, repeat: Int): Uri? {
        if (sound == "silent") return null
        if (sound == "default") return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val resource = when (sound) {
            "soft" -> when (repeat) {
                2 -> R.raw.ctm_soft_2
                3 -> R.raw.ctm_soft_3
                else -> R.raw.ctm_soft_1
            }
            "important" -> when (repeat) {
                2 -> R.raw.ctm_important_2
                3 -> R.raw.ctm_important_3
                else -> R.raw.ctm_important_1
            }
            else -> when (repeat) {
                2 -> R.raw.ctm_normal_2
                3 -> R.raw.ctm_normal_3
                else -> R.raw.ctm_normal_1
            }
        }
        // Points at the bundled raw resource by its numeric id in this app's package.
        return Uri.parse("android.resource://$packageName/$resource")
    }

    /**
     * Patterns alternate delay and buzz in milliseconds, starting with a delay; "double" is two
     * 120 ms buzzes 100 ms apart, and null means the system default.
     */
    private fun resolveVibration(vibration: String): LongArray? = when (vibration) {
        "none" -> longArrayOf(0)
        "short" -> longArrayOf(0, 140)
        "double" -> longArrayOf(0, 120, 100, 120)
        "strong" -> longArrayOf(0, 250, 120, 250, 120, 350)
        else -> null
    }

    /**
     * Downloads synchronously on the calling thread and returns null for a blank URL, a non-HTTP
     * URL that fails the cast, a non-2xx status, undecodable data or any error.
     */
    private fun loadBitmap(url: String): Bitmap? {
        if (url.isBlank()) return null
        val connection = runCatching {
            URL(url).openConnection() as HttpURLConnection
        }.getOrNull() ?: return null
        return try {
            // Connect and read are limited to 5 and 7 seconds, so at most about 12 seconds plus
            // redirects are spent before giving up.
            connection.connectTimeout = 5_000
            connection.readTimeout = 7_000
            connection.instanceFollowRedirects = true
            val status = connection.responseCode
            if (status !in 200..299) {
                null
            } else {
                BitmapFactory.decodeStream(connection.inputStream)
            }
        } catch (e: Throwable) {
            null
        } finally {
            // Runs on every path after the connection is opened, including failures.
            connection.disconnect()
        }
    }
}
