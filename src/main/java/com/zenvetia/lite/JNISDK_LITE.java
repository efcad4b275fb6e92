/*
 * Declares constants and native entry points of the pplite library, which loads when the class
 * initializes. The constants are mode codes, a zero success code with negative error codes grouped
 * in the -100, -200 and -300 ranges, and version identifiers. The bracketed sizes beside the
 * parameters give the array lengths callers are expected to allocate before each native call. Each
 * method returns an int, and it is compared with these short constants by value.
 */
package com.zenvetia.lite;

public class JNISDK_LITE
{
	/**
	 * BILLING_MODE and RECOG_MODE share 1, and IMPORT_MODE and ACTIVE_CODE_MODE share 2, so the
	 * number alone does not tell which pair is meant; the call it is used with decides.
	 */
	public static final short BILLING_MODE = 1;
	public static final short RECOG_MODE = 1;
	public static final short IMPORT_MODE = 2;
	public static final short ACTIVE_CODE_MODE = 2;
	public static final short MAX_PLAINTEXT_LENGTH = 8;
	public static final short MAX_REPRESENT_NUMBER_LENGTH = 10;
	/**
	 * ERROR_NONE is 0 and every other ERROR_ code here is negative, so a caller can test for a
	 * negative result before looking up the exact code.
	 */
	public static final short ERROR_NONE = 0;
	public static final short ERROR_TIMES_STRING = -100;
	public static final short ERROR_DATE_STRING = -101;
	public static final short ERROR_MODEL_STRING = -102;
	public static final short ERROR_MANUFACTURE_STRING = -103;
	public static final short ERROR_IMEI_STRING = -104;
	public static final short ERROR_NAME_STRING = -105;
	public static final short ERROR_ENCODE_STRING_EMPTY = -200;
	public static final short ERROR_TIMES_CHECKSUM = -201;
	public static final short ERROR_TIMES_OPENFILE = -202;
	public static final short ERROR_VERIFY_FAILED = -203;
	public static final short ERROR_RECOG_TIMES_STRING = -300;
	public static final short ERROR_IMPORT_TIMES_STRING = -301;
	public static final short ERROR_OTHER_TIMES_STRING = -302;
	public static final short ERROR_ALLOC_MEMORY = -303;
	public static final short ERROR_OVER_RECOG_TIMES_STRING = -304;
	public static final short ERROR_OVER_IMPORT_TIMES_STRING = -305;
	public static final short ERROR_DECODE = -306;
	public static final short ERROR_INPUT_DATA = -307;
	public static final short ERROR_NOT_FOUND_FILE = -308;
	public static final short ERROR_ACCOUNT = -309;
	public static final short ERROR_PATH = -310;
	public static final short ERROR_PACKAGENAME = -311;
	public static final short ERROR_INIT = -312;
	public static final short ERROR_PRODUCTID = -313;
	public static final short ERROR_VERSION = -314;
	
	// Version
	public static final short WEUP_VERSION = 1;
	public static final short CHINESE_VERSION = 2;
	public static final short JAPANESE_VERSION = 3;
	public static final short KOREAN_VERSION = 4;
	public static final short HD_VERSION = 5;
	
	/**
	 * Set apart from the 1 to 5 range used by the other versions.
	 */
	public static final short AMAZON_VERSION = 100;
	public static final short AMAZON_HD_VERSION = 200;
	
	static
	{
		// Unlike ppPDF, a load failure is not caught here, so the first use of this class throws
		// and later uses fail as well.
		System.loadLibrary( "pplite" );
	}
	
	public native static int QueryActiveMode(byte[] filepath);//filepath[400]
	public native static int GetCount(byte[] e, int length);//e[400]; //return error code
	/**
	 * Each array is passed with an explicit length, so the lengths must match the data actually
	 * placed in the arrays.
	 */
	public native static int Protection(byte[] path, byte[] packagename, int length, char[] productID, int productIDLength, char[] versionInfo, int length1, char[] accountString, int accountLength);
	public native static int ExportFieldEx(byte[] exportData/*char[400]*/, byte[] path/*char[400]*/, int version/*input*/, char[] encoded/*output char[256]*/, char[] productID/*size must>20, return length*/);
	public native static int ExportFieldEx2(byte[] path/*char[400]*/, char[] encoded/*output char[19]*/, char[] productID/*size must>20, return length*/, char[] packagename/*size must>600, return length*/);
	public native static int GeneratePaymentFile(byte[] pathold/*char[400]*/, byte[] pathnew/*char[400]*/, byte[] Key128/*char[128]*/, byte[] paymentData/*char[1024]*/);
	public native static int VerifyPaymentFile(byte[] path/*Target file path char[400]*/, byte[] packagename/*char[600]*/, int length);
	public native static int VerifyPaymentFile2(byte[] path/*Target file path char[400]*/, char[] PaymentData/*char[1024]*/);

	public native static int EncodeID(char[] ID, int length, char[] Code);
	/**
	 * The _Bin variants work on byte arrays, with the input length passed separately from the
	 * output buffer.
	 */
	public native static int UrlEasyEncodeEx_Bin(byte[] StringData, int Length, byte[] encoded);
	public native static int ServerEasyDecodeEx_Bin(byte[] encoded/*char[256]*/, byte[] imei/*char[400]*/, int length, char[] StringData/*char[256]*/);
}
