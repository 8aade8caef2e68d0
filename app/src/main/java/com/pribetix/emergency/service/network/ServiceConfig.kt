/*
 * Gathers in one singleton the multicast group address, the UDP ports, the thread names and the
 * wake-lock and service names used by the network services. Outside code can read these values but
 * never set them. Property initializers and init run in declaration order, so init swaps in the
 * multicast address from AppConstants before any caller reads a member. The lazy addresses are
 * built on first read from those values. The aliases at the end are plain getters over the same
 * fields.
 */
package com.pribetix.emergency.service.network

import com.pribetix.emergency.utils.chat.AppConstants
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Reading any member first runs the initializers and then init, so callers always see the values
 * set in init.
 */
object ServiceConfig {

    var multicastAddress: String = "239.8.38.38"
        private set // 只允许内部修改
    var groupBroadcastPort: Int = 45678
        private set
    var groupHeartbeatPort: Int = 45679
        private set
    var personalRetentionPort: Int = 45680
        private set
    var fileServicePort: Int = 45682
        private set
    var videoInvitationPort: Int = 45683
        private set
    var groupHeartbeatSendPort: Int = 45684
        private set


    // 缓存多播 InetAddress，避免重复解析
    val multicastInetAddress: InetAddress by lazy {
        // Runs once, on first read; init has already run, so the address from AppConstants is
        // used. If getByName throws, lazy caches nothing and retries on the next read.
        InetAddress.getByName(multicastAddress)
    }

    // 缓存常用 SocketAddress，避免重复创建
    private val groupBroadcastSocketAddress: InetSocketAddress by lazy {
        // Pairs the cached group address with port 45678, so packets sent to it reach the group
        // broadcast receivers.
        InetSocketAddress(multicastInetAddress, groupBroadcastPort)
    }
    private val groupHeartbeatSendSocketAddress: InetSocketAddress by lazy {
        // Same group address, but port 45684, the heartbeat send port, which differs from
        // groupHeartbeatPort (45679).
        InetSocketAddress(multicastInetAddress, groupHeartbeatSendPort)
    }

    // 线程名（统一管理）
    var groupBroadcastThreadName: String = "group_broadcast_service_receive_thread_001"
        private set
    var groupHeartbeatThreadName: String = "group_broadcast_heartbeat_thread_001"
        private set
    var personalRetentionThreadName: String = "personal_retention_service_receive_thread_name_001"
        private set
    var fileServiceThreadName: String = "file_service_receive_thread_name_001"
        private set
    var videoInvitationThreadName: String = "video_invitation_thread_name_001"
        private set

    // 服务名称（统一管理）
    var groupBroadcastServiceName: String = "emergency:group_broadcast_service_receive_service"
        private set
    var groupHeartbeatSendName: String = "emergency:group_broadcast_hearbeat_send"
        private set
    var personalRetentionServiceName: String = "emergency:personal_retention_service_receive"
        private set
    var fileServiceName: String = "emergency:file_service_receive"
        private set
    var videoInvitationName: String = "emergency:video_invitation"
        private set

    init {
        // Replaces the default multicast address; the ports and names below get the same values as
        // their initializers.
        multicastAddress=AppConstants.multicastAddress
        groupBroadcastPort= 45678
        groupHeartbeatPort= 45679
        personalRetentionPort= 45680
        fileServicePort= 45682
        videoInvitationPort= 45683
        groupHeartbeatSendPort= 45684

        groupBroadcastThreadName = "group_broadcast_service_receive_thread_001"
        groupHeartbeatThreadName = "group_broadcast_heartbeat_thread_001"
        personalRetentionThreadName = "personal_retention_service_receive_thread_name_001"
        fileServiceThreadName = "file_service_receive_thread_name_001"
        videoInvitationThreadName = "video_invitation_thread_name_001"

        groupBroadcastServiceName = "emergency:group_broadcast_service_receive_service"
        groupHeartbeatSendName = "emergency:group_broadcast_hearbeat_send"
        personalRetentionServiceName = "emergency:personal_retention_service_receive"
        fileServiceName = "emergency:file_service_receive"
        videoInvitationName = "emergency:video_invitation"
    }

    // 实时语音端口（广播群实时对讲）与视频通话媒体端口；邀请端口 videoInvitationPort 只走信令
    var realTimeVoicePort: Int = 45681
        /**
         * Declared after init, so these initializers run after the init block, yet still before
         * any outside read. Init never sets them, so 45681 and 45685 always stand.
         */
        private set
    var videoStreamPort: Int = 45685
        private set

    // The service, MessageSender and the chat screens read the values above under these names.
    val broadcastPort: Int get() = groupBroadcastPort
    /**
     * personalPort, getSocketPort and getPort all return personalRetentionPort (45680), and
     * getUdpPort returns groupBroadcastPort (45678). A change to either field moves every alias
     * with it.
     */
    val personalPort: Int get() = personalRetentionPort
    fun getUdpPort(): Int = groupBroadcastPort
    fun getSocketPort(): Int = personalRetentionPort
    fun getPort(): Int = personalRetentionPort
    fun getFilePort(): Int = fileServicePort
    val GROUP_IP: String get() = multicastAddress
    val groupBroadcastWakeLockTag: String get() = groupBroadcastServiceName
    /**
     * The location tag and the location thread name map to the group heartbeat entries, not to a
     * separate location entry.
     */
    val locationWakeLockTag: String get() = groupHeartbeatSendName
    val personalWakeLockTag: String get() = personalRetentionServiceName
    val fileWakeLockTag: String get() = fileServiceName
    val videoWakeLockTag: String get() = videoInvitationName
    val fileThreadName: String get() = fileServiceThreadName
    val personalThreadName: String get() = personalRetentionThreadName
    val locationThreadName: String get() = groupHeartbeatThreadName
    val videoThreadName: String get() = videoInvitationThreadName
}
