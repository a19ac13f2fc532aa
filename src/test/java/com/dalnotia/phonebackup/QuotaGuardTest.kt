package com.dalnotia.phonebackup

import com.dalnotia.phonebackup.QuotaGuard.QUOTA_BYTES
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class QuotaGuardTest {
    @Test fun reachingTheQuotaExactlyIsAllowedAndTheBudgetNeverGoesNegative() {
        assertFalse(QuotaGuard.wouldExceed(QUOTA_BYTES - 30, 10, 20))
        assertTrue(QuotaGuard.wouldExceed(QUOTA_BYTES - 30, 10, 21))
        assertEquals(5L, QuotaGuard.remainingBudget(QUOTA_BYTES - 10, 5))
        assertEquals(0L, QuotaGuard.remainingBudget(QUOTA_BYTES, 1))
    }

    @Test fun limitMessageSaysItemForOneAndItemsOtherwise() {
        assertTrue(QuotaGuard.friendlyLimitMessage(1).contains(" 1 item not backed up"))
        assertTrue(QuotaGuard.friendlyLimitMessage(2).contains(" 2 items not backed up"))
    }
}
