/*
 * Carries the outcome of a price-adjustment approval: its approval id, integer state, redirect
 * user id and remark.
 */
package com.bravilia.approve.adp.model.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AdjustPriceResult {

    private String approvalId;
    private Integer state;
    private String redirectUserId;
    private String remark;
}
