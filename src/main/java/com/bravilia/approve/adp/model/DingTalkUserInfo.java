package com.bravilia.approve.adp.model;

import java.util.List;

import lombok.Data;

/**
 * 钉钉员工信息
 */
@Data
public class DingTalkUserInfo {
    /**
     * 所在部门ID
     */
    private List<Long> department;
}
