// Stands in for the maker's permissions library (com.welvavex.kmp.permissions): the device
// permissions the program asks about, their state and the exceptions of a refusal. On the desktop
// there is no permission prompt: the operating system gives the program location access as it is,
// so PermissionsController reports LOCATION as granted.
package com.welvavex.kmp.permissions

enum class Permission { LOCATION }

enum class PermissionState { NotDetermined, Granted, Denied, DeniedAlways }

open class DeniedException(val permission: Permission, message: String? = null) : Exception(message)

class DeniedAlwaysException(permission: Permission, message: String? = null) : DeniedException(permission, message)

class PermissionsController {
    suspend fun getPermissionState(permission: Permission): PermissionState = when (permission) {
        Permission.LOCATION -> PermissionState.Granted
    }
}
