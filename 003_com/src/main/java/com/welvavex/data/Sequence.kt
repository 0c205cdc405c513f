package com.welvavex.data

import com.welvavex.connect.ConnectDatabase
import com.welvavex.di.DbClient
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tables.SequenceQueries

class Sequence {

    companion object : DbClient {
        // ---------------------------------------------------------------------------------------
        // Section for Work	(local) GUID and SEQUENCE generation.	(GUID MUST be a GLOBAL identifier,
        // SEQUENCE	a local identifier). New GUID MUST be generated with	each call - even at the
        // cost	of speed.
        // ---------------------------------------------------------------------------------------
        internal var sequenceCurrent: Long = Long.MAX_VALUE  // start of the currently reserved sequence block
        /**
         * Both fields start at Long.MAX_VALUE, so the first getNextVal finds the offset past
         * SEQUENCE_STEP and reserves a block before handing out a value.
         */
        internal var sequenceCurrentOffset: Long = Long.MAX_VALUE // # lazy sequence offsets (since last save)
        internal val SEQUENCE_LOCK = Mutex()
        private const val SEQUENCE_STEP: Long = 10
        private const val SEQUENCE_INITIAL_VALUE = -100000L

        /**
         * Creates a random global identifier.
         */
        fun createGlobalId(): String {
            return randomUUID()
        }

        fun getNextValStr(): String {
            return getNextVal().toString()
        }

        @get:JvmName("nextValStrProperty")
        val nextValStr: String get() = getNextValStr()

        @get:JvmName("nextValProperty")
        val nextVal: Long get() = getNextVal()

        fun getNextVal(): Long {
            var retVal: Long = SEQUENCE_INITIAL_VALUE

            runBlocking {
                // Mutex is not reentrant, so no code under this lock may call getNextVal or
                // clearCache. runBlocking holds the calling thread until the lock frees.
                SEQUENCE_LOCK.withLock {
                    // Reserve a new block once the cached one is used up
                    if (sequenceCurrentOffset >= SEQUENCE_STEP) {
                        sequenceCurrent = getSeq()
                        sequenceCurrentOffset = 0
                    }
                    // A block starting at -100000 yields -100000 through -99991 over ten calls,
                    // then a new block is reserved.
                    retVal = sequenceCurrent + sequenceCurrentOffset
                    sequenceCurrentOffset++
                }
            }
            return retVal
        }

        /**
         * Reserves the next block of [SEQUENCE_STEP] values in the local database and returns its start.
         */
        @Suppress("UNUSED_VALUE")
        internal fun getSeq(): Long {
            var retVal: Long = SEQUENCE_INITIAL_VALUE
            val connectDatabase: ConnectDatabase = getKoin().getScope(
                "SESSION_SCOPE"
            ).get(ConnectDatabase::class)
            val sequenceQueries: SequenceQueries = connectDatabase.sequenceQueries
            // Reading and advancing the stored value in one transaction keeps two reservations
            // from getting the same block start.
            sequenceQueries.transaction {
                val sequenceValue: tables.Sequence? =
                    DatabaseUtil.safeExecuteAsOneOrNull(sequenceQueries.selectValue())
                if (sequenceValue?.value_ != null) {
                    retVal = sequenceValue.value_!!
                    sequenceQueries.update(SEQUENCE_STEP)
                } else {
                    // On first use this block starts at -100000, and -100010 is stored as the next
                    // block's start.
                    sequenceQueries.insert(SEQUENCE_INITIAL_VALUE - SEQUENCE_STEP)
                    retVal = SEQUENCE_INITIAL_VALUE
                }
            }

            return retVal
        }

        /** Resets the cached sequence block so the next value is reserved from the database again. */
        fun clearCache() {
            runBlocking {
                SEQUENCE_LOCK.withLock {
                    // Values left in the current block are dropped and never handed out.
                    sequenceCurrent = Long.MAX_VALUE
                    sequenceCurrentOffset = Long.MAX_VALUE
                }
            }
        }
    }
}
