/*
 * Declares the suspend lookup that may yield no account list.
 */
package com.welvavex.presenter.accounts

import com.welvavex.kmp.ebuilder.api.models.account.Account

interface AccountManagerInterface {
    suspend fun getAccounts(): List<Account>?
}
