/*
 * Stores and checks a local four-digit app PIN and a keep-session preference in a private
 * SharedPreferences file, and draws the Compose screens that use them. AppSecurity derives a
 * PBKDF2-HMAC-SHA256 hash from the PIN with a random salt and saves both Base64 encoded.
 * Verification derives the hash again with the stored salt and compares the bytes.
 * SecurityLockScreen gates entry through verifyPin and offers a reset that wipes the PIN and the
 * WebView cookies before calling onUnlocked. SecuritySettingsPanel toggles the remember flag,
 * opens PinSetupDialog to set or change the PIN, and clears the PIN or the cookies after a
 * confirmation dialog.
 */
package ar.talmetec.tecnico

import android.content.Context
import android.util.Base64
import android.webkit.CookieManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Name of the SharedPreferences file. Every AppSecurity method opens it with MODE_PRIVATE, so all
 * the keys below live in this one file.
 */
private const val SECURITY_PREFS = "ctm_security"
private const val KEY_REMEMBER_SESSION = "remember_session"
/**
 * The hash and salt keys are always written together by setPin and removed together by clearPin.
 * isPinEnabled treats the PIN as set only when both keys are present.
 */
private const val KEY_PIN_HASH = "pin_hash"
private const val KEY_PIN_SALT = "pin_salt"
/**
 * PBKDF2 cost and output size. 256 bits gives a 32-byte hash, stored as 44 Base64 characters.
 * Changing either value makes every stored hash fail verification until the PIN is set again.
 */
private const val PBKDF2_ITERATIONS = 120_000
private const val PBKDF2_BITS = 256

/**
 * Shared palette for the lock screen, the settings panel and the dialogs in this file.
 */
private val SecurityRed = Color(0xFFD63B32)
private val SecurityDark = Color(0xFF171717)
private val SecurityPanel = Color(0xFF242424)
private val SecuritySoft = Color(0xFFF3F3F3)
private val SecurityText = Color(0xFF4A4A4A)
private val SecurityBorder = Color(0xFFBDBDBD)
private val SecurityWhite = Color.White

/**
 * Stateless helper. Every call reads or writes the preferences through the Context it is given, so
 * all methods see the same stored values.
 */
