package com.norlezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

//The test JVM has no libImageSDK on java.library.path, so each test also loads the copy bundled in target/classes.
public class ImageSDKTest
{
	static final int SIZE = 256;
	final ImageSDK sdk = new ImageSDK();
	final long[] matcher = new long[1], extractor = new long[1];

	@Before
	public void create()
	{
		assertEquals(sdk.UFM_OK, sdk.UFM_Create(matcher));
		assertEquals(sdk.UFE_OK, sdk.UFE_Create(extractor));
	}

	//Rings around (x, y): a sine of the distance to that centre.
	static byte[] rings(int x, int y)
	{
		byte[] image = new byte[SIZE * SIZE];
		for(int i = 0; i < image.length; i++)
			image[i] = (byte)(128 + 100 * Math.sin(Math.hypot(i % SIZE - x, i / SIZE - y) / 3));
		return image;
	}

	byte[] extract(byte[] image)
	{
		byte[] template = new byte[1024];
		int[] size = new int[1];
		assertEquals(sdk.UFE_OK, sdk.UFE_Extract(extractor[0], image, image.length, SIZE, SIZE, template, size, new int[1]));
		return Arrays.copyOf(template, size[0]);
	}

	int verify(byte[] first, byte[] second)
	{
		int[] score = new int[1];
		assertEquals(sdk.UFM_OK, sdk.UFM_Verify(matcher[0], first, first.length, second, second.length, score));
		return score[0];
	}

	@Test
	public void settings()
	{
		int[] value = { 7 };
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

	@Test
	public void extractAndVerify()
	{
		byte[] first = extract(rings(60, 60)), second = extract(rings(200, 170));
		assertEquals(100, verify(first, first));
		assertTrue(verify(first, second) < 80);
		byte[] blank = new byte[SIZE * SIZE];
		assertEquals(sdk.UFE_ERR_NOT_GOOD_IMAGE, sdk.UFE_Extract(extractor[0], blank, blank.length, SIZE, SIZE, new byte[1024], new int[1], new int[1]));
		sdk.UFM_SetTemplateType(matcher[0], sdk.UFM_TEMPLATE_TYPE_ISO19794_2);
		assertEquals(sdk.UFM_ERR_TEMPLATE_TYPE, sdk.UFM_Verify(matcher[0], first, first.length, first, first.length, new int[1]));
	}

	@Test
	public void identify()
	{
		byte[] probe = extract(rings(60, 60)), other = extract(rings(200, 170)), third = extract(rings(60, 200));
		byte[][] candidates = { other, third, probe };
		int[] sizes = { other.length, third.length, probe.length }, index = new int[1], score = new int[1];
		assertEquals(sdk.UFM_OK, sdk.UFM_Identify(matcher[0], probe, probe.length, candidates, sizes, 3, 6, index));
		assertEquals(2, index[0]);
		assertEquals(sdk.UFM_OK, sdk.UFM_Identify(matcher[0], probe, probe.length, candidates, sizes, 2, 6, index));
		assertEquals(-1, index[0]);
		assertEquals(sdk.UFM_OK, sdk.UFM_IdentifyInit(matcher[0], probe, probe.length));
		assertEquals(sdk.UFM_OK, sdk.UFM_IdentifyNext(matcher[0], third, third.length, score));
		assertEquals(verify(probe, third), score[0]);
	}

	@Test
	public void rotation()
	{
		byte[] image = rings(60, 60), turned = new byte[image.length];
		for(int i = 0; i < image.length; i++)
			turned[i] = image[image.length - 1 - i];
		byte[] template = extract(image), rotated = extract(turned);
		assertTrue(verify(template, rotated) < 80);
		assertEquals(sdk.UFM_OK, sdk.UFM_RotateTemplate(matcher[0], rotated, rotated.length));
		assertTrue(verify(template, rotated) >= 95);
	}

	@Test
	public void encryption()
	{
		byte[] template = extract(rings(60, 60)), encrypted = new byte[1024], decrypted = new byte[1024];
		int[] size = new int[1];
		assertEquals(sdk.UFE_OK, sdk.UFE_SetEncryptionKey(extractor[0], "sixteen byte key".getBytes()));
		assertEquals(sdk.UFE_OK, sdk.UFE_EncryptTemplate(extractor[0], template, template.length, encrypted, size));
		assertEquals(272, size[0]);
		assertEquals(sdk.UFE_OK, sdk.UFE_DecryptTemplate(extractor[0], encrypted, size[0], decrypted, size));
		assertArrayEquals(template, Arrays.copyOf(decrypted, size[0]));
		assertEquals(sdk.UFE_ERR_INVALID_PARAMETERS, sdk.UFE_SetEncryptionKey(extractor[0], new byte[5]));
	}
}
