package com.zenvetia.supermarket;

/**
 * SKELETON: the promotion work completes it.
 */
public class JNISDK_SUPERMARKET
{
	public static final String PP_INFO_CMD = "PP_INFO_CMD";
	public static final String PP_CMD_order = "PP_CMD_order";
	public static final String PP_INFO_ProductName = "PP_INFO_ProductName";
	public static final String PP_INFO_Price = "PP_INFO_Price";
	public static final String PP_INFO_BuyCount = "PP_INFO_BuyCount";
	public static final String PP_INFO_UserName = "PP_INFO_UserName";
	public static final String PP_INFO_UserMobile = "PP_INFO_UserMobile";
	public static final String PP_INFO_Need_UN = "PP_INFO_Need_UN";
	public static final String PP_INFO_UN = "PP_INFO_UN";
	public static final String PP_INFO_UN_Title = "PP_INFO_UN_Title";
	public static final String PP_INFO_StoreNo = "PP_INFO_StoreNo";
	public static final String PP_INFO_Info = "PP_INFO_Info";
	public static final String PP_INFO_UserMemo = "PP_INFO_UserMemo";
	public static final String SERVER_URL_EZ = "http://127.0.0.1/?";

	public native static int UrlEasyEncodeEx_Bin(byte[] StringData, int Length, byte[] encoded);
}
