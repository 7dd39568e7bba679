package com.norlezo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ImageSDK
{
	//Error code of Matcher.
	public final int UFM_OK							= 0;
	public final int UFM_ERROR						= -1;
	public final int UFM_ERR_NO_LICENSE				= -101;	//License file does not exist.
	public final int UFM_ERR_LICENSE_NOT_MATCH		= -102;	//License file is not valid.
	public final int UFM_ERR_LICENSE_EXPIRED		= -103;	//License file is expired.
	public final int UFM_ERR_NOT_SUPPORTED			= -111;	//Does not support the parameter.
	public final int UFM_ERR_INVALID_PARAMETERS		= -112;	//One of the arguments is invalid.
    public final int UFM_ERR_MATCH_TIMEOUT			= -401;	//Time out.
	public final int UFM_ERR_MATCH_ABORTED			= -402;	//Abort.
	public final int UFM_ERR_TEMPLATE_TYPE			= -411;	//It is impossible to match the two different type templates.

	//Parameter for Matcher
	public final int UFM_PARAM_FAST_MODE			= 301;
	public final int UFM_PARAM_SECURITY_LEVEL		= 302;
	public final int UFM_PARAM_USE_SIF				= 311;
	/**
	 * These values equal the UFE_TEMPLATE_TYPE_* values, so one type code serves both the
	 * extractor and the matcher.
	 */
	public final int UFM_TEMPLATE_TYPE_NORLEZO		= 2001;	//Matching Norlezo template.
	public final int UFM_TEMPLATE_TYPE_ISO19794_2	= 2002;	//Matching ISO 19794-2 template.
	public final int UFM_TEMPLATE_TYPE_ANSI378		= 2003;	//Matching ANSI 378 template.

	//Error code of Extractor.
	public final int UFE_OK							= 0;
	public final int UFE_ERROR						= -1;
	public final int UFE_ERR_NO_LICENSE				= -101;	//License file does not exist.
	public final int UFE_ERR_LICENSE_NOT_MATCH		= -102;	//License file is not valid.
	public final int UFE_ERR_LICENSE_EXPIRED		= -103;	//License file is expired.
	public final int UFE_ERR_NOT_SUPPORTED			= -111;	//Does not support the parameter.
	public final int UFE_ERR_INVALID_PARAMETERS		= -112;	//One of arguments is invalid.
	public final int UFE_ERR_NOT_GOOD_IMAGE			= -301;	//Image quality is bad.
	public final int UFE_ERR_EXTRACTION_FAILED		= -302;	//Extraction failed.
	public final int UFE_ERR_UNDEFINED_MODE			= -311;	//Scanner mode setting failed.
	public final int UFE_ERR_CORE_NOT_DETECTED		= -351;	//Core is not detected in the fingerprint image.
	public final int UFE_ERR_CORE_TO_LEFT			= -352;	//Core is located to the left of the position at the center of the image.
	public final int UFE_ERR_CORE_TO_LEFT_TOP		= -353;	//Core is located to the left-top of the position at the center of the image.
	public final int UFE_ERR_CORE_TO_TOP			= -354;	//Core is located to the top of the position at the center of the image.
	public final int UFE_ERR_CORE_TO_RIGHT_TOP		= -355;	//Core is located to the right-top of the position at the center of the image.
	public final int UFE_ERR_CORE_TO_RIGHT			= -356;	//Core is located to the right of the position at the center of the image.
	public final int UFE_ERR_CORE_TO_RIGHT_BOTTOM	= -357;	//Core is located to the right-bottom of the position at the center of the image.
	public final int UFE_ERR_CORE_TO_BOTTOM			= -358;	//Core is located to the bottom of the position at the center of the image.
	public final int UFE_ERR_CORE_TO_LEFT_BOTTOM	= -359;	//Core is located to the left-bottom of the position at the center of the image.

	//Parameter for Extractor.
	public final int UFE_PARAM_DETECT_CORE			= 301;
	public final int UFE_PARAM_TEMPLATE_SIZE		= 302;
	public final int UFE_PARAM_USE_SIF				= 311;

	//Scanner modes for Extractor.
	public final int UFE_MODE_SFR200				= 1001;
	public final int UFE_MODE_SFR300				= 1002;
	public final int UFE_MODE_SFR300v2				= 1003;
	public final int UFE_MODE_SFR300v2_Ver2			= 1004;
	public final int UFE_MODE_SFR500				= 1005;
	public final int UFE_MODE_SFR600				= 1006;
	public final int UFE_MODE_GENERAL				= 1007;	//Other capturing device is being used.
	public final int UFE_TEMPLATE_TYPE_NORLEZO		= 2001;	//Extracting Norlezo template
	public final int UFE_TEMPLATE_TYPE_ISO19794_2	= 2002;	//Extracting ISO 19794-2 template.
	public final int UFE_TEMPLATE_TYPE_ANSI378		= 2003;	//Extracting ANSI 378 template.

	/**
	 * This is a decimal million bytes, which is 48,576 fewer than 2^20.
	 */
	public final int UFE_MAX_IMAGE_BUFFER_LENGTH	= 1000000;	//1MB

	/**
	 * Handles and counts come back through caller-supplied arrays, because Java has no out
	 * parameters.
	 */
	public native int UFM_Create(long[] phMatcher);
	public native int UFM_Delete(long hMatcher);
	public native int UFM_GetParameter(long hMatcher, int nParam, int[] pnValue);
	public native int UFM_SetParameter(long hMatcher, int nParam, int[] pnValue);
	public native int UFM_GetErrorString(int nErrorCode, byte[] szErrorString);
	public native int UFM_Verify(long hMatcher, byte[] pRegTemplate, int nRegTemplateSize, byte[] pVerTemplate, int nVerTemplateSize, int[] pnScore);
	public native int UFM_Identify(long hMatcher, byte[] pProbeTemplate, int nProbeTemplateSize, byte[][] pppCandTemplate, int[] pnCandTemplateSize, int nCandidateNumber, int nSecurityLevel, int[] pnCandIndex);
	public native int UFM_IdentifyMT(long hMatcher, byte[] pProbeTemplate, int nProbeTemplateSize, byte[][] pppCandTemplate, int[] pnCandTemplateSize, int nCandidateNumber, int nSecurityLevel, int[] pnCandIndex);
	public native int UFM_AbortIdentify(long hMatcher);
	public native int UFM_IdentifyInit(long hMatcher, byte[] pProbeTemplate, int nProbeTemplateSize);
	public native int UFM_IdentifyNext(long hMatcher, byte[] pCandTemplate, int nCandTemplateSize, int[] pnScore);
	public native int UFM_SetTemplateType(long hMatcher, int nTemplateType);
	public native int UFM_GetTemplateType(long hMatcher, int[] pnTemplateType);
	public native int UFM_RotateTemplate(long hMatcher, byte[] pRegTemplate, int nRegTemplateSize);

	public native int UFE_Create(long[] phExtractor);
	public native int UFE_Delete(long hExtractor);
	public native int UFE_GetMode(long hExtractor, int[] pnMode);
	public native int UFE_SetMode(long hExtractor, int nMode);
	public native int UFE_GetParameter(long hExtractor, int nParam, int[] pnValue);
	public native int UFE_SetParameter(long hExtractor, int nParam, int[] pnValue);
	public native int UFE_Extract(long hExtractor, byte[] pFingerImage, int nFingerImageSize, int nWidth, int nHeight, byte[] pTemplateBuffer, int[] pnTemplateBufferSize, int[] pnRegenerationData);
	public native int UFE_SetEncryptionKey(long hExtractor, byte[] pEncryptionKey);
	public native int UFE_EncryptTemplate(long hExtractor, byte[] pTemplateBuffer, int nTemplateBufferSize, byte[] pEncryptedBuffer, int[] pnEncryptedSize);
	public native int UFE_DecryptTemplate(long hExtractor, byte[] pEncryptedBuffer, int nEncryptedSize, byte[] pTemplateBuffer, int[] pnTemplateBufferSize);
	public native int UFE_LoadImageFromBMPFile(String pBMPFilePath, byte[] pFingerImage, int[] pnWidth, int[] pnHeight);
	public native int UFE_LoadImageFromBMPBuffer(byte[] pBMPImageBuffer, int nBMPImageBufferSize, byte[] pFingerImage, int[] pnWidth, int[] pnHeight);
	public native int UFE_GetErrorString(int nErrorCode, byte[] szErrorString);
	public native int UFE_SetTemplateType(long hExtractor, int nTemplateType);
	public native int UFE_GetTemplateType(long hExtractor, int[] pnTemplateType);
	public native int UFE_LoadImageFromWSQFile(String pWSQFilePath, byte[] pFingerImage, int[] pnWidth, int[] pnHeight);
	public native int UFE_LoadImageFromWSQBuffer(byte[] pWSQImageBuffer, int nWSQImageBufferSize, byte[] pFingerImage, int[] pnWidth, int[] pnHeight);
	public native int UFE_GetImageBufferTo19794_4ImageBuffer(long hExtractor, byte[] pFingerImage, int nWidth, int nHeight, byte[] pIso19794_4ImageBuffer, int[] pnIso19794_4ImageLength);
	public native int UFE_GetImageBufferToBMPImageBuffer(long hExtractor, byte[] pFingerImage, int nWidth, int nHeight, byte[] pBMPImageBuffer, int[] pnBMPImageLength);
	public native int UFE_GetImageBufferToJPEGImageBuffer(long hExtractor, byte[] pFingerImage, int nWidth, int nHeight, byte[] pJPEGImageBuffer, int[] pnJPEGImageLength);
	public native int UFE_GetImageBufferToJP2ImageBuffer(long hExtractor, byte[] pFingerImage, int nWidth, int nHeight, byte[] pJP2ImageBuffer, int[] pnJP2ImageLength);

	static
	{
		try
		{
			// A library on java.library.path wins; the bundled copy inside the jar is only used
			// when this lookup fails.
			System.loadLibrary("ImageSDK");
		}
		catch(java.lang.UnsatisfiedLinkError e)
		{
			String osName = System.getProperty("os.name");
			if(osName.startsWith("Windows"))
			{
				ImageSDK.loadFromJar(System.getProperty("java.io.tmpdir"), "ImageSDK", true);
			}
			else
			{
				String lib_temp_path = System.getProperty("java.io.tmpdir");
				File lib_temp_dir = new File(lib_temp_path);
				// Only one missing folder level is created here. A SecurityException is rethrown
				// and fails class initialization.
				if(!lib_temp_dir.exists()) {
					try {
						lib_temp_dir.mkdir();
					} catch (SecurityException ex) {
						throw ex;
					}
				}
				try {
					ImageSDK.loadFromJar(lib_temp_path, "ImageSDK", true);
				} catch (java.lang.UnsatisfiedLinkError ex) {
					// Only a failure to load is reported here, so later native calls throw
					// UnsatisfiedLinkError.
					System.out.println("ERROR: Cannot load libImageSDK.so...");
				}
			}
		}
	}

	private static String GetOSDependentModulename(String modulename)
	{
		String ret = modulename;
		String osName = System.getProperty("os.name");
		if(osName.startsWith("Windows"))
		{
			ret += ".dll";
		}
		else
		{
			// "ImageSDK" becomes "libImageSDK.so" on every non-Windows system, or "ImageSDK.dll"
			// on Windows.
			ret = "lib" + modulename + ".so";
		}

		return ret;
	}

	//Copies the bundled native library out of the jar into a new private folder under strLibraryPath and optionally loads it.
	private static void loadFromJar(String strLibraryPath, String modulename, boolean loadNow)
	{
		try {
			String data_model = System.getProperty("sun.arch.data.model");
			String arch = "x86";
			// Any data model not starting with "64" falls back to the x86 build.
			if (data_model.startsWith("64")) {
				arch = "x64";
			}
			// The path is picked by OS and data model, e.g. "/natives/x64/libImageSDK.so" on
			// 64-bit Linux. A missing resource gives null, and the exception that follows is
			// caught below and printed.
			InputStream lib_in = ImageSDK.class.getResourceAsStream("/natives/" + arch + "/"+GetOSDependentModulename(modulename));
			if (lib_in.available() > 0) {
				byte[] buffer = new byte[1024];
				int len = -1;
				// Each call makes a fresh uniquely named folder whose name starts with modulename,
				// so two processes never overwrite each other's copy. The parent folder must
				// already exist, which is why the static block creates the temp folder first.
				File lib_temp_dir = Files.createTempDirectory(Paths.get(strLibraryPath), modulename).toFile();
				lib_temp_dir.deleteOnExit();
				File lib_temp_file = new File(lib_temp_dir, GetOSDependentModulename(modulename));
				lib_temp_file.deleteOnExit();
				String lib_temp_path = lib_temp_file.getPath();
				FileOutputStream temp_out = new FileOutputStream(lib_temp_file);

				while ((len = lib_in.read(buffer)) != -1) {
					temp_out.write(buffer, 0, len);
				}
				temp_out.close();
				lib_in.close();
				// deleteOnExit removes files in reverse order of registration, so registering the
				// folder before the file lets the file be deleted first and the then-empty folder
				// after it.
				if(!System.getProperty("os.name").startsWith("Windows"))
				{
					// Outside Windows, the copied file gets read and execute bits before
					// System.load maps it.
					Runtime.getRuntime().exec(new String[] { "chmod", "755", lib_temp_path }).waitFor();
				}
				if(loadNow)
					System.load(lib_temp_file.getAbsolutePath());
			}
			else
			{
				System.out.println("Abnormal module size..." + modulename);
			}
		}
		catch (Exception e) {
			// Every failure is only printed, so the class still initializes and the first native
			// call throws UnsatisfiedLinkError instead.
			System.out.println("Cannot load module " + modulename);
		}
	}
};
