/*
 * Resolves ServiceConfig.GROUP_IP to an InetAddress again on every call.
 */
package com.pribetix.emergency.activity.chat

import com.pribetix.emergency.service.network.ServiceConfig
import java.net.InetAddress

val hostAddressProvider = { InetAddress.getByName(ServiceConfig.GROUP_IP) }
