// Stand-in for the maker's libImageSDK.so, reached through stubs/native: a thrown exception answers
// -112. It is no fingerprint engine: a template is the ridge direction of each cell of a 16 x 16 grid.
package com.norlezo.stub;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;

public class ImageSDKStub
{
	static final int OK							= 0;
	static final int ERR_INVALID_PARAMETERS		= -112;

	//Error messages, the same for Matcher and Extractor.
	static final Map<Integer, String> messages = new HashMap<>(Map.of(0, "No error.", -1, "Error.",
		-101, "License file does not exist.", -102, "License file is not valid.", -103, "License file is expired.",
		-111, "Does not support the parameter.", -112, "One of the arguments is invalid.", -301, "Image quality is bad.",
		-302, "Extraction failed.", -311, "Scanner mode setting failed."));
	static
	{
		messages.put(-351, "Core is not detected in the fingerprint image.");
		String[] sides = { "left", "left-top", "top", "right-top", "right", "right-bottom", "bottom", "left-bottom" };
		for(int i = 0; i < sides.length; i++)
			messages.put(-352 - i, "Core is located to the " + sides[i] + " of the position at the center of the image.");
		messages.put(-401, "Time out.");
		messages.put(-402, "Abort.");
		messages.put(-411, "It is impossible to match the two different type templates.");
	}

	//State of one matcher or extractor.
	static class State
	{
		final Map<Integer, Integer> parameters = new HashMap<>(Map.of(301, 0, 302, 0, 311, 0));
		int templateType = 2001;
		int mode = 1007;
		volatile boolean aborted;
		byte[] probe;
		byte[] key;
	}

	static final Map<Long, State> handles = new ConcurrentHashMap<>();
	static final AtomicLong lastHandle = new AtomicLong();

	//Throws for an unknown handle.
	static State state(long handle)
	{
		State state = handles.get(handle);
		if(state == null)
			throw new IllegalArgumentException("Unknown handle");
		return state;
	}

	public static int Create(long[] handle)
	{
		handle[0] = lastHandle.incrementAndGet();
		handles.put(handle[0], new State());
		return OK;
	}

	public static int Delete(long handle)
	{
		return handles.remove(handle) == null ? ERR_INVALID_PARAMETERS : OK;
	}

	public static int GetParameter(long handle, int parameter, int[] value)
	{
		Integer known = state(handle).parameters.get(parameter);
		if(known == null)
			return -111;	//Does not support the parameter.
		value[0] = known;
		return OK;
	}

	public static int SetParameter(long handle, int parameter, int[] value)
	{
		return state(handle).parameters.replace(parameter, value[0]) == null ? -111 : OK;
	}

	public static int SetTemplateType(long handle, int templateType)
	{
		State state = state(handle);
		if(templateType < 2001 || templateType > 2003)
			return ERR_INVALID_PARAMETERS;
		state.templateType = templateType;
		return OK;
	}

	public static int GetTemplateType(long handle, int[] templateType)
	{
		templateType[0] = state(handle).templateType;
		return OK;
	}

	public static int SetMode(long handle, int mode)
	{
		State state = state(handle);
		if(mode < 1001 || mode > 1007)
			return -311;	//Scanner mode setting failed.
		state.mode = mode;
		return OK;
	}

	public static int GetMode(long handle, int[] mode)
	{
		mode[0] = state(handle).mode;
		return OK;
	}

	//Writes the code's message, then a 0 byte.
	public static int GetErrorString(int code, byte[] text)
	{
		String message = messages.get(code);
		if(message == null)
			return ERR_INVALID_PARAMETERS;
		byte[] bytes = (message + "\0").getBytes();
		System.arraycopy(bytes, 0, text, 0, bytes.length);
		return OK;
	}

