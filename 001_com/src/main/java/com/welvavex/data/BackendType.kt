package com.welvavex.data

/**
 * Adding a constant breaks every exhaustive when over this type until it is handled.
 */
enum class BackendType {
    /**
     * Represents the 'Unity Construct' backend
     */
    UNITY_CONSTRUCT,

    /**
     * Represents the 'Unity Maintain' backend
     */
    UNITY_MAINTAIN,
}
