/*
 * Loads the app's native libraries into the process as soon as this activity class is initialized;
 * the activity adds nothing to the default startup.
 */
package com.eldeto.rce;

import android.app.Activity;
import android.os.Bundle;

public class RCEMainActivity extends Activity
{
    /**
     * Runs once per process at class initialization, before onCreate; a library that can't be
     * found throws UnsatisfiedLinkError and the class fails to load.
     */
    static
	{
		System.loadLibrary("c++_shared");
		System.loadLibrary("fmod");

		System.loadLibrary("PLF_Lib_Android");
		System.loadLibrary("OpenSSL_Lib_Android");
		System.loadLibrary("CURL_Lib_Android");
		System.loadLibrary("ZLib_Lib_Android");
		System.loadLibrary("LZ4_Lib_Android");
		System.loadLibrary("MiniZip_Lib_Android");
		System.loadLibrary("FreeType_Lib_Android");
		System.loadLibrary("FFI_Lib_Android");
		System.loadLibrary("SPNG_Lib_Android");
		System.loadLibrary("BotanSQLite_Lib_Android");
		System.loadLibrary("SQLiteCpp_Lib_Android");
		System.loadLibrary("STB_Lib_Android");
		System.loadLibrary("KTX_Lib_Android");

		System.loadLibrary("RCE_Lib_Android");
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
    }
}
