/*
 * Stand-in for the maker's libImageSDK.so, which can't be had: stubs/native/ImageSDK.c forwards
 * each native method of com.norlezo.ImageSDK to the method here of the same name less its UFM_
 * or UFE_ prefix, and answers -112 (ERR_INVALID_PARAMETERS) for any exception thrown here.
 * It is no fingerprint engine: a template is the ridge direction of each cell of a 16 x 16 grid
 * over the image, and two templates match as far as their directions agree.
 */
package com.norlezo.stub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ImageSDKStub
{
	static final int OK							= 0;
	static final int ERR_NOT_SUPPORTED			= -111;
	static final int ERR_INVALID_PARAMETERS		= -112;
	static final int ERR_NOT_GOOD_IMAGE			= -301;
	static final int ERR_UNDEFINED_MODE			= -311;
	static final int ERR_MATCH_ABORTED			= -402;
	static final int ERR_TEMPLATE_TYPE			= -411;
	static final int TEMPLATE_SIZE				= 258;	//Type in 2 bytes, then 16 x 16 cells.

	//Messages of the error codes, the same for Matcher and Extractor.
	static final Map<Integer, String> messages = new HashMap<>();
	static
	{
		messages.put(0, "No error.");
		messages.put(-1, "Error.");
		messages.put(-101, "License file does not exist.");
		messages.put(-102, "License file is not valid.");
		messages.put(-103, "License file is expired.");
		messages.put(-111, "Does not support the parameter.");
		messages.put(-112, "One of the arguments is invalid.");
		messages.put(-301, "Image quality is bad.");
		messages.put(-302, "Extraction failed.");
		messages.put(-311, "Scanner mode setting failed.");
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
			throw new IllegalArgumentException("Unknown handle " + handle);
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
			return ERR_NOT_SUPPORTED;
		value[0] = known;
		return OK;
	}

	public static int SetParameter(long handle, int parameter, int[] value)
	{
		return state(handle).parameters.replace(parameter, value[0]) == null ? ERR_NOT_SUPPORTED : OK;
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
			return ERR_UNDEFINED_MODE;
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
		byte[] bytes = message.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, text, 0, bytes.length);
		text[bytes.length] = 0;
		return OK;
	}

	//Image is width x height grey bytes, row by row; the template holds each cell's ridge direction.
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
			if(cell[0] + cell[1] == 0)
				blank++;
			double direction = Math.atan2(2 * cell[2], cell[0] - cell[1]) / 2;
			template[2 + i] = (byte)Math.round((direction + Math.PI / 2) / Math.PI * 255);
		}
		if(blank > 128)
			return ERR_NOT_GOOD_IMAGE;
		templateSize[0] = TEMPLATE_SIZE;
		return OK;
	}

	//Score is 100 x the mean cos² of the differences of the two templates' cell directions.
	public static int Verify(long handle, byte[] first, int firstSize, byte[] second, int secondSize, int[] score)
	{
		int templateType = state(handle).templateType;
		if(((first[0] & 0xFF) << 8 | first[1] & 0xFF) != templateType || ((second[0] & 0xFF) << 8 | second[1] & 0xFF) != templateType)
			return ERR_TEMPLATE_TYPE;
		double sum = 0;
		for(int i = 2; i < TEMPLATE_SIZE; i++)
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
		int best = -1, bestScore = 50 + 5 * securityLevel - 1;
		for(int i = 0; i < count; i++)
		{
			if(state.aborted)
				return ERR_MATCH_ABORTED;
			int error = Verify(handle, probe, probeSize, candidates[i], candidateSizes[i], score);
			if(error != OK)
				return error;
			if(score[0] > bestScore)
			{
				best = i;
				bestScore = score[0];
			}
		}
		index[0] = best;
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

	//Turns the template by 180 degrees: its cells in reverse order, as a direction is the same after a half turn.
	public static int RotateTemplate(long handle, byte[] template, int size)
	{
		state(handle);
		if(size != TEMPLATE_SIZE)
			return ERR_INVALID_PARAMETERS;
		for(int i = 2, j = TEMPLATE_SIZE - 1; i < j; i++, j--)
		{
			byte cell = template[i];
			template[i] = template[j];
			template[j] = cell;
		}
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
}