object AppSecurity {
    /**
     * Requires both keys, so a file holding only one of them counts as having no PIN, and the lock
     * screen is not shown for it.
     */
    fun isPinEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(SECURITY_PREFS, Context.MODE_PRIVATE)
        return prefs.contains(KEY_PIN_HASH) && prefs.contains(KEY_PIN_SALT)
    }

    /**
     * Defaults to true, so the session is kept until the user turns the switch off.
     */
    fun rememberSession(context: Context): Boolean {
        return context.getSharedPreferences(SECURITY_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_REMEMBER_SESSION, true)
    }

    /**
     * The edit is built first and applied at the end. The cookie wipe in between only schedules a
     * coroutine and does not wait for it.
     */
    fun setRememberSession(context: Context, enabled: Boolean) {
        val editor = context.getSharedPreferences(SECURITY_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_REMEMBER_SESSION, enabled)

        // Turning the flag off also wipes the WebView cookies. Turning it on leaves the cookies as
        // they are.
        if (!enabled) {
            clearCampusSession()
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a rememberSession call right after already sees the new value.
        editor.apply()
    }

    /**
     * Returns false without touching storage when the PIN is rejected. Otherwise it replaces any
     * earlier PIN, which is how "Cambiar PIN" works with no extra step.
     */
    fun setPin(context: Context, pin: String): Boolean {
        // matches needs the whole string to be exactly four characters that Java's \d accepts, by
        // default only 0 to 9. "123" or "12345" fail, and so do digits that Char.isDigit accepts
        // outside that range.
        if (!pin.matches(Regex("\\d{4}"))) return false

        // A new 16-byte salt on every call means the same PIN stores a different hash each time.
        // It is stored as 24 Base64 characters.
        val salt = ByteArray(16)
        SecureRandom().nextBytes(salt)

        val hash = pbkdf2(pin.toCharArray(), salt)

        // Salt and hash go into one editor and one apply, so both keys are written together.
        context.getSharedPreferences(SECURITY_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_PIN_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
            .apply()

        return true
    }

    /**
     * Returns false when either key is missing, so the lock screen cannot be passed while no PIN
     * is stored.
     */
    fun verifyPin(context: Context, pin: String): Boolean {
        val prefs = context.getSharedPreferences(SECURITY_PREFS, Context.MODE_PRIVATE)
        val saltB64 = prefs.getString(KEY_PIN_SALT, null) ?: return false
        val hashB64 = prefs.getString(KEY_PIN_HASH, null) ?: return false

        // NO_WRAP matches the flag used when encoding in setPin.
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        val expected = Base64.decode(hashB64, Base64.NO_WRAP)
        // Uses the same salt, iteration count and key length as setPin, so the same PIN yields the
        // same 32 bytes.
        val actual = pbkdf2(pin.toCharArray(), salt)

        // contentEquals compares the array contents. Comparing with == would only check whether
        // both are the same array object.
        return expected.contentEquals(actual)
    }

    /**
     * Removes both keys in one edit. After apply, isPinEnabled and verifyPin both behave as if no
     * PIN had ever been set.
     */
    fun clearPin(context: Context) {
        context.getSharedPreferences(SECURITY_PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PIN_SALT)
            .remove(KEY_PIN_HASH)
            .apply()
    }

    // The Campus session lives in the WebView cookies; CookieManager must be used on the main thread.
    fun clearCampusSession(onDone: (() -> Unit)? = null) {
        // launch returns at once, and onDone runs on the main thread after both cookie calls have
        // been made. Callers can therefore update Compose state inside onDone.
        CoroutineScope(Dispatchers.Main).launch {
            // A null callback means the caller is not told when the removal finishes. Every cookie
            // in the app's WebView store is removed, not only the Campus ones.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            onDone?.invoke()
        }
    }

    /**
     * The PIN keys are removed at once. onDone comes later, from the main-thread coroutine in
     * clearCampusSession.
     */
    fun resetPinAndSession(context: Context, onDone: (() -> Unit)? = null) {
        clearPin(context)
        clearCampusSession(onDone)
    }

    /**
     * The CharArray is passed straight to PBEKeySpec. encoded on the derived secret returns the
     * raw bytes of length PBKDF2_BITS / 8.
     */
    private fun pbkdf2(chars: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(chars, salt, PBKDF2_ITERATIONS, PBKDF2_BITS)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return factory.generateSecret(spec).encoded
    }
}

/**
 * One set of field colors shared by the PIN fields on the lock screen and in PinSetupDialog.
 */
@Composable
private fun ctmTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = SecurityDark,
    unfocusedTextColor = SecurityDark,
    focusedBorderColor = SecurityRed,
    unfocusedBorderColor = SecurityBorder,
    focusedLabelColor = SecurityRed,
    unfocusedLabelColor = SecurityText,
    cursorColor = SecurityRed
)

/**
 * Shows the PIN prompt and calls onUnlocked only after a correct PIN or after a confirmed reset.
 * It never checks isPinEnabled itself.
 */
@Composable
fun SecurityLockScreen(onUnlocked: () -> Unit) {
    val context = LocalContext.current
    // Entry is held only in composition state and is never stored.
    var pin by remember { mutableStateOf("") }
    // Null or blank means no error line is shown. Any edit to the field sets it back to null.
    var error by remember { mutableStateOf<String?>(null) }
    // Controls the reset confirmation dialog drawn after the main column.
    var showResetDialog by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SecuritySoft)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = SecurityWhite)
        ) {
            Column(
                modifier = Modifier.padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    text = "CTM",
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Black,
                    color = SecurityRed
                )
                Text(
                    text = "Ingresá tu PIN",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = SecurityDark
                )
                Text(
                    text = "Este PIN protege el acceso local a CTM Técnico en este dispositivo.",
                    color = SecurityText
                )

                OutlinedTextField(
                    value = pin,
                    onValueChange = {
                        pin = it.filter(Char::isDigit).take(4)
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("PIN de 4 dígitos") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    visualTransformation = PasswordVisualTransformation(),
                    colors = ctmTextFieldColors()
                )

                error?.takeIf(String::isNotBlank)?.let {
                    Text(text = it, color = SecurityRed, fontSize = 13.sp)
                }

                // Enabled only when four characters are entered. verifyPin runs its PBKDF2
                // derivation directly inside this click handler.
                Button(
                    onClick = {
                        if (AppSecurity.verifyPin(context, pin)) {
                            // Clears the entry before unlocking, so the field is empty if the
                            // screen is shown again while this state is kept.
                            pin = ""
                            onUnlocked()
                        } else {
                            // Leaves the typed PIN in place. The next edit clears this message.
                            error = "PIN incorrecto."
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = pin.length == 4,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SecurityRed,
                        contentColor = SecurityWhite,
                        disabledContainerColor = Color(0xFFE2B2AE),
                        disabledContentColor = SecurityWhite
                    )
                ) {
                    Text("Entrar")
                }

                TextButton(
                    onClick = { showResetDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.textButtonColors(contentColor = SecurityRed)
                ) {
                    Text("Olvidé mi PIN")
                }
            }
        }
    }

    // The dialog sits outside the Column, so it draws above the card.
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            title = { Text("Borrar PIN y cerrar sesión") },
            text = {
                Text("Para entrar de nuevo vas a necesitar el PIN anterior. Esta acción borra el PIN y obliga a iniciar sesión otra vez.")
            },
            confirmButton = {
                Button(
                    onClick = {
                        AppSecurity.resetPinAndSession(context) {
                            // Runs after the cookie wipe is made on the main thread. No PIN is
                            // stored anymore, so the user goes in without one.
                            showResetDialog = false
                            onUnlocked()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SecurityRed,
                        contentColor = SecurityWhite
                    )
                ) {
                    Text("Borrar PIN")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showResetDialog = false },
                    colors = ButtonDefaults.textButtonColors(contentColor = SecurityDark)
                ) {
                    Text("Cancelar")
                }
            },
            containerColor = SecurityWhite,
            titleContentColor = SecurityDark,
            textContentColor = SecurityText
        )
    }
}

