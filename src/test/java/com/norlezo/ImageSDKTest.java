/*
 * JUnit 4 tests that check ImageSDK's extractor and matcher through their integer result codes and
 * outputs. JUnit makes a new instance for each test method, so the instance initializer gives each
 * test a fresh matcher handle and extractor handle, each held in element 0 of a one-element array.
 * Ring images from rings become templates through extract, and verify scores them. Both helpers
 * assert OK, so any failed call inside them fails the test.
 */
package com.norlezo;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.Test;

//With no libImageSDK on java.library.path, each test loads the bundled copy.
public class ImageSDKTest
{
	final ImageSDK sdk = new ImageSDK();
	final long[] matcher = new long[1], extractor = new long[1];
	{
		sdk.UFM_Create(matcher);
		sdk.UFE_Create(extractor);
	}

	//Rings around (x, y) in 256 x 256 pixels: a sine of the distance to that centre.
	static byte[] rings(int x, int y)
	{
		// Pixels are stored row by row: i = 300 is pixel (44, 1). Values stay within 28..228, and
		// the centre itself, at distance 0, gets 128.
		byte[] image = new byte[65536];
		for(int i = 0; i < image.length; i++)
			image[i] = (byte)(128 + 100 * Math.sin(Math.hypot(i % 256 - x, i / 256 - y) / 3));
		return image;
	}

	byte[] extract(byte[] image)
	{
		byte[] template = new byte[258];
		// The size that Extract writes is discarded and the last argument is null; 256 x 256
		// matches the images from rings.
		assertEquals(sdk.UFE_OK, sdk.UFE_Extract(extractor[0], image, image.length, 256, 256, template, new int[1], null));
		return template;
	}

	int verify(byte[] first, byte[] second)
	{
		int[] score = new int[1];
		assertEquals(sdk.UFM_OK, sdk.UFM_Verify(matcher[0], first, 258, second, 258, score));
		return score[0];
	}

	@Test
	public void settings()
	{
		int[] value = { 7 };
		sdk.UFM_SetParameter(matcher[0], sdk.UFM_PARAM_SECURITY_LEVEL, value);
		// Reading into a new array proves that the 7 came back from the matcher and was not simply
		// left in value.
		sdk.UFM_GetParameter(matcher[0], sdk.UFM_PARAM_SECURITY_LEVEL, value = new int[1]);
		assertEquals(7, value[0]);
		// An unknown parameter, an unaccepted mode and an unaccepted template type each give their
		// own error code.
		assertEquals(sdk.UFE_ERR_NOT_SUPPORTED, sdk.UFE_GetParameter(extractor[0], 999, value));
		assertEquals(sdk.UFE_ERR_UNDEFINED_MODE, sdk.UFE_SetMode(extractor[0], 1008));
		assertEquals(sdk.UFE_ERR_INVALID_PARAMETERS, sdk.UFE_SetTemplateType(extractor[0], 2004));
		sdk.UFM_Delete(matcher[0]);
		// After Delete the handle is unknown, so any use of it reports invalid parameters.
		assertEquals(sdk.UFM_ERR_INVALID_PARAMETERS, sdk.UFM_GetTemplateType(matcher[0], value));
	}

	@Test
	public void errorStrings()
	{
		byte[] text = new byte[64];
		sdk.UFE_GetErrorString(sdk.UFE_ERR_NOT_GOOD_IMAGE, text);
		// trim drops the zero bytes that follow the message in the 64-byte buffer.
		assertEquals("Image quality is bad.", new String(text).trim());
		assertEquals(sdk.UFM_ERR_INVALID_PARAMETERS, sdk.UFM_GetErrorString(-12345, text));
	}

	@Test
	public void extractAndVerify()
	{
		byte[] first = extract(rings(60, 60)), blank = new byte[65536];
		assertEquals(100, verify(first, first));
		assertTrue(verify(first, extract(rings(200, 170))) < 80);
		// An all-zero image is uniform everywhere and must be refused as bad quality.
		assertEquals(sdk.UFE_ERR_NOT_GOOD_IMAGE, sdk.UFE_Extract(extractor[0], blank, 65536, 256, 256, new byte[258], new int[1], null));
		// The extractor's type is not changed, so its templates no longer match the matcher's type
		// and Verify fails.
		sdk.UFM_SetTemplateType(matcher[0], sdk.UFM_TEMPLATE_TYPE_ISO19794_2);
		assertEquals(sdk.UFM_ERR_TEMPLATE_TYPE, sdk.UFM_Verify(matcher[0], first, 258, first, 258, new int[1]));
	}

