package com.dalnotia.phonebackup.android

import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.dalnotia.phonebackup.RunCredentialsStore
import com.dalnotia.phonebackup.model.BackupProgress
import com.dalnotia.phonebackup.model.RunPhase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlin.coroutines.coroutineContext

/**
 * WorkManager worker that runs [BackupRunner] in the background as a **foreground service**,
 * together with [BackupNotifications].
 *
 * Run-scoped secrets are *not* passed through WorkManager's persisted [Data]; they are
 * parked in the in-process [RunCredentialsStore].
 * Progress is both pushed via [BackupProgressBus] (UI) and returned through the worker
 * output.
 *
 *  - **Retry taxonomy.** A run failure is classified by [BackupErrorClassifier] into a
 *    transient vs. permanent [FailureKind]. Transient failures retry via backoff, capped
 *    at [MAX_RUN_ATTEMPTS]; **permanent failures fail immediately**.
 *  - **Last-run record.** Every terminal path persists a [LastRunStore] entry so the UI
 *    shows an honest last-backup summary.
 */
class BackupWorker(
  appContext: Context,
  params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

  override suspend fun doWork(): Result {
    BackupNotifications.ensureChannel(applicationContext)
    // Promotes the work to a foreground service before any upload starts; it uses the last
    // published progress, which may belong to an earlier run.
    setForeground(foregroundInfo(BackupProgressBus.progress.value))

    // Checked before credentials: with no runId there is no store entry to release, so
    // permanentFailure is called without one.
    val runId = inputData.getString(KEY_RUN_ID)
      ?: return permanentFailure(FailureKind.PERMANENT_CONFIG, "missing runId")

    // Credentials come from the in-process store, never from WorkManager's Data.
    val creds = obtainCredentials(runId)
      ?: return permanentFailure(
        FailureKind.PERMANENT_CONFIG,
        "credentials expired (process restarted) — re-initiate backup",
        runId,
      )

    // Cancellation is delivered by WorkManager as a coroutine-Job cancel. The runner polls
    // this job's state so an in-flight upload stops promptly on pause/cancel.
    val workJob = coroutineContext[Job]

    // Isolate the runner call: a CancellationException must propagate (WorkManager owns it);
    // any other throwable is a real failure we classify + settle.
    val error: Throwable = try {
      // Progress side effects are wrapped in runCatching, so a failed notification or progress
      // write never breaks the run.
      val result = BackupRunner(applicationContext).run(
        items = creds.items,
        passphrase = creds.passphrase,
        config = creds.config,
        onProgress = { p ->
          BackupProgressBus.publish(p)
          runCatching { setProgressAsync(progressData(p)) }
          runCatching { updateNotification(p) }
        },
        isActive = { !(workJob != null && !workJob.isActive) },
      )
      // Only the runner's own result reaches here; a thrown error skips this and is settled below
      // with zero counts, since no result exists.
      when (result.phase) {
        RunPhase.FAILED -> {
          // The last logged error is taken as the cause; an empty error list falls back to a
          // generic text, which the classifier still maps to a kind.
          val reason = result.errors.lastOrNull() ?: "backup failed"
          return settleFailure(
            runId = runId,
            kind = BackupErrorClassifier.classifyMessage(reason),
            reason = reason,
            completed = result.completedItems,
            failedItems = result.failedItems,
          )
        }
        // Paused (the user hit Pause mid-run): not complete, and the credentials are kept.
        RunPhase.PAUSED -> return Result.success(resultData(result.completedItems, result.failedItems, result.uploadedBytes))
        // COMPLETE, and LIMIT_REACHED (partial-by-design: the quota gate stopped the run
        // cleanly mid-way). Both are terminal successes that must drop the baton.
        else -> {
          // Terminal success: drop the baton + publish the run summary to the UI.
          RunCredentialsStore.complete(runId)
          LastRunStore.record(
            applicationContext,
            when {
              // LIMIT_REACHED is checked first, so a quota stop with failed items is still
              // recorded as LIMIT_REACHED, not PARTIAL.
              result.phase == RunPhase.LIMIT_REACHED -> LastRunStore.Outcome.LIMIT_REACHED
              result.failedItems > 0 -> LastRunStore.Outcome.PARTIAL
              else -> LastRunStore.Outcome.SUCCESS
            },
            completedItems = result.completedItems,
            failedItems = result.failedItems,
          )
          return Result.success(resultData(result.completedItems, result.failedItems, result.uploadedBytes))
        }
      }
    } catch (ce: CancellationException) {
      // Rethrown so WorkManager sees a cancel, not a failure: no retry-taxonomy settle, no FAILED
      // last-run record, and the credentials stay in the store.
      throw ce
    } catch (t: Throwable) {
      t
    }

    // Real failure: classify, log, settle.
    Log.e(TAG, "Backup run crashed (runId=$runId)", error)
    val kind = BackupErrorClassifier.classify(error)
    // Capped at 200 characters so the text kept in the log and the failure output stays short; a
    // null message falls back to the exception's class name.
    val reason = error.message?.take(200) ?: error.javaClass.simpleName
    return settleFailure(runId, kind, reason, completed = 0, failedItems = 0)
  }

  /**
   * Settle a terminal failure with retry-taxonomy discipline + record the honest summary.
   * Permanent → fail immediately; transient → retry with backoff (capped). Either way the
   * last-run record is persisted so the UI tells the truth.
   */
  private fun settleFailure(
    runId: String,
    kind: FailureKind,
    reason: String,
    completed: Int,
    failedItems: Int,
  ): Result {
    // runAttemptCount is 0 on the first run and goes up by one on each WorkManager retry.
    val attempt = runAttemptCount // 0-based: first failure = 0
    // With MAX_RUN_ATTEMPTS = 3, attempts 0 and 1 retry and attempt 2 fails for good, so a
    // transient failure runs three times in all.
    val willRetry = !kind.isPermanent && attempt < MAX_RUN_ATTEMPTS - 1
    // Structured taxonomy trail (LogCat message prefix retry-taxonomy).
    Log.e(
      TAG,
      "retry-taxonomy: run=$runId kind=$kind permanent=${kind.isPermanent} " +
        "attempt=$attempt/$MAX_RUN_ATTEMPTS willRetry=$willRetry reason=$reason",
    )
    // A retry needs the credentials in the store; once no attempt remains they are released here,
    // on both the permanent and the exhausted transient path.
    if (!willRetry) {
      // No retry: drop the baton so the passphrase isn't held past the run (a retry needs it).
      RunCredentialsStore.complete(runId)
    }
    // Written on every failure, retry or not; retryScheduled lets the UI tell "will try again"
    // apart from "gave up".
    LastRunStore.record(
      applicationContext, LastRunStore.Outcome.FAILED, kind, completed, failedItems,
      retryScheduled = willRetry,
    )
    return if (willRetry) Result.retry() else Result.failure(errorData(reason, kind))
  }

  /**
   * Used only for setup errors found before the runner starts, so it records no item counts and
   * never retries.
   */
  private fun permanentFailure(kind: FailureKind, reason: String, runId: String? = null): Result {
    // Drop the baton defensively so a stray credentials entry can't outlive the run.
    if (runId != null) RunCredentialsStore.complete(runId)
    LastRunStore.record(applicationContext, LastRunStore.Outcome.FAILED, kind)
    return Result.failure(errorData(reason, kind))
  }

  /**
   * Run-scoped credentials for this worker, borrowed from [RunCredentialsStore]. The
   * returned record is NOT consumed: WorkManager retries must find it — terminal paths
   * complete() it.
   */
  private fun obtainCredentials(runId: String): RunCredentialsStore.Borrowed? {
    return RunCredentialsStore.borrow(runId)
  }

  /** Supplies the foreground info WorkManager uses when a request is *expedited*. */
  override suspend fun getForegroundInfo(): ForegroundInfo =
    foregroundInfo(BackupProgressBus.progress.value)

  private fun foregroundInfo(progress: BackupProgress): ForegroundInfo {
    BackupNotifications.ensureChannel(applicationContext)
    val notification = BackupNotifications.build(applicationContext, progress)
    // The typed constructor is used only from API 29 on, where a foreground service type can be
    // given.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ForegroundInfo(
        1001,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
      )
    } else {
      ForegroundInfo(1001, notification)
    }
  }

  private fun updateNotification(p: BackupProgress) {
    val nm = applicationContext.getSystemService(NotificationManager::class.java)
    // Reuses ID 1001 so the foreground notification is replaced in place instead of a second one
    // being posted.
    nm?.notify(1001, BackupNotifications.build(applicationContext, p))
  }

  private fun progressData(p: BackupProgress): Data = Data.Builder()
    .putString(KEY_PHASE, p.phase.name)
    .putInt(KEY_TOTAL, p.totalItems)
    .putInt(KEY_DONE, p.completedItems)
    .putLong(KEY_TOTAL_BYTES, p.totalBytes)
    .putLong(KEY_UPLOADED_BYTES, p.uploadedBytes)
    .putString(KEY_CURRENT, p.currentRemotePath)
    .putString(KEY_MESSAGE, p.message)
    .build()

  private fun resultData(succeeded: Int, failed: Int, bytes: Long): Data = Data.Builder()
    .putInt(KEY_DONE, succeeded)
    .putInt(KEY_FAILED, failed)
    .putLong(KEY_UPLOADED_BYTES, bytes)
    .build()

  /**
   * A null kind leaves the failure-kind key without a value.
   */
  private fun errorData(reason: String, kind: FailureKind? = null): Data = Data.Builder()
    .putString(KEY_MESSAGE, reason)
    .putString(KEY_FAILURE_KIND, kind?.name)
    .build()

  companion object {
    private const val TAG = "BackupWorker"
    /** Max run attempts (1 initial + retries) for transient failures before giving up. */
    const val MAX_RUN_ATTEMPTS = 3
    // Keys of the worker's input, progress and output data.
    const val KEY_RUN_ID = "runId"
    const val KEY_PHASE = "phase"
    const val KEY_TOTAL = "totalItems"
    const val KEY_DONE = "completedItems"
    const val KEY_FAILED = "failedItems"
    const val KEY_TOTAL_BYTES = "totalBytes"
    const val KEY_UPLOADED_BYTES = "uploadedBytes"
    const val KEY_CURRENT = "currentItemPath"
    const val KEY_MESSAGE = "message"
    const val KEY_FAILURE_KIND = "failureKind"
  }
}