/**
 * Settings card. Its state starts from AppSecurity and is changed locally each time it writes to
 * storage.
 */
@Composable
fun SecuritySettingsPanel() {
    val context = LocalContext.current
    // The local variable named remember shadows the Compose remember function inside this body. It
    // starts from the stored flag, which defaults to true.
    var remember by remember { mutableStateOf(AppSecurity.rememberSession(context)) }
    // Read once when the panel is first composed. After that it is updated by onSaved and by the
    // disable dialog, not read again from storage.
    var pinEnabled by remember { mutableStateOf(AppSecurity.isPinEnabled(context)) }
    var showPinSetup by remember { mutableStateOf(false) }
    var showClearPinDialog by remember { mutableStateOf(false) }
    var showClearCampusDialog by remember { mutableStateOf(false) }
    // Status text shown under the buttons. It is replaced by each action and never cleared.
    var message by remember { mutableStateOf<String?>(null) }

    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SecurityWhite)
    ) {
        Column(
            modifier = Modifier.padding(17.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "Seguridad de la app",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = SecurityDark
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Mantener sesión iniciada", fontWeight = FontWeight.SemiBold, color = SecurityDark)
                    Text(
                        "Conserva la sesión del Campus en este dispositivo. La contraseña no se guarda dentro de CTM Técnico.",
                        color = SecurityText,
                        fontSize = 12.sp
                    )
                }
                // Updates the UI state and the stored flag together. Switching off also starts the
                // cookie wipe in setRememberSession.
                Switch(
                    checked = remember,
                    onCheckedChange = {
                        remember = it
                        AppSecurity.setRememberSession(context, it)
                        message = if (it) "La sesión podrá conservarse en este dispositivo." else "Sesión guardada eliminada."
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = SecurityWhite,
                        checkedTrackColor = SecurityRed,
                        checkedBorderColor = SecurityRed,
                        uncheckedThumbColor = Color(0xFF757575),
                        uncheckedTrackColor = Color(0xFFE6E6E6),
                        uncheckedBorderColor = SecurityBorder
                    )
                )
            }

            // With a PIN set, the panel offers change and disable. Without one, it offers only
            // enable. Both routes open the same PinSetupDialog.
            if (pinEnabled) {
                Button(
                    onClick = { showPinSetup = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SecurityRed,
                        contentColor = SecurityWhite
                    )
                ) {
                    Text("Cambiar PIN")
                }
                OutlinedButton(
                    onClick = { showClearPinDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = SecurityDark)
                ) {
                    Text("Desactivar PIN")
                }
            } else {
                Button(
                    onClick = { showPinSetup = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SecurityDark,
                        contentColor = SecurityWhite
                    )
                ) {
                    Text("Activar PIN de 4 dígitos")
                }
            }

            OutlinedButton(
                onClick = { showClearCampusDialog = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = SecurityDark)
            ) {
                Text("Cerrar sesión del Campus guardada")
            }

            message?.takeIf(String::isNotBlank)?.let {
                Text(it, color = SecurityText, fontSize = 12.sp)
            }
        }
    }

    // changing only picks the dialog title. setPin overwrites the stored PIN in either case, and
    // no check of the old PIN is made.
    if (showPinSetup) {
        PinSetupDialog(
            changing = pinEnabled,
            onDismiss = { showPinSetup = false },
            onSaved = {
                pinEnabled = true
                showPinSetup = false
                message = "PIN configurado. Se pedirá al volver a abrir la app después de quedar en segundo plano."
            }
        )
    }

    // Confirming removes the stored keys and turns pinEnabled off in the same click.
    if (showClearPinDialog) {
        AlertDialog(
            onDismissRequest = { showClearPinDialog = false },
            title = { Text("Desactivar PIN") },
            text = { Text("La app dejará de pedir PIN al abrir. La sesión guardada podrá mantenerse supeditada a la opción de recordatorio.") },
            confirmButton = {
                Button(
                    onClick = {
                        AppSecurity.clearPin(context)
                        pinEnabled = false
                        message = "PIN desactivado."
                        showClearPinDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SecurityRed,
                        contentColor = SecurityWhite
                    )
                ) {
                    Text("Desactivar")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showClearPinDialog = false },
                    colors = ButtonDefaults.textButtonColors(contentColor = SecurityDark)
                ) {
                    Text("Cancelar")
                }
            },
            containerColor = SecurityWhite,
            titleContentColor = SecurityDark,
            textContentColor = SecurityText
        )
    }

    // Clears the cookies only. The remember flag and the PIN stay as they are.
    if (showClearCampusDialog) {
        AlertDialog(
            onDismissRequest = { showClearCampusDialog = false },
            title = { Text("Cerrar sesión del Campus") },
            text = { Text("Se eliminará la sesión guardada de CTM Campus en este dispositivo. También se perderá el acceso recordado dentro de la app.") },
            confirmButton = {
                Button(
                    onClick = {
                        AppSecurity.clearCampusSession {
                            // The message is set and the dialog closed only in the callback, so
                            // the dialog stays open until the cookie coroutine has run.
                            message = "Sesión del Campus eliminada de este dispositivo."
                            showClearCampusDialog = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SecurityRed,
                        contentColor = SecurityWhite
                    )
                ) {
                    Text("Cerrar sesión")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showClearCampusDialog = false },
                    colors = ButtonDefaults.textButtonColors(contentColor = SecurityDark)
                ) {
                    Text("Cancelar")
                }
            },
            containerColor = SecurityWhite,
            titleContentColor = SecurityDark,
            textContentColor = SecurityText
        )
    }
}

