package com.cyrelia.sei.lorry.api;

/**
 * Name: WebService
 * <p/>
 * Description: The calls the app makes on the Compass server. Each returns the server's reply as
 * text (JSON or plain digits), or null when the request failed.
 */
public interface WebService {

	String checkUpdateInfo(String versionName, String channel);

	String login(String user, String pwd, String phoneType, String longitude,
			String latitude, String address);

	String getCaptcha(String phone);

	String getPwdCaptcha(String phone);

	String modifyPwd(String phone, String pwd);

	String getYunyingP();

	String getYunying(String province);

	String getPersonalInfo(String uid);

	String getTruckInfo(String userId);

	String getPublishTrucks(double lat, double lon);

	String getPublishGoods(double lat, double lon);

	String getMyPublish(String userId, int kind);

	String getDetailGood(String id);

	String getDetailTruck(String id);

	String finishGood(String userId, String id);

	String finishTruck(String userId, String id);

	String getMallCategory();

	String getMallInfo(int categoryId);

	String getMallDetail(String id);

	String contactMe(String userId, String id);

	String leaveMsg(String id, String name, String phone, String ps);

	String getRoadCondition(double lat, double lon);

	String uploadRoadConditon(String userId, double lat, double lon, int state,
			String addr);
}
