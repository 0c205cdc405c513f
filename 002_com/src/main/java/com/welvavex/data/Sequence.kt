/*
 * Hands out Long ids that count down within a block of SEQUENCE_STEP values reserved through a
 * database sequence row. getNextVal holds SEQUENCE_LOCK, calls getSeq when the cached block is
 * used up, then steps the offset. clearCache resets both cached fields under the same lock so the
 * next call reserves a fresh block.
 */
package com.welvavex.data

import com.welvavex.connect.ConnectDatabase
import com.welvavex.di.DbClient
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Sequence {
    companion object : DbClient {
        private const val SEQUENCE_STEP = 10L
        private const val SEQUENCE_INITIAL_VALUE = -100000L
        /**
         * Both fields start at Long.MAX_VALUE so that the first getNextVal call finds the offset
         * at or above SEQUENCE_STEP and reserves a block.
         */
        internal var sequenceCurrent = Long.MAX_VALUE
        internal var sequenceCurrentOffset = Long.MAX_VALUE
        internal val SEQUENCE_LOCK = Mutex()

        fun createGlobalId(): String {
            return randomUUID()
        }

        fun getNextValStr(): String {
            return getNextVal().toString()
        }

        fun getNextVal(): Long {
            var val_: Long = SEQUENCE_INITIAL_VALUE
            runBlocking {
                SEQUENCE_LOCK.withLock {
                    // Reserve a new block of values from the database once the cached one is used up
                    if (sequenceCurrentOffset >= SEQUENCE_STEP) {
                        sequenceCurrent = getSeq() - 1
                        sequenceCurrentOffset = 0L
                    }
                    // With an empty table, getSeq returns -100000, so current becomes -100001 and
                    // successive calls yield -100002 down to -100011 before the offset reaches 10.
                    val_ = sequenceCurrent - ++sequenceCurrentOffset
                }
            }
            return val_
        }

        internal fun getSeq(): Long {
            val db = getKoin().getScope("SESSION_SCOPE").get<ConnectDatabase>()
            val q = db.sequenceQueries
            var seq: Long = SEQUENCE_INITIAL_VALUE
            q.transaction(false) {
                val sequence: tables.Sequence? = DatabaseUtil.safeExecuteAsOneOrNull(q.selectValue())
                val newSeq = sequence?.value_
                if (newSeq != null) {
                    seq = newSeq
                    q.update(SEQUENCE_STEP)
                } else {
                    // With no row yet, a row holding SEQUENCE_INITIAL_VALUE - SEQUENCE_STEP is
                    // inserted and SEQUENCE_INITIAL_VALUE is returned.
                    q.insert(SEQUENCE_INITIAL_VALUE - SEQUENCE_STEP)
                    seq = SEQUENCE_INITIAL_VALUE
                }
            }
            return seq
        }

        fun clearCache() {
            runBlocking {
                SEQUENCE_LOCK.withLock {
                    sequenceCurrent = Long.MAX_VALUE
                    sequenceCurrentOffset = Long.MAX_VALUE
                }
            }
        }
    }
}
