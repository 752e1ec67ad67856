/*
 * Looks up a DingTalk employee by user ID with a plain HTTP GET to the configured API URL. The
 * request is authenticated by the access token from AdjustPriceApproveSupport, and Gson maps the
 * JSON reply to DingTalkUserInfo.
 */
package com.bravilia.approve.adp.api.impl;

import com.google.gson.Gson;
import com.bravilia.approve.adp.api.DingTalkService;
import com.bravilia.approve.adp.exception.AdpException;
import com.bravilia.approve.adp.model.DingTalkUserInfo;
import com.bravilia.approve.adp.support.AdjustPriceApproveSupport;
import com.zhongzijinfu.commons.CommonUtils;
import com.zhongzijinfu.commons.web.HttpRequester;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DingTalkServiceImpl implements DingTalkService {

    @Autowired
    private Gson gson;
    @Autowired
    private AdjustPriceApproveSupport adjustPriceApproveSupport;

    @Override
    public DingTalkUserInfo queryUserInfo(String userId) throws AdpException {
        // 获取accessToken
        String token = adjustPriceApproveSupport.getAccessToken();

        // The token and user ID are appended to the query string as given, without URL encoding.
        String url = adjustPriceApproveSupport.getApiUrl() + "/user/get?access_token=" + token + "&userid=" + userId;
        String response;
        try {
            response = HttpRequester.get(url);
        } catch (Exception e) {
            throw new AdpException("查询发起人部门失败：" + e.getMessage());
        }
        DingTalkUserInfo userInfo = gson.fromJson(response, DingTalkUserInfo.class);
        // A reply whose department list is empty is rejected here. AdjustPriceServiceImpl.publish
        // relies on this check before it reads the first department.
        if (CommonUtils.isEmpty(userInfo.getDepartment())) {
            throw new AdpException("发起人不存在或发起人不在任何部门，无法发起审批");
        }
        return userInfo;
    }
}
