/*
 * Hands out unique negative long ids in blocks. A database counter reserves each block inside a
 * transaction. A mutex-guarded in-memory cache then serves the block's values one at a time.
 * clearCache forces the next request to reserve a fresh block.
 */
package com.welvavex.data

import com.welvavex.connect.ConnectDatabase
import com.welvavex.di.DbClient

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Generates new long values from system sequence
 */
@SuppressWarnings("MagicNumber")
class Sequence {

    companion object : DbClient {
        private val SEQUENCE_LOCK = Mutex()
        private const val SEQUENCE_STEP = 10L
        /**
         * Both fields start at Long.MAX_VALUE, so the first getNextVal call finds the offset at or
         * above SEQUENCE_STEP and reserves a block.
         */
        private var sequenceCurrent = Long.MAX_VALUE
        private var sequenceCurrentOffset = Long.MAX_VALUE
        private const val SEQUENCE_INITIAL_VALUE = -100000L

        fun createGlobalId(): String {
            return randomUUID()
        }

        fun getNextValStr(): String {
            return getNextVal().toString()
        }

        fun getNextVal(): Long {
            var pk = SEQUENCE_INITIAL_VALUE
            runBlocking {
                SEQUENCE_LOCK.withLock {
                    // A new block is reserved after ten values. With no stored row,
                    // sequenceCurrent becomes -100001 and the ids run from -100002 down to
                    // -100011.
                    if (sequenceCurrentOffset >= SEQUENCE_STEP) {
                        sequenceCurrent = getSeq() - 1
                        sequenceCurrentOffset = 0
                    }
                    pk = sequenceCurrent - (++sequenceCurrentOffset)
                }
            }
            return pk
        }

        // Reserves the next block of SEQUENCE_STEP values in the database and returns its start
        private fun getSeq(): Long {
            var sequenceNum = SEQUENCE_INITIAL_VALUE
            val scope = getKoin().getScope("SESSION_SCOPE")
            val db: ConnectDatabase = scope.get()
            db.sequenceQueries.transaction {
                val selectValue = with(DatabaseUtil) { db.sequenceQueries.selectValue().safeExecuteAsOneOrNull() }
                val storedValue = selectValue?.value_
                if (storedValue != null) {
                    sequenceNum = storedValue
                    db.sequenceQueries.update(SEQUENCE_STEP)
                } else {
                    // The first reservation stores a value one step below the initial value and
                    // returns the initial value itself.
                    db.sequenceQueries.insert(SEQUENCE_INITIAL_VALUE - SEQUENCE_STEP)
                    sequenceNum = SEQUENCE_INITIAL_VALUE
                }
            }
            return sequenceNum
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