/**
 * Collects a new PIN twice and saves it only when both entries are four digits and match. onSaved
 * is called only after setPin returns true.
 */
@Composable
private fun PinSetupDialog(
    changing: Boolean,
    onDismiss: () -> Unit,
    onSaved: () -> Unit
) {
    val context = LocalContext.current
    // Both entries and the error start empty each time the dialog enters composition, because the
    // caller removes it when it closes.
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (changing) "Cambiar PIN" else "Activar PIN") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Elegí un PIN de 4 dígitos. No uses la contraseña de tu cuenta CTM.",
                    color = SecurityText
                )
                // Uses the same filter as the lock screen, so an entry can never be longer than
                // four characters.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit).take(4); error = null },
                    label = { Text("Nuevo PIN") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    visualTransformation = PasswordVisualTransformation(),
                    colors = ctmTextFieldColors()
                )
                OutlinedTextField(
                    value = confirm,
                    onValueChange = { confirm = it.filter(Char::isDigit).take(4); error = null },
                    label = { Text("Repetir PIN") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    visualTransformation = PasswordVisualTransformation(),
                    colors = ctmTextFieldColors()
                )
                error?.takeIf(String::isNotBlank)?.let {
                    Text(it, color = SecurityRed, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (pin.length != 4) {
                        // Checked before the match test, so two equal but short entries still get
                        // this message.
                        error = "El PIN debe tener 4 dígitos."
                    } else if (pin != confirm) {
                        // A four-digit PIN that differs from the second entry lands here. For
                        // example "1234" against "1243".
                        error = "Los PIN no coinciden."
                    } else if (AppSecurity.setPin(context, pin)) {
                        // setPin has applied the salt and hash by now, so the caller can set
                        // pinEnabled to true.
                        onSaved()
                    } else {
                        // Reached when setPin rejects its input. One case is four characters that
                        // pass Char.isDigit but are not 0 to 9.
                        error = "No se pudo guardar el PIN."
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = SecurityRed,
                    contentColor = SecurityWhite
                )
            ) {
                Text("Guardar")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(contentColor = SecurityDark)
            ) {
                Text("Cancelar")
            }
        },
        containerColor = SecurityWhite,
        titleContentColor = SecurityDark,
        textContentColor = SecurityText
    )
}
