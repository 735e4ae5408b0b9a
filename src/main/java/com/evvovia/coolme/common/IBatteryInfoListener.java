package com.evvovia.coolme.common;

import com.evvovia.coolme.model.BatteryInfo;

/**
 * 电池信息变更监听器
 *
 */
public interface IBatteryInfoListener {

    /**
     * 获取到电池信息后的回调
     *
     * @param refreshTimestamp 刷新的时间戳
     * @param info             电池信息
     * @param exceedTime       是否超过了阀值时间
     */
    void onGetBatteryInfo(long refreshTimestamp, BatteryInfo info, boolean exceedTime);

    /**
     * 修改本地缓存中的电池信息后的回调
     *
     * @param batteryInfo
     */
    void onBatteryInfoChanged(BatteryInfo batteryInfo);

    /**
     * 电池降温前后的回调
     *
     * @param force     强冷的力度
     * @param temperate 降温幅度
     */
    void afterTapCool(int force, float temperate);

}
