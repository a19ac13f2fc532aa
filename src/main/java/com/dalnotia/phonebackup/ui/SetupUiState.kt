package com.dalnotia.phonebackup.ui

/**
 * UI-facing state for the one-time setup flow.
 *
 * The raw code string held here is checked by
 * [com.dalnotia.phonebackup.setup.SetupCode] in [SetupViewModel].
 */
data class SetupUiState(
    val code: String = "",
    val codeError: String? = null,
    val codeAccepted: Boolean = false,
    val qrError: String? = null,
    val passphrase: String = "",
    val confirm: String = "",
    val passphraseError: String? = null,
    /** True while the entry fields hold a just-generated passphrase (shown in the clear). */
    val passphraseSuggested: Boolean = false,
    /** Whether the passphrase fields are revealed as plain text rather than masked. */
    val reveal: Boolean = false,
    val acknowledged: Boolean = false,
) {
    /** Code accepted, passphrase long enough and matching its confirmation, and acknowledged. */
    val canContinue: Boolean
        get() = codeAccepted &&
            passphrase.length >= SetupViewModel.MIN_PASSPHRASE_LENGTH &&
            passphrase == confirm &&
            acknowledged
}
