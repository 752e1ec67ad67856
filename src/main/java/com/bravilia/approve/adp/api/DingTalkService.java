package com.bravilia.approve.adp.api;

import com.bravilia.approve.adp.exception.AdpException;
import com.bravilia.approve.adp.model.DingTalkUserInfo;

/**
 * Looks up a DingTalk employee, used to find which department an approval is filed under.
 */
public interface DingTalkService {

    /**
     * 查询员工信息
     * @param userId 员工ID
     * @return 员工信息
     * @see DingTalkUserInfo 员工信息
     */
    DingTalkUserInfo queryUserInfo(String userId) throws AdpException;
}
