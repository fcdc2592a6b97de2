/*
 * The friend list as the JSON text kept in preference "friendlst".
 */
package com.jalnevo.qmsdk.common.util;

import com.qmzn.common.bean.FriendInfo;
import com.qmzn.util.JsonUtils;

import java.util.List;

public class FriendListConverter {

    public static String ContactList2String(List<FriendInfo> list) {
        return JsonUtils.objectToJson(list);
    }
}