	@Test
	public void identify()
	{
		byte[] probe = extract(rings(60, 60)), other = extract(rings(200, 170));
		byte[][] candidates = { other, probe };
		int[] sizes = { 258, 258 }, index = new int[1], score = new int[1];
		sdk.UFM_Identify(matcher[0], probe, 258, candidates, sizes, 2, 6, index);
		assertEquals(1, index[0]);
		sdk.UFM_Identify(matcher[0], probe, 258, candidates, sizes, 1, 6, index);
		// With count 1 only other is scored, and it falls short of the threshold, so the index is
		// -1.
		assertEquals(-1, index[0]);
		sdk.UFM_IdentifyInit(matcher[0], probe, 258);
		sdk.UFM_IdentifyNext(matcher[0], other, 258, score);
		// IdentifyNext scores one candidate against the probe stored by IdentifyInit and must
		// equal a plain verify.
		assertEquals(verify(probe, other), score[0]);
	}

	@Test
	public void rotation()
	{
		//Rings around (195, 195) are those around (60, 60) turned by 180 degrees.
		byte[] template = extract(rings(60, 60)), rotated = extract(rings(195, 195));
		assertTrue(verify(template, rotated) < 80);
		sdk.UFM_RotateTemplate(matcher[0], rotated, 258);
		assertTrue(verify(template, rotated) >= 95);
	}

	@Test
	public void encryption()
	{
		byte[] template = extract(rings(60, 60)), encrypted = new byte[512], decrypted = new byte[512];
		int[] size = new int[1];
		sdk.UFE_SetEncryptionKey(extractor[0], new byte[16]);
		sdk.UFE_EncryptTemplate(extractor[0], template, 258, encrypted, size);
		// 258 bytes is 16 blocks of 16 plus 2 bytes, so the ciphertext fills 17 blocks, which is
		// 272 bytes.
		assertEquals(272, size[0]);
		sdk.UFE_DecryptTemplate(extractor[0], encrypted, 272, decrypted, size);
		assertArrayEquals(template, Arrays.copyOf(decrypted, size[0]));
		assertEquals(sdk.UFE_ERR_INVALID_PARAMETERS, sdk.UFE_SetEncryptionKey(extractor[0], new byte[5]));
	}

	@Test
	public void loadImages() throws Exception
	{
		String wsq = "src/test/resources/sample.wsq";
		byte[] file = Files.readAllBytes(Path.of(wsq)), image = new byte[sdk.UFE_MAX_IMAGE_BUFFER_LENGTH], again = new byte[sdk.UFE_MAX_IMAGE_BUFFER_LENGTH];
		int[] width = new int[1], height = new int[1], length = new int[1];
		sdk.UFE_LoadImageFromWSQFile(wsq, image, width, height);
		assertEquals("545 x 622", width[0] + " x " + height[0]);
		sdk.UFE_LoadImageFromWSQBuffer(file, file.length, again, width, height);
		assertArrayEquals(image, again);
		sdk.UFE_GetImageBufferToBMPImageBuffer(extractor[0], image, 545, 622, file = new byte[sdk.UFE_MAX_IMAGE_BUFFER_LENGTH], length);
		// again is reallocated so that pixels left over from the WSQ decoding cannot make the BMP
		// round trip pass.
		sdk.UFE_LoadImageFromBMPBuffer(file, length[0], again = new byte[sdk.UFE_MAX_IMAGE_BUFFER_LENGTH], width, height);
		assertArrayEquals(image, again);
		assertEquals(sdk.UFE_ERR_INVALID_PARAMETERS, sdk.UFE_LoadImageFromBMPFile("missing.bmp", image, width, height));
	}

	@Test
	public void writeImages()
	{
		byte[] image = rings(60, 60), output = new byte[100000];
		int[] length = new int[1];
		sdk.UFE_GetImageBufferToJPEGImageBuffer(extractor[0], image, 256, 256, output, length);
		// A JPEG stream begins with the FFD8 marker; & 0xFFFF undoes the sign extension from
		// getShort.
		assertEquals(0xFFD8, ByteBuffer.wrap(output).getShort() & 0xFFFF);
		sdk.UFE_GetImageBufferToJP2ImageBuffer(extractor[0], image, 256, 256, output, length);
		assertEquals("jP  ", new String(output, 4, 4));
		sdk.UFE_GetImageBufferTo19794_4ImageBuffer(extractor[0], image, 256, 256, output, length);
		assertEquals("FIR\0", new String(output, 0, 4));
		// The four bytes at offset 10 must hold the record length: 46 header bytes plus 256 x 256
		// = 65536 pixel bytes.
		assertEquals(46 + 65536, ByteBuffer.wrap(output).getInt(10));
		assertEquals(sdk.UFE_ERR_INVALID_PARAMETERS, sdk.UFE_GetImageBufferTo19794_4ImageBuffer(extractor[0], image, 256, 256, new byte[100], length));
	}
}
