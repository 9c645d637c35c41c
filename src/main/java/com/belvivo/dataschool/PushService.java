/*
 * Subclasses JPush's JCommonService without adding code, so all behavior is inherited.
 */
package com.belvivo.dataschool;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {
}
