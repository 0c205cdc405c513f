/*
 * Separates an upgrade that is only recommended from one that is forced.
 */
package com.welvavex.data

enum class UpgradeType {
    RECOMMENDED,
    FORCE;
}
