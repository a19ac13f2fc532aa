package com.dalnotia.phonebackup.model

import kotlinx.serialization.Serializable

/** Where a backup run stands; IDLE before any run. */
@Serializable
enum class RunPhase { IDLE, RUNNING, PAUSED, LIMIT_REACHED, COMPLETED, FAILED }
