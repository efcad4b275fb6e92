package com.zenvetia.supermarket;

/**
 * Java bindings for the native ppsupermarket library, which encodes orders for the store server.
 * The keys name the "key:value" lines of an order.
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

	/**
	 * The store server's address, with its query string; the system property store.url sets it.
	 */
	public static final String SERVER_URL_EZ = System.getProperty("store.url", "http://127.0.0.1:8480/ez?v=100");

	static
	{
		System.loadLibrary( "ppsupermarket" );
	}

	/**
	 * Encodes Length bytes of StringData into encoded (at least 2 * Length + 10 bytes) and returns
	 * the encoded length, or 0 or less on failure.
	 */
	public native static int UrlEasyEncodeEx_Bin(byte[] StringData, int Length, byte[] encoded);
}
