package com.pribetix.emergency.utils.chat

/**
 * Keys prefixed "key_" pass values between screens, "sp_" name stored preferences, and "bc_" name
 * broadcast actions. The Int codes in different groups reuse the same small numbers, so a value
 * only means something next to its own group.
 */
object AppConstants {

    // <--------- 公用key --------->
    // account
    const val keyAccount = "key_account"

    // id
    const val keyId = "key_id"

    // password
    const val keyPwd = "key_pwd"

    // password type
    const val keyPasswordType = "key_password_type"
    /**
     * These are the values carried under keyPasswordType.
     */
    const val verifyPasswordTypeOld = "verify_password_type_old"
    const val verifyPasswordTypeNew = "verify_password_type_new"

    // head image
    const val keyHeadImage = "key_head_image"

    // nickname
    const val keyNickname = "key_nickname"

    // gender
    const val keyGender = "key_gender"

    // signature
    const val keySignature = "key_signature"

    // sole
    const val keySole = "key_sole"

    // type
    const val keyType = "key_type"

    // select type
    const val keySelectType = "key_select_type"
    /**
     * These are the values carried under keySelectType.
     */
    const val selectFriendTypeRemove = "select_friend_type_remove"
    const val selectFriendTypeAdd = "select_friend_type_add"
    const val selectFriendTypeCreateVideo = "select_friend_type_create_video"
    const val selectFriendTypeCreateText = "select_friend_type_create_text"

    // select list
    const val keyUserList = "key_user_list"
    /**
     * keySelectList and keySelectedList differ by one word but are separate keys, so a swap
     * silently reads the wrong list.
     */
    const val keySelectList = "key_select_list"
    const val keySelectedList = "key_selected_list"

    // group name
    const val keyGroupName = "key_group_name"

    // file path
    const val keyFilePath = "key_file_path"

    // friend sole
    const val keyFriendSole = "key_friend_sole"

    // conversation sole
    const val keyConversationSole = "key_conversation_sole"

    // last voice sole
    const val prefLastVoiceSole = "sp_last_voice_sole"

    // image path
    const val keyImagePath = "key_image_path"

    // scan
    const val keyScanEquipmentFromWhere = "key_scan_equipment_from_where"
    /**
     * This is a value carried under keyScanEquipmentFromWhere.
     */
    const val scanEquipmentFromMain = "scan_equipment_from_main"
    // "1"
    const val selectCodeOne = 1
    // "2"
    const val selectCodeTwo = 2
    // "3"
    const val selectCodeThree = 3
    // "4"
    const val selectCodeFour = 4
    // "5"
    const val selectCodeFive = 5
    // "6"
    const val selectCodeSix = 6
    // "7"
    const val selectCodeSeven = 7
    // "8"
    const val selectCodeEight = 8
    // "9"
    const val selectCodeNine = 9
    // "10"
    const val selectCodeTen = 10
    // chat message types the rooms store for text and location (image/voice/file are selectCodeThree/Four/Five)
    const val selectCodeOneAlt = 1
    const val selectCodeTwoAlt = 2

    // chat row view types, as ChatContentListAdapter registers them: noneCode sent, scanCodeOne received, scanCodeTwo..Five notices
    const val itemTypeSend = 0
    const val itemTypeReceive = 1
    const val itemAllSelectTypeTwo = 2
    const val itemAllSelectTypeThree = 3
    const val itemAllSelectTypeFour = 4
    const val itemAllSelectTypeFive = 5

    // chat message id
    const val keyChatMessageId = "key_chatmessage_id"

    // search key
    const val keySearchKey = "key_search_key"

    // "0"
    const val loginCodeZero = 0

    // video role
    const val keyVideoRole = "key_video_role"

    // notify new friend dot
    const val broadcastNotifyNewFriendDot = "bc_notify_new_friend_dot"
    // notify download map list
    const val broadcastNotifyDownloadMapList = "bc_notify_download_map_list"
    // notify friend relation
    const val broadcastNotifyFriendRelation = "bc_notify_friend_relation"

    // user change
    const val broadcastUserChange = "bc_user_change"

    // friend change
    const val broadcastFriendChange = "bc_friend_change"

    // personal new message
    const val broadcastPersonalNewMessage = "bc_personal_new_message"
    // broadcast personal new message copy
    const val broadcastPersonalNewMessageCopy = "bc_group_new_message"

    // personal conversation change
    const val broadcastPersonalConversationChange = "bc_personal_conversation_change"
    // broadcast personal conversation change copy
    const val broadcastPersonalConversationChangeCopy = "bc_group_conversation_change"

    // group new message
    const val broadcastGroupNewMessage = "bc_broadcast_group_new_message"

    /**
     * Receivers match on the action string, so every broadcast action needs its own text.
     */
    const val broadcastUserLocationExit = "bc_user_location_exit"
    const val broadcastGroupSettingChange = "bc_broadcast_group_setting_change"
    const val broadcastGroupSettingVoiceChange = "bc_broadcast_group_setting_voice_change"

    const val broadcastLocationChange = "bc_location_change"
    const val broadcastUserLocationChange = "bc_user_location_change"
    const val broadcastOfflineMapChange = "bc_offline_map_change"
    const val broadcastConnectEquipmentChange = "bc_connect_equipment_change"

    // area
    const val keyArea = "key_area"

    // province id
    const val keyProvinceId = "key_province_id"

