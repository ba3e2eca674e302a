package com.gallanor.vpn

import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.VersionInfo

// Reads app version info from the API client
internal fun loadVersionInfo(apiClient: ApiClient): VersionInfo? {
    // Not suspend; any blocking or exception comes straight from fetchVersionInfo.
    return apiClient.fetchVersionInfo()
}
