/*
 * Turns a persisted last-run record into the Home screen's banner text. bannerFor picks a Banner
 * by outcome and hands FAILED runs to failedBanner, which joins an upload-progress sentence to a
 * cause sentence chosen by failure kind. isError is true for PARTIAL and FAILED and false for
 * SUCCESS and LIMIT_REACHED.
 */
package com.dalnotia.phonebackup.android

/**
 * The honest last-run messages for the Home screen, derived purely from the persisted
 * [LastRunStore.LastRun]. Principle: SHOW the summary — never a silent or misleading
 * "all done" when a run actually failed or skipped files.
 */
object LastRunCopy {

  data class Banner(val title: String, val body: String, val isError: Boolean)

  /**
   * The when lists every Outcome value with no else, so a new outcome needs its own branch here.
   */
  fun bannerFor(run: LastRunStore.LastRun): Banner = when (run.outcome) {
    LastRunStore.Outcome.SUCCESS -> Banner(
      title = "Last backup finished",
      body = "${countPhrase(run.completedItems)} backed up safely.",
      isError = false,
    )
    /**
     * Only completedItems goes through countPhrase; with failedItems 1 the body reads "but 1
     * couldn't be read ... and was skipped".
     */
    LastRunStore.Outcome.PARTIAL -> Banner(
      title = "Last backup finished with some problems",
      body = "${countPhrase(run.completedItems)} backed up safely, but ${run.failedItems} couldn't be read " +
        "(they may have been deleted or moved) and ${if (run.failedItems == 1) "was" else "were"} skipped. " +
        "You can try again any time.",
      isError = true,
    )
    LastRunStore.Outcome.FAILED -> failedBanner(run)
    // A limit stop is NOT a failure: the uploaded files are safe, so this never renders
    // as an error.
    LastRunStore.Outcome.LIMIT_REACHED -> Banner(
      title = "Last backup stopped at your storage limit",
      body = "Everything that fit was backed up safely" +
        (if (run.completedItems > 0) " (${countPhrase(run.completedItems)})" else "") +
        ". The rest didn't fit in your 100 GB space — open the backup and choose what to keep.",
      isError = false,
    )
  }

  private fun failedBanner(run: LastRunStore.LastRun): Banner {
    val outcomeText = when (run.failureKind) {
      FailureKind.PERMANENT_CRYPTO ->
        "Something in the app itself went wrong — this isn't anything you did, and trying " +
          "again won't fix it until the app is updated."
      FailureKind.PERMANENT_AUTH ->
        "The app couldn't sign in to your backup space. Your setup link may have stopped " +
          "working — ask the person who set you up for a new one."
      FailureKind.PERMANENT_CONFIG ->
        "The backup couldn't get going. Start it again from this screen."
      // A missing failure kind is worded as a connection drop; retryScheduled is true only when
      // BackupWorker's settleFailure chose a retry, meaning a non-permanent kind with attempts
      // left under MAX_RUN_ATTEMPTS.
      FailureKind.TRANSIENT, null ->
        if (run.retryScheduled) {
          "The connection dropped. It will try again by itself on Wi-Fi — or you can start it again now."
        } else {
          "The connection kept dropping. Check your Wi-Fi and start it again."
        }
    }
    // The progress sentence comes first, so completedItems 3 gives "3 files got uploaded safely
    // before it stopped. " followed by the cause.
    val progress = if (run.completedItems > 0) {
      "${countPhrase(run.completedItems)} got uploaded safely before it stopped. "
    } else {
      "Nothing was uploaded, but your files are still safe on your phone. "
    }
    return Banner(
      title = "Your last backup didn't finish",
      body = progress + outcomeText,
      isError = true,
    )
  }

  private fun countPhrase(n: Int): String = if (n == 1) "1 file" else "$n files"
}
