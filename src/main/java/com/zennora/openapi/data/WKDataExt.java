package com.zennora.openapi.data;

import com.zennora.analytics.WkAnalyticsAgent;

/**
 * WKDataExt 扩展数据相关接口
 */
public class WKDataExt {
	/**
	 * 跟踪渠道来源
	 * 
	 * @param type
	 *            来源类型
	 * @param keyword
	 *            关键词
	 */
	public static void onRegister(String type, String keyword) {
		WkAnalyticsAgent.onRegister(type, keyword);
	}

	/********** 账号 **********/

	/**
	 * @param loginMethod
	 *            登录方式
	 * @param userId
	 *            用户ID
	 */
	public static void onProfileSignIn(String loginMethod, String userId) {
		WkAnalyticsAgent.onProfileSignIn(loginMethod, userId);
	}

	/**
	 * 账号登出
	 */
	public static void onProfileSignOff() {
		WkAnalyticsAgent.onProfileSignOff();
	}

	/**
	 * 
	 * @param payId
	 *            交易id
	 * @param price
	 *            金额
	 * @param currency
	 *            币种
	 * @param source
	 *            支付渠道
	 * @param paySDKType
	 *            支付sdk类型
	 */
	public static void onPayStart(String payId, double price, String currency,
			int source, int paySDKType) {
		// payId is the key that onPaySuccess, onPayCancel and onPayError use to refer back to this
		// payment, so those calls should reuse the same id.
		WkAnalyticsAgent
				.onPayStart(payId, price, currency, source, paySDKType);
	}

	/**
	 * 充值成功调用
	 * 
	 * @param payId
	 *            交易id
	 * 
	 */
	public static void onPaySuccess(String payId) {
		// Call with the payId given to onPayStart.
		WkAnalyticsAgent.onPaySuccess(payId);
	}

	/**
	 * 充值取消
	 * 
	 * @param payId
	 *            交易id
	 */
	public static void onPayCancel(String payId) {
		WkAnalyticsAgent.onPayCancel(payId);
	}

	/**
	 * 充值失败
	 * 
	 * @param payId
	 *            交易id
	 * @param errorMsg
	 *            错误信息
	 */
	public static void onPayError(String payId, String errorMsg) {
		// errorMsg is forwarded as given; this method does no check on it.
		WkAnalyticsAgent.onPayError(payId, errorMsg);
	}

	/**
	 * Codes for the source argument of onPayStart. They are plain ints, so any other value
	 * compiles and is forwarded unchecked; existing numbers must not be renumbered once events
	 * have been recorded with them.
	 */
	public static final class PaySource {
		public static final int GooglePlay = 1;
		public static final int Alipay = 2;
		public static final int Unipay = 3;
		public static final int Tenpay = 4;
		public static final int ChinaMobile = 5;
		public static final int ChinaUnicom = 6;
		public static final int ChinaTelecom = 7;
		public static final int Paypal = 8;
		public static final int Shengpay = 9;
	}

	/********** 虚拟币 **********/

	/**
	 * 虚拟币充值
	 * 
	 * @param amount
	 *            充值金额
	 * 
	 */
	public static void onCharge(double amount) {
		WkAnalyticsAgent.onCharge(amount);
	}

	/**
	 * 虚拟币赠送
	 * 
	 * @param amount
	 *            赠送金额
	 * @param reason
	 *            赠送原因
	 */
	public static void onReward(double amount, String reason) {
		WkAnalyticsAgent.onReward(amount, reason);
	}

	/********** 消费行为 **********/
	/**
	 * 购买各种道具时调用
	 * 
	 * @param item
	 *            道具名称
	 * @param itemNumber
	 *            购买数量
	 * @param priceInVirtualCurrency
	 *            虚拟币单价
	 */
	public static void onPurchase(String item, int itemNumber,
			double priceInVirtualCurrency) {
		// priceInVirtualCurrency is a unit price; the total, such as 3 items at 10.0 for 30.0, is
		// not computed here.
		WkAnalyticsAgent.onPurchase(item, itemNumber, priceInVirtualCurrency);
	}

	/**
	 * 使用道具时调用
	 * 
	 * @param item
	 *            道具名称
	 * @param itemNumber
	 *            使用数量
	 */
	public static void onUse(String item, int itemNumber) {
		// Forwards the use count as given, so zero or negative values are not rejected here.
		WkAnalyticsAgent.onUse(item, itemNumber);
	}
}
