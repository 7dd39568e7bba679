package com.norlezo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

//The test JVM has no libImageSDK on java.library.path, so each test also loads the copy bundled in target/classes.
public class ImageSDKTest
{
	final ImageSDK sdk = new ImageSDK();

	@Test
	public void settings()
	{
		long[] matcher = new long[1], extractor = new long[1];
		int[] value = { 7 };
		assertEquals(sdk.UFM_OK, sdk.UFM_Create(matcher));
		assertEquals(sdk.UFE_OK, sdk.UFE_Create(extractor));
		assertEquals(sdk.UFM_OK, sdk.UFM_SetParameter(matcher[0], sdk.UFM_PARAM_SECURITY_LEVEL, value));
		value[0] = 0;
		assertEquals(sdk.UFM_OK, sdk.UFM_GetParameter(matcher[0], sdk.UFM_PARAM_SECURITY_LEVEL, value));
		assertEquals(7, value[0]);
		assertEquals(sdk.UFE_ERR_NOT_SUPPORTED, sdk.UFE_GetParameter(extractor[0], 999, value));
		assertEquals(sdk.UFE_OK, sdk.UFE_SetMode(extractor[0], sdk.UFE_MODE_SFR300));
		assertEquals(sdk.UFE_ERR_UNDEFINED_MODE, sdk.UFE_SetMode(extractor[0], 1008));
		assertEquals(sdk.UFE_OK, sdk.UFE_GetMode(extractor[0], value));
		assertEquals(sdk.UFE_MODE_SFR300, value[0]);
		assertEquals(sdk.UFM_OK, sdk.UFM_SetTemplateType(matcher[0], sdk.UFM_TEMPLATE_TYPE_ANSI378));
		assertEquals(sdk.UFE_ERR_INVALID_PARAMETERS, sdk.UFE_SetTemplateType(extractor[0], 2004));
		assertEquals(sdk.UFM_OK, sdk.UFM_GetTemplateType(matcher[0], value));
		assertEquals(sdk.UFM_TEMPLATE_TYPE_ANSI378, value[0]);
		assertEquals(sdk.UFM_OK, sdk.UFM_Delete(matcher[0]));
		assertEquals(sdk.UFM_ERR_INVALID_PARAMETERS, sdk.UFM_GetTemplateType(matcher[0], value));
		assertEquals(sdk.UFE_OK, sdk.UFE_Delete(extractor[0]));
	}

	@Test
	public void errorStrings()
	{
		byte[] text = new byte[128];
		assertEquals(sdk.UFE_OK, sdk.UFE_GetErrorString(sdk.UFE_ERR_NOT_GOOD_IMAGE, text));
		assertEquals("Image quality is bad.", new String(text).trim());
		assertEquals(sdk.UFM_ERR_INVALID_PARAMETERS, sdk.UFM_GetErrorString(-12345, text));
	}
}
