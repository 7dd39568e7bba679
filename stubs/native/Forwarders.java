// Part of the stand-in for the maker's libImageSDK.so, run by the build: prints a C forwarder for each native method of ImageSDK.
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class Forwarders
{
	public static void main(String[] args) throws Exception
	{
		// Not initialised, so it does not load the library being built.
		Class<?> sdk = Class.forName("com.norlezo.ImageSDK", false, Forwarders.class.getClassLoader());
		for(Method method : sdk.getDeclaredMethods())
		{
			if(!Modifier.isNative(method.getModifiers()))
				continue;
			String parameters = "JNIEnv *env, jobject self", arguments = "";
			Class<?>[] types = method.getParameterTypes();
			for(int i = 0; i < types.length; i++)
			{
				parameters += (types[i] == long.class ? ", jlong a" : types[i] == int.class ? ", jint a" : ", jobject a") + i;
				arguments += ", a" + i;
			}
			String descriptor = MethodType.methodType(method.getReturnType(), types).toMethodDescriptorString();
			System.out.println("JNIEXPORT jint JNICALL Java_com_norlezo_ImageSDK_" + method.getName().replace("_", "_1") + "(" + parameters + ")");
			System.out.println("{\n\treturn forward(env, \"" + method.getName().substring(4) + "\", \"" + descriptor + "\"" + arguments + ");\n}");
		}
	}
}
