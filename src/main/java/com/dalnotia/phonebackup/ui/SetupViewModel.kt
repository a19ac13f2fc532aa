package com.dalnotia.phonebackup.ui

import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.lifecycle.AndroidViewModel

import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.dalnotia.phonebackup.SessionKeys
import com.dalnotia.phonebackup.model.SftpConfig
import com.dalnotia.phonebackup.setup.SetupCode
import com.dalnotia.phonebackup.setup.SetupCredentialStore

import java.security.SecureRandom

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the setup flow: decoding the setup code → storing the credential record → letting the
 * operator pick a passphrase, then handing it to [com.dalnotia.phonebackup.SessionKeys].
 *
 * This layer only handles the passphrase string, and passes it on once, at [onContinue].
 */
class SetupViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * MIN_PASSPHRASE_LENGTH is read by SetupUiState.canContinue as well as onContinue, so both
     * apply the same limit.
     */
    companion object {
        /** Shortest passphrase accepted. */
        const val MIN_PASSPHRASE_LENGTH = 8

        /**
         * Four words are drawn per suggested passphrase.
         */
        private const val WORDS_PER_PHRASE = 4

        /**
         * A small built-in readable-word list for the "suggest a passphrase" affordance.
         */
        private val WORD_LIST = listOf(
            "otter", "maple", "cabin", "river", "amber", "cloud", "pebble", "willow",
            "lemon", "cedar", "ferry", "harbor", "meadow", "kettle", "orchard", "pillow",
            "candle", "garden", "hazel", "island", "jacket", "kitten", "ladder", "mango",
            "nectar", "oyster", "planet", "quartz", "ribbon", "saddle", "tunnel", "velvet",
            "walnut", "yellow", "zephyr", "acorn", "basket", "copper", "dolphin", "ember",
            "falcon", "ginger", "hollow", "indigo", "jungle", "kayak", "lantern", "magnet",
            "noodle", "olive", "puddle", "quilt", "rocket", "silver", "timber", "umbrella",
            "violet", "wagon", "yarn", "anchor", "bramble", "cactus", "daisy", "eagle",
            "fossil", "gravel", "honey", "igloo", "juniper", "koala", "lagoon", "marble",
            "needle", "onion", "parrot", "quiver", "raisin", "saffron", "turtle", "unicorn",
            "vanilla", "waffle", "xylophone", "yogurt", "zigzag", "almond", "beacon", "clover",
            "dragon", "engine", "feather", "glacier", "hammock", "iceberg", "jasmine", "kernel",
            "ladle", "mallard", "nutmeg", "otter", "pancake", "quail", "raccoon", "sundial",
            "teapot", "ukulele", "voyage", "whistle", "yonder", "zenith", "apricot", "bison",
            "canoe", "dune", "echo", "fjord", "gecko", "heron", "ivory", "jigsaw",
            "koi", "lilac", "moss", "nimbus", "opal", "prairie", "quokka", "reef",
        )
    }

    private val credentialStore = SetupCredentialStore(app)

    // The config from the currently accepted code. Cleared on any code change or decode failure;
    // onContinue requires it to be set.
    private var savedConfig: SftpConfig? = null

    private val _uiState = MutableStateFlow(SetupUiState())
    val uiState: StateFlow<SetupUiState> = _uiState.asStateFlow()

    fun onCodeChanged(value: String) {
        // Any edit to the code invalidates acceptance, so the operator must submit again before
        // continuing.
        _uiState.value = _uiState.value.copy(code = value, codeError = null, codeAccepted = false, qrError = null)
        savedConfig = null
    }

    fun onPassphraseChanged(value: String) {
        // Editing either field by hand means the contents are no longer the generated suggestion.
        _uiState.value = _uiState.value.copy(passphrase = value, passphraseError = null, passphraseSuggested = false)
    }

    fun onConfirmChanged(value: String) {
        // This has the same effect as a passphrase edit; the two fields must end up equal for
        // canContinue.
        _uiState.value = _uiState.value.copy(confirm = value, passphraseError = null, passphraseSuggested = false)
    }

    fun onToggleReveal() {
        _uiState.value = _uiState.value.copy(reveal = !_uiState.value.reveal)
    }

    fun onAcknowledgeChanged(checked: Boolean) {
        _uiState.value = _uiState.value.copy(acknowledged = checked)
    }

    /** Decode the entered code. Acceptance only means the code's own structure is valid,
     *  not that any particular passphrase is the right one. */
    fun onSubmitCode() {
        // Trimming first means whitespace-only input gets the "paste the code" message rather than
        // a decode error.
        val raw = _uiState.value.code.trim()
        if (raw.isEmpty()) {
            _uiState.value = _uiState.value.copy(
                codeError = "Paste the setup code you were sent to get started.",
                codeAccepted = false,
            )
            return
        }
        applyDecodedText(raw, fromImage = false)
    }

    /**
     * An image was chosen or the picker was cancelled. Decode any QR in it with ZXing; the
     * recovered text is put into the code field *visibly* and then fed through the same
     * [SetupCode.decodeDetailed] gate as a typed code. A null [uri] (cancelled picker) only
     * clears the QR error.
     */
    fun onQrImagePicked(uri: Uri?) {
        if (uri == null) {
            _uiState.value = _uiState.value.copy(qrError = null)
            return
        }
        val decoded = decodeQrFromUri(uri)
        if (decoded == null) {
            _uiState.value = _uiState.value.copy(
                qrError = "Couldn't read that image — make sure it's the QR we sent you.",
                codeAccepted = false,
            )
            // A failed image read also withdraws any previously accepted code. The code field
            // itself is left unchanged.
            savedConfig = null
            return
        }
        // Fill the code field so the operator visually confirms what was read, then gate it like a paste.
        _uiState.value = _uiState.value.copy(code = decoded)
        // The field shows the untrimmed decoded text, but validation uses the trimmed copy, the
        // same as a typed paste.
        applyDecodedText(decoded.trim(), fromImage = true)
    }

    /** Shared acceptance step for a typed paste and a QR-decoded string. On success the config is saved to the
     *  credential store, [savedConfig] is set and codeAccepted is true. On any decode/structure failure the text is
     *  rejected, the error is surfaced in the appropriate slot, and the credential record is untouched. */
    private fun applyDecodedText(raw: String, fromImage: Boolean) {
        when (val result = SetupCode.decodeDetailed(raw)) {
            is SetupCode.Result.Ok -> {
                // The credential record is written here, at acceptance, and onContinue does not
                // write it again. A later code edit clears savedConfig but does not remove this
                // saved record.
                credentialStore.save(result.config)
                savedConfig = result.config
                _uiState.value = _uiState.value.copy(
                    codeError = null,
                    codeAccepted = true,
                    qrError = null,
                )
            }
            is SetupCode.Result.UnsupportedVersion -> setCodeError(
                "This code is for a newer version of the app. Update the app, then try again.",
                fromImage,
            )
            is SetupCode.Result.BadChecksum,
            is SetupCode.Result.Malformed,
            is SetupCode.Result.CorruptPayload -> setCodeError(
                if (fromImage)
                    "That image isn't a setup QR we recognise — make sure it's the one we sent you."
                else
                    "That code doesn't look right — check you pasted the whole thing.",
                fromImage,
            )
        }
    }

    /** Route a code-validation failure to the QR slot when it came from an image, the code field otherwise. */
    private fun setCodeError(message: String, fromImage: Boolean) {
        // Clearing the config here keeps savedConfig null whenever codeAccepted is false.
        savedConfig = null
        _uiState.value = if (fromImage) {
            _uiState.value.copy(qrError = message, codeAccepted = false)
        } else {
            _uiState.value.copy(codeError = message, codeAccepted = false)
        }
    }

    /**
     * Decode the single QR in the chosen image to its string, or `null` if it can't be read.
     * Decodes via ZXing's core ([QRCodeReader] + [HybridBinarizer]) on the full-size bitmap.
     * Returns `null` on an unreadable image or absent QR (the caller surfaces a message).
     */
    private fun decodeQrFromUri(uri: Uri): String? {
        val resolver = getApplication<Application>().contentResolver
        val bitmap = try {
            // Both a null stream and a null result from decodeStream (not an image) end in return
            // null, the same as a thrown exception.
            resolver.openInputStream(uri)?.use { stream -> BitmapFactory.decodeStream(stream) }
        } catch (_: Exception) {
            null
        } ?: return null

        val width = bitmap.width
        val height = bitmap.height
        // Zero-sized bitmaps are rejected before the pixel buffer is allocated. The bitmap is
        // still recycled on this path.
        if (width <= 0 || height <= 0) {
            bitmap.recycle()
            return null
        }

        // The buffer holds one ARGB int per pixel, so a 1000×1000 image needs 1,000,000 ints
        // (about 4 MB).
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // The bitmap is recycled right after its pixels are copied, because ZXing works only on
        // the int array from here on.
        bitmap.recycle()

        val source = RGBLuminanceSource(width, height, pixels)
        val binary = BinaryBitmap(HybridBinarizer(source))
        // TRY_HARDER makes ZXing spend more time searching, which helps with screenshots or photos
        // where the QR is small or skewed.
        val hints = mapOf(DecodeHintType.TRY_HARDER to true)

        // Only these three ZXing exceptions are mapped to null; any other exception propagates to
        // the caller.
        return try {
            QRCodeReader().decode(binary, hints).text
        } catch (_: NotFoundException) {
            null // no QR in the image
        } catch (_: ChecksumException) {
            null // QR found but damaged beyond recovery
        } catch (_: FormatException) {
            null // something QR-shaped but not a valid code
        }
    }

    /** Generate a readable passphrase, fill **both** fields with it, show it in the clear, and
     *  flag that it's a suggestion. */
    fun onSuggestPassphrase() {
        val phrase = generatePassphrase()
        // Filling confirm too means a suggestion passes the match check without retyping.
        _uiState.value = _uiState.value.copy(
            passphrase = phrase,
            confirm = phrase,
            passphraseError = null,
            passphraseSuggested = true,
            reveal = true, // show it so the operator can see what was generated
        )
    }

    /**
     * Final step: hand the passphrase to SessionKeys and call [onDone]. Requires an accepted
     * code, a matching passphrase of at least [MIN_PASSPHRASE_LENGTH] chars, and the operator's
     * acknowledgement; otherwise it surfaces a single form error (or, without acknowledgement,
     * does nothing) and never hands the passphrase on.
     */
    fun onContinue(onDone: () -> Unit) {
        val state = _uiState.value

        // Both are checked: codeAccepted is UI state, and savedConfig is the config that was
        // actually stored. Every code edit or decode failure clears both.
        if (!state.codeAccepted || savedConfig == null) {
            _uiState.value = state.copy(codeError = "Add your setup code first.")
            return
        }
        if (state.passphrase.length < MIN_PASSPHRASE_LENGTH) {
            _uiState.value = state.copy(passphraseError = "Use at least $MIN_PASSPHRASE_LENGTH characters.")
            return
        }
        if (state.passphrase != state.confirm) {
            _uiState.value = state.copy(passphraseError = "The two passphrases don't match.")
            return
        }
        // Without acknowledgement this returns silently, with no error message and no passphrase
        // handed on.
        if (!state.acknowledged) {
            return
        }

        // The credential record is already stored, written when the code was accepted.
        SessionKeys.passphrase = state.passphrase.toCharArray()

        // This is reached only after every check above passes and the passphrase has been handed
        // to SessionKeys.
        onDone()
    }

    /** Build a readable passphrase. SecureRandom so it resists guessing; words are
     *  `-`-joined and followed by a two-digit number. */
    private fun generatePassphrase(): String {
        // The phrase comes from SecureRandom, not kotlin.random, so the suggestion is not
        // predictable from a seed.
        val rnd = SecureRandom()
        // Each word is drawn independently from indices 0 until WORD_LIST.size, so the same word
        // can appear more than once in one phrase.
        val words = List(WORDS_PER_PHRASE) { WORD_LIST[rnd.nextInt(WORD_LIST.size)] }
        // nextInt(90) returns 0..89, so the number is always 10..99: a draw of 0 gives 10 and a
        // draw of 89 gives 99. That keeps the suffix exactly two digits.
        val number = 10 + rnd.nextInt(90) // two-digit, avoids 00-09
        // This gives a form like "cedar-ferry-otter-moss-42". Even four of the shortest words plus
        // the suffix is well over MIN_PASSPHRASE_LENGTH.
        return words.joinToString("-") + "-" + number
    }
}
