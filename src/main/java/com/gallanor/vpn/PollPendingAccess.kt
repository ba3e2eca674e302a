package com.gallanor.vpn

import com.gallanor.vpn.data.AccessPoll
import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.PendingAccess

// Polls the backend for the status of a pending access request
internal fun pollPendingAccess(
    client: ApiClient,
    pending: PendingAccess
): AccessPoll {
    // Only the ticket is passed on; other fields of pending are unused here.
    return client.pollAccess(pending.ticket)
}
