/*
 * Declares UnitUtils as an empty class with no members.
 */
package com.welvavex.location

class UnitUtils