    // city id
    const val keyCityId = "key_city_id"

    // city type
    const val keyCityType = "key_city_type"

    // city name
    const val keyCityName = "key_city_name"

    // city level
    const val keyCityLevel = "key_city_level"

    // longitude
    const val keyLongitude = "key_longitude"

    // latitude
    const val keyLatitude = "key_latitude"

    /**
     * Two is declared before one; only the values matter.
     */
    const val groupCodeTwo = 2
    const val groupCodeOne = 1
    // conversation status once it is closed for this account (left, or closed by its admin); 0 = active
    const val conversationStatusClosed = groupCodeTwo
    /**
     * Levels run from 1 to 7 without gaps.
     */
    const val levelCodeOne = 1
    const val levelCodeTwo = 2
    const val levelCodeThree = 3
    const val levelCodeFour = 4
    const val levelCodeFive = 5
    const val levelCodeSix = 6
    const val levelCodeSeven = 7

    // equipment name
    const val keyEquipmentName = "key_equipment_name"

    // equipment address
    const val keyEquipmentAddress = "key_equipment_address"

    // equipment encrypt type
    const val keyEquipmentEncryptType = "key_equipment_encrypt_type"

    // conversation code
    // "3"
    const val conversationCodeThree = 3
    // "2"
    const val conversationCodeTwo = 2
    // "1"
    const val conversationCodeOne = 1
    // "4"
    const val conversationCodeFour = 4

    // guidance type
    const val keyGuidanceType = "key_guidance_type"
    /**
     * These are the values carried under keyGuidanceType.
     */
    const val guidanceTypeWifi = "guidance_type_wifi"
    const val guidanceTypeNetwork = "guidance_type_network"
    const val guidanceTypeDocument = "guidance_type_document"
    const val guidanceTypeLocation = "guidance_type_location"

    // request code
    const val requestCode10000 = 10000
    /**
     * These run from 10000 to 10010 without gaps. Each must stay distinct so a result handler can
     * tell which request came back, and all stay below 65536.
     */
    const val requestCode10001 = 10001
    const val requestCode10002 = 10002
    const val requestCode10003 = 10003
    const val requestCode10004 = 10004
    const val requestCode10005 = 10005
    const val requestCode10006 = 10006
    const val requestCode10007 = 10007
    const val requestCode10008 = 10008
    const val requestCode10009 = 10009
    const val requestCode10010 = 10010
    // pickers of register step 2 (UserInformationFragment) and of MineInformationActivity
    const val requestCodeHeadImage = requestCode10000
    const val requestCodeGender = requestCode10001
    const val requestCodeSignature = requestCode10002
    const val requestCodeArea = requestCode10004
    const val requestCodeNickname = requestCode10008

    /**
     * Zero is also loginCodeZero, friendCodeZero and listCodeZero, so a check against noneCode
     * also matches those.
     */
    const val noneCode = 0
    // "2"
    const val modeCodeTwo = 2
    // "1"
    const val modeCodeOne = 1

    const val stateCodeOne = 1
    const val stateCodeTwo = 2

    /**
     * These are declared out of order but cover 5 to 8 once each.
     */
    const val mediaCodeFive = 5
    const val mediaCodeEight = 8
    const val mediaCodeSeven = 7
    const val mediaCodeSix = 6

    // friend
    const val friendCodeZero = 0

    // status
    const val statusCodeOne = 1

    /**
     * Pages run from 1 to 7 without gaps.
     */
    const val pageCodeOne = 1
    const val pageCodeTwo = 2
    const val pageCodeThree = 3
    const val pageCodeFour = 4
    const val pageCodeFive = 5
    const val pageCodeSix = 6
    const val pageCodeSeven = 7

    // friend list type
    const val keyFriendListType = "key_friend_list_type"
    /**
     * These are the values carried under keyFriendListType.
     */
    const val friendListTypeFriend = "friend_list_type_friend"
    const val friendListTypeInService = "friend_list_type_in_service"

    // first install
    const val prefFirstInstall = "sp_first_install"

    // first connect equipment
    const val prefFirstConnectEquipment = "sp_first_connect_equipment"

    // first protocol
    const val prefFirstProtocol = "sp_first_protocol"

    // account
    const val prefAccountId = "sp_account_id"
    /**
     * This is stored next to prefAccountId under its own key.
     */
    const val prefAccountSole = "sp_account_sole"
    /**
     * Wrong answers to one security question of one account, stored under this key followed by
     * "<account id>_<question 1-3>", so they count across visits to the find-password screen.
     */
    const val prefWrongAnswerCount = "sp_wrong_answer_count_"

    // broadcast group setting
    const val prefBroadcastGroupNotReminder = "sp_broadcast_group_not_reminder"
    /**
     * Each broadcast-group setting has its own preference key.
     */
    const val prefBroadcastGroupUnRead = "sp_broadcast_group_un_read"
    const val prefBroadcastGroupRealTimeAnswer = "sp_broadcast_group_real_time_answer"

    /**
     * Scan codes run from 1 to 5 without gaps.
     */
    const val scanCodeOne = 1
    const val scanCodeTwo = 2
    const val scanCodeThree = 3
    const val scanCodeFour = 4
    const val scanCodeFive = 5

    const val listCodeZero = 0


    const val keySearchChatMessageTargetName = "key_search_chat_message_target_name"

    const val multicastAddress = "239.8.38.38"
}
