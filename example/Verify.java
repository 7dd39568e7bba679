// Prints the score of two BMP fingerprint images; README.md tells how to run it.
import com.norlezo.ImageSDK;

public class Verify
{
	public static void main(String[] args)
	{
		ImageSDK sdk = new ImageSDK();
		// Each one-element array is an out-parameter that Create fills with a handle.
		long[] extractor = new long[1], matcher = new long[1];
		sdk.UFE_Create(extractor);
		sdk.UFM_Create(matcher);
		byte[][] templates = new byte[2][1024];
		byte[] image = new byte[sdk.UFE_MAX_IMAGE_BUFFER_LENGTH], text = new byte[256];
		int[][] sizes = new int[2][1];
		int[] width = new int[1], height = new int[1], score = new int[1];
		int error = sdk.UFE_OK;
		// Two paths are needed; after the first image that fails to load or extract, error stays
		// set and the loop ends.
		for(int i = 0; i < 2 && error == sdk.UFE_OK; i++)
		{
			error = sdk.UFE_LoadImageFromBMPFile(args[i], image, width, height);
			if(error == sdk.UFE_OK)
				error = sdk.UFE_Extract(extractor[0], image, image.length, width[0], height[0], templates[i], sizes[i], new int[1]);
			// The message is printed only if GetErrorString succeeds; trim drops the zero bytes
			// after it.
			if(error != sdk.UFE_OK && sdk.UFE_GetErrorString(error, text) == sdk.UFE_OK)
				System.out.println(args[i] + ": " + new String(text).trim());
		}
		if(error == sdk.UFE_OK && sdk.UFM_Verify(matcher[0], templates[0], sizes[0][0], templates[1], sizes[1][0], score) == sdk.UFM_OK)
			System.out.println("score " + score[0]);
		// The handles are deleted whether or not scoring ran.
		sdk.UFE_Delete(extractor[0]);
		sdk.UFM_Delete(matcher[0]);
	}
}