	//Image is width x height grey bytes, row by row; a template is its type in 2 bytes, then 256 cells.
	public static int Extract(long handle, byte[] image, int imageSize, int width, int height, byte[] template, int[] templateSize, int[] regenerationData)
	{
		State state = state(handle);
		if(width < 16 || height < 16 || (long)width * height > imageSize)
			return ERR_INVALID_PARAMETERS;
		double[][] sums = new double[256][3];	//Sums of dx², dy² and dx·dy of each cell.
		for(int y = 0; y < height - 1; y++)
			for(int x = 0; x < width - 1; x++)
			{
				int at = y * width + x;
				int dx = (image[at + 1] & 0xFF) - (image[at] & 0xFF), dy = (image[at + width] & 0xFF) - (image[at] & 0xFF);
				double[] cell = sums[y * 16 / height * 16 + x * 16 / width];
				cell[0] += dx * dx;
				cell[1] += dy * dy;
				cell[2] += dx * dy;
			}
		template[0] = (byte)(state.templateType >> 8);
		template[1] = (byte)state.templateType;
		int blank = 0;
		for(int i = 0; i < 256; i++)
		{
			double[] cell = sums[i];
			blank += cell[0] + cell[1] == 0 ? 1 : 0;
			//The direction, atan2(...) / 2, from -pi/2..pi/2 onto 0..255.
			template[2 + i] = (byte)Math.round((Math.atan2(2 * cell[2], cell[0] - cell[1]) + Math.PI) / (2 * Math.PI) * 255);
		}
		if(blank > 128)
			return -301;	//Image quality is bad.
		templateSize[0] = 258;
		return OK;
	}

	//Score is 100 x the mean cos² of the differences of the cells' directions.
	public static int Verify(long handle, byte[] first, int firstSize, byte[] second, int secondSize, int[] score)
	{
		int templateType = state(handle).templateType;
		if(ByteBuffer.wrap(first).getShort() != templateType || ByteBuffer.wrap(second).getShort() != templateType)
			return -411;	//Two different type templates.
		double sum = 0;
		for(int i = 2; i < 258; i++)
			sum += Math.pow(Math.cos(((first[i] & 0xFF) - (second[i] & 0xFF)) * Math.PI / 255), 2);
		score[0] = (int)Math.round(sum * 100 / 256);
		return OK;
	}

	//Index is the best candidate whose score reaches 50 + 5 x securityLevel, else -1.
	public static int Identify(long handle, byte[] probe, int probeSize, byte[][] candidates, int[] candidateSizes, int count, int securityLevel, int[] index)
	{
		State state = state(handle);
		state.aborted = false;
		int[] score = new int[1];
		index[0] = -1;
		for(int i = 0, best = 49 + 5 * securityLevel; i < count; i++)
		{
			if(state.aborted)
				return -402;	//Abort.
			int error = Verify(handle, probe, probeSize, candidates[i], candidateSizes[i], score);
			if(error != OK)
				return error;
			if(score[0] > best)
			{
				index[0] = i;
				best = score[0];
			}
		}
		return OK;
	}

	public static int IdentifyMT(long handle, byte[] probe, int probeSize, byte[][] candidates, int[] candidateSizes, int count, int securityLevel, int[] index)
	{
		return Identify(handle, probe, probeSize, candidates, candidateSizes, count, securityLevel, index);
	}

	public static int AbortIdentify(long handle)
	{
		state(handle).aborted = true;
		return OK;
	}

	public static int IdentifyInit(long handle, byte[] probe, int probeSize)
	{
		state(handle).probe = Arrays.copyOf(probe, probeSize);
		return OK;
	}

	//Before any IdentifyInit the probe is null, and Verify throws.
	public static int IdentifyNext(long handle, byte[] candidate, int candidateSize, int[] score)
	{
		byte[] probe = state(handle).probe;
		return Verify(handle, probe, probe.length, candidate, candidateSize, score);
	}

	//Turns the template by 180 degrees: a direction stays the same, the cells' order is reversed.
	public static int RotateTemplate(long handle, byte[] template, int size)
	{
		state(handle);
		if(size != 258)
			return ERR_INVALID_PARAMETERS;
		byte[] cells = Arrays.copyOfRange(template, 2, 258);
		for(int i = 0; i < 256; i++)
			template[257 - i] = cells[i];
		return OK;
	}

	public static int SetEncryptionKey(long handle, byte[] key)
	{
		State state = state(handle);
		if(key.length != 16 && key.length != 24 && key.length != 32)
			return ERR_INVALID_PARAMETERS;
		state.key = key.clone();
		return OK;
	}

	public static int EncryptTemplate(long handle, byte[] template, int templateSize, byte[] encrypted, int[] encryptedSize) throws Exception
	{
		return crypt(handle, Cipher.ENCRYPT_MODE, template, templateSize, encrypted, encryptedSize);
	}

	public static int DecryptTemplate(long handle, byte[] encrypted, int encryptedSize, byte[] template, int[] templateSize) throws Exception
	{
		return crypt(handle, Cipher.DECRYPT_MODE, encrypted, encryptedSize, template, templateSize);
	}

