/*
 * Holds exactly three poll outcomes: pending, closed with a reason, or approved with a
 * RedeemResult.
 */
package com.gallanor.vpn.data

sealed interface AccessPoll {
    data object Pending : AccessPoll

    data class Closed(val reason: String) : AccessPoll

    data class Approved(val result: RedeemResult) : AccessPoll
}
