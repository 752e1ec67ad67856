/*
 * Starts DingTalk approval instances for price adjustments and looks them up again. publish turns
 * an AdjustPriceRequest into form fields through buildFormComponentValues and resolves the
 * originator's department through DingTalkService. It then sends a create request that carries the
 * access token and process code from AdjustPriceApproveSupport. query fetches an instance by the
 * ID that publish returned. Both methods go through the shared DingTalkClient and turn the SDK's
 * ApiException into AdpException.
 */
package com.bravilia.approve.adp.api.impl;

import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.SmartworkBpmsProcessinstanceCreateRequest;
import com.dingtalk.api.request.SmartworkBpmsProcessinstanceGetRequest;
import com.dingtalk.api.response.SmartworkBpmsProcessinstanceCreateResponse;
import com.dingtalk.api.response.SmartworkBpmsProcessinstanceGetResponse;
import com.google.gson.Gson;
import com.bravilia.approve.adp.api.AdjustPriceService;
import com.bravilia.approve.adp.api.DingTalkService;
import com.bravilia.approve.adp.exception.AdpException;
import com.bravilia.approve.adp.model.DingTalkUserInfo;
import com.bravilia.approve.adp.model.request.AdjustPriceRequest;
import com.bravilia.approve.adp.support.AdjustPriceApproveSupport;
import com.taobao.api.ApiException;
import com.zhongzijinfu.commons.CommonUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdjustPriceServiceImpl implements AdjustPriceService {

    private static final Logger log = LoggerFactory.getLogger(AdjustPriceServiceImpl.class);

    @Autowired
    private Gson gson;
    @Autowired
    private DingTalkClient client;
    @Autowired
    private DingTalkService dingTalkService;
    @Autowired
    private AdjustPriceApproveSupport adjustPriceApproveSupport;

    /**
     * The form values are built before any remote call is made. The originator's user ID is used
     * twice: as the key for the department lookup and as the instance originator.
     */
    @Override
    public String publish(AdjustPriceRequest approveRequest) throws AdpException {
        // 构建发送数据
        List<SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo> formComponentValues = buildFormComponentValues(approveRequest);
        String token = adjustPriceApproveSupport.getAccessToken();
        DingTalkUserInfo userInfo = dingTalkService.queryUserInfo(approveRequest.getUserId());
        // Only the originator's first department is used. queryUserInfo throws when
        // CommonUtils.isEmpty reports the department list empty, so get(0) depends on that check.
        Long deptId = userInfo.getDepartment().get(0);

        SmartworkBpmsProcessinstanceCreateRequest request = new SmartworkBpmsProcessinstanceCreateRequest();
        request.setProcessCode(adjustPriceApproveSupport.getProcessCode());
        request.setOriginatorUserId(approveRequest.getUserId());
        request.setDeptId(deptId);
        // Approver and cc IDs are sent as one comma-separated string, so ["u1","u2"] becomes
        // "u1,u2". An empty list gives an empty string.
        request.setApprovers(approveRequest.getApprovers().stream().collect(Collectors.joining(",")));
        request.setCcList(approveRequest.getCcList().stream().collect(Collectors.joining(",")));
        request.setCcPosition(adjustPriceApproveSupport.getCcPosition());
        request.setFormComponentValues(formComponentValues);

        SmartworkBpmsProcessinstanceCreateResponse response;
        try {
            response = client.execute(request, token);
        } catch (ApiException e) {
            // The SDK error message and sub-message go only to the log. The caller gets a generic
            // AdpException without them.
            log.warn("发起调价审批失败：{}，详情：{}", e.getErrMsg(), e.getSubErrMsg());
            throw new AdpException("发起调价审批失败，内部调用异常");
        }
        // A response can come back yet still carry a failure flag from DingTalk. In that case
        // DingTalk's error message is put into the exception, and no instance ID is returned.
        if (!response.getResult().getIsSuccess()) {
            throw new AdpException("发起调价审批失败：" + response.getResult().getErrorMsg());
        }
        log.info("-------发起调价审批-------：" + response.getBody());
        // This process instance ID is the value that query expects as its approvalId.
        return response.getResult().getProcessInstanceId();
    }

    @Override
    public SmartworkBpmsProcessinstanceGetResponse.ProcessInstanceTopVo query(String approvalId) {
        String token = adjustPriceApproveSupport.getAccessToken();
        SmartworkBpmsProcessinstanceGetRequest req = new SmartworkBpmsProcessinstanceGetRequest();
        req.setProcessInstanceId(approvalId);
        try {
            SmartworkBpmsProcessinstanceGetResponse rsp = client.execute(req, token);
            return rsp.getResult().getProcessInstance();
        } catch (ApiException e) {
            // The error message and sub-error code are joined directly, with no separator between
            // them.
            throw new AdpException("查询审批详情失败，原因：" + e.getErrMsg() + e.getSubErrCode());
        }
    }

    /**
     * Produces four top-level fields. The goods lines are not sent as separate fields; they are
     * all folded into the single 商品单明细 field as one JSON string.
     */
    private List<SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo> buildFormComponentValues(AdjustPriceRequest adjustPriceRequest) {
        SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo orderId = new SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo();
        orderId.setName("订单编号");
        orderId.setValue(adjustPriceRequest.getOrderId());
        SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo customer = new SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo();
        customer.setName("客户");
        customer.setValue(adjustPriceRequest.getCustomerName());
        SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo user = new SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo();
        user.setName("客户经理");
        user.setValue(adjustPriceRequest.getUserName());
        // 多个商品明细
        String details = gson.toJson(adjustPriceRequest.getGoods().stream().map(goodDto -> {
            SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo goodInfo = new SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo();
            goodInfo.setName("商品");
            String supplierName = goodDto.getSupplierName();
            String brandName = goodDto.getBrandName();
            String goodsName = goodDto.getGoodsName();
            // Joins supplier, brand and goods names with hyphens, so supplier A, brand B and goods
            // C give "A-B-C". A null part appears as the text null.
            goodInfo.setValue(supplierName + "-" + brandName + "-" + goodsName);
            SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo originalUnitPrice = new SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo();
            originalUnitPrice.setName("原单价（元/吨）");
            // toPlainString writes prices in plain decimal form, so a BigDecimal of 1E+3 is sent
            // as "1000" and not in exponent notation.
            originalUnitPrice.setValue(goodDto.getOriginalUnitPrice().toPlainString());
            SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo adjustUnitPrice = new SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo();
            adjustUnitPrice.setName("调后单价（元/吨）");
            adjustUnitPrice.setValue(goodDto.getAdjustUnitPrice().toPlainString());
            SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo cashDiscountPrice = new SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo();
            BigDecimal cashDiscount = goodDto.getCashDiscountPrice();
            // The cash discount entry stays in the row even when this check fails, just without a
            // name or value, so every row keeps six positions.
            if (CommonUtils.isNotEmpty(cashDiscount)) {
                cashDiscountPrice.setName("现金折后单价（元/吨）");
                cashDiscountPrice.setValue(cashDiscount.toPlainString());
            }
            SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo weight = new SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo();
            weight.setName("重量（吨）");
            weight.setValue(goodDto.getWeight().toPlainString());
            SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo remark = new SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo();
            remark.setName("备注");
            remark.setValue(goodDto.getRemark());
            return Arrays.asList(goodInfo, originalUnitPrice, adjustUnitPrice, cashDiscountPrice, weight, remark);
        }).collect(Collectors.toList()));
        SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo goodDetails = new SmartworkBpmsProcessinstanceCreateRequest.FormComponentValueVo();
        goodDetails.setName("商品单明细");
        goodDetails.setValue(details);

        // The fixed-size list from Arrays.asList is copied into an ArrayList, so the returned list
        // can be grown.
        return new ArrayList<>(Arrays.asList(orderId, customer, user, goodDetails));
    }

}
