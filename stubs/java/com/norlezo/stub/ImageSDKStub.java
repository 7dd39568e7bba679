/*
 * Stand-in for the maker's libImageSDK.so, which can't be had: stubs/native/ImageSDK.c forwards
 * each native method of com.norlezo.ImageSDK to the method here of the same name less its UFM_
 * or UFE_ prefix, and answers -112 (ERR_INVALID_PARAMETERS) for any exception thrown here.
 */
package com.norlezo.stub;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ImageSDKStub
{
	static final int OK							= 0;
	static final int ERR_NOT_SUPPORTED			= -111;
	static final int ERR_INVALID_PARAMETERS		= -112;
	static final int ERR_UNDEFINED_MODE			= -311;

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
}