	//No key yet, a short output or a wrong key throws.
	static int crypt(long handle, int mode, byte[] input, int inputSize, byte[] output, int[] outputSize) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(mode, new SecretKeySpec(state(handle).key, "AES"));
		outputSize[0] = cipher.doFinal(input, 0, inputSize, output);
		return OK;
	}

	public static int LoadImageFromBMPFile(String path, byte[] image, int[] width, int[] height) throws Exception
	{
		byte[] bmp = Files.readAllBytes(Paths.get(path));
		return LoadImageFromBMPBuffer(bmp, bmp.length, image, width, height);
	}

	public static int LoadImageFromBMPBuffer(byte[] bmp, int bmpSize, byte[] image, int[] width, int[] height) throws Exception
	{
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bmp, 0, bmpSize));
		BufferedImage grey = new BufferedImage(decoded.getWidth(), decoded.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		grey.getGraphics().drawImage(decoded, 0, 0, null);
		return copy(grey.getWidth(), grey.getHeight(), ((DataBufferByte)grey.getRaster().getDataBuffer()).getData(), image, width, height);
	}

	public static int LoadImageFromWSQFile(String path, byte[] image, int[] width, int[] height) throws Exception
	{
		byte[] wsq = Files.readAllBytes(Paths.get(path));
		return LoadImageFromWSQBuffer(wsq, wsq.length, image, width, height);
	}

	public static int LoadImageFromWSQBuffer(byte[] wsq, int wsqSize, byte[] image, int[] width, int[] height)
	{
		Bitmap bitmap = Jnbis.wsq().decode(Arrays.copyOf(wsq, wsqSize)).asBitmap();
		return copy(bitmap.getWidth(), bitmap.getHeight(), bitmap.getPixels(), image, width, height);
	}

	//A short buffer throws.
	static int copy(int w, int h, byte[] pixels, byte[] image, int[] width, int[] height)
	{
		System.arraycopy(pixels, 0, image, 0, w * h);
		width[0] = w;
		height[0] = h;
		return OK;
	}

	public static int GetImageBufferToBMPImageBuffer(long handle, byte[] image, int width, int height, byte[] output, int[] length) throws Exception
	{
		return encode("bmp", handle, image, width, height, output, length);
	}

	public static int GetImageBufferToJPEGImageBuffer(long handle, byte[] image, int width, int height, byte[] output, int[] length) throws Exception
	{
		return encode("jpeg", handle, image, width, height, output, length);
	}

	public static int GetImageBufferToJP2ImageBuffer(long handle, byte[] image, int width, int height, byte[] output, int[] length) throws Exception
	{
		return encode("jpeg2000", handle, image, width, height, output, length);
	}

	static int encode(String format, long handle, byte[] image, int width, int height, byte[] output, int[] length) throws Exception
	{
		state(handle);
		BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		grey.getRaster().setDataElements(0, 0, width, height, image);
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		ImageIO.write(grey, format, encoded);
		return put(encoded.toByteArray(), output, length);
	}

	//An ISO/IEC 19794-4:2005 finger image record of one uncompressed 500 ppi image.
	public static int GetImageBufferTo19794_4ImageBuffer(long handle, byte[] image, int width, int height, byte[] output, int[] length)
	{
		state(handle);
		int size = width * height;
		ByteBuffer record = ByteBuffer.allocate(46 + size);	//Big-endian, zero-filled.
		record.put(("FIR\0" + "010\0").getBytes()).putShort((short)0).putInt(46 + size);
		record.putInt(31).put((byte)1).put((byte)1);	//Device 0, acquisition level 31, 1 finger, pixels per inch.
		record.putLong(500 * 0x0001000100010001L).put((byte)8).put(new byte[3]);	//Resolutions 500, depth 8, no compression.
		record.putInt(14 + size).put(new byte[] { 0, 1, 1, 0, 0 });	//Finger position, views 1 of 1, quality, impression.
		record.putShort((short)width).putShort((short)height).put((byte)0).put(image, 0, size);
		return put(record.array(), output, length);
	}

	//An output too short throws.
	static int put(byte[] bytes, byte[] output, int[] length)
	{
		System.arraycopy(bytes, 0, output, 0, bytes.length);
		length[0] = bytes.length;
		return OK;
	}
}
