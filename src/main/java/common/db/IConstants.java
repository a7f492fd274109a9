package common.db;

/**
 * v3 服务请求中携带的应用与设备标识
 */
public interface IConstants {

	/** 应用标识 */
	String ApplicationID = "1";

	/** 设备类型标识 */
	String DeviceID = "android";
}
