package com.valbedor.heartmark.util;

/**
 * 常量
 */
public class ConstUtil {

	/** v3 服务地址, 请求路径 (如 /doctor/getDoctorProfile) 直接接在后面 */
	public static final String addressV3 = "http://api.service.example.com/v3";
}
