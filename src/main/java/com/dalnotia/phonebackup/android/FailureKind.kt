package com.dalnotia.phonebackup.android

/**
 * Why a backup run failed — the retry-taxonomy classification. The retry decision lives
 * in [BackupWorker]: a [isPermanent] failure must NOT retry, because it would fail
 * identically on every attempt. A [TRANSIENT] failure retries with backoff.
 *
 * Persisted in [LastRunStore] so the UI can show the failure class.
 */
enum class FailureKind {
  /** Temporary failure such as a network drop — retry with backoff. */
  TRANSIENT,
  /** Cryptographic failure. */
  PERMANENT_CRYPTO,
  /** Authentication failure at the backup storage. */
  PERMANENT_AUTH,
  /** Local config/state problem. */
  PERMANENT_CONFIG,
  ;

  /**
   * Every kind except TRANSIENT counts as permanent, so a new kind added here never retries unless
   * it is given its own case.
   */
  val isPermanent: Boolean get() = this != TRANSIENT
}
