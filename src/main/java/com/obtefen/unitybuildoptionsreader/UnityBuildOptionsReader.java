/*
 * Reads build flags from the buildUsedOptions.xml asset and exposes them through a lazily created
 * singleton. init parses the string elements under resources and keeps the text of the three known
 * name attributes. The readBuildOptionsFromResources step drops empty values into a map, and read
 * then turns that map into the cached fields the getters return. Before init, the getters return
 * false and null. getDecryptedPublicKey hands the stored Base64 text to Security and returns null
 * when the text is absent or decryption fails.
 */
package com.obtefen.unitybuildoptionsreader;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class UnityBuildOptionsReader
{
	public final String LOG_TAG = "EdkonNativePlugin";

	private static final String IS_BUILD_MADE_FOR_HUAWEI_KEY = "isBuildMadeForHuawei";
	private static final String BASE64_PUBLIC_KEY_KEY = "base64PublicKey";
	private static final String WAS_APK_EXPANSION_FILES_USED_KEY = "wasAPKExpansionFilesUsed";

	/**
	 * Holds only non-empty values, keyed by the three *_KEY constants; init replaces it with a new
	 * map.
	 */
	private HashMap<String, String> _readOptions = new HashMap<>();
	private boolean _isInited = false;
	private boolean _isBuildMadeForHuawei;
	private boolean _wasAPKExpansionFilesUsed;
	private String _base64EncryptedPublicKey;

	private static UnityBuildOptionsReader _instance;

	/**
	 * Creates the instance on first call only, and init must still be called with a Context before
	 * the flags are filled.
	 */
	public static UnityBuildOptionsReader getInstance()
	{
		if (_instance == null)
			_instance = new UnityBuildOptionsReader();
		return _instance;
	}

	private UnityBuildOptionsReader()
	{
	}

	public void init(Context context)
	{
		// Later calls are ignored, so the options read with the first Context stay in effect for
		// the life of the instance.
		if (_isInited)
		{
			Log.e(LOG_TAG, "[UnityBuildOptionsReader.init] Already has been inited!");
			return;
		}

		Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] context=%s, context.getPackageName()=%s", context, context.getPackageName()));

        String base64Public = null;
        String isBuildMadeForHuawei = null;
        String wasAPKExpansionFilesUsed = null;

        try
		{
			InputStream inputStream = context.getAssets().open("buildUsedOptions.xml");

			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xpath = xPathFactory.newXPath();

			// Matches only string elements that are direct children of a root element named
			// resources; nested or differently rooted elements are not seen.
			NodeList string = (NodeList) xpath.evaluate("/resources/string", new InputSource(inputStream), XPathConstants.NODESET);
			Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] string.getLength()=%s", string.getLength()));

			for (int i = 0; i < string.getLength(); i++)
			{
				Element str = (Element) string.item(i);
				Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] i=%s, str.getTextContent()=%s", i, str.getTextContent()));

				// Elements without a name attribute, or with any other name, are skipped; if a
				// name repeats, the last element's text wins.
				if (str.hasAttribute("name"))
                {
                    String attributeName = str.getAttribute("name");

                    if (attributeName.equals(BASE64_PUBLIC_KEY_KEY))
                    {
                        base64Public = str.getTextContent();
                        Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] xpath base64Public=%s", base64Public));
                    }
                    else if (attributeName.equals(IS_BUILD_MADE_FOR_HUAWEI_KEY))
                    {
                        isBuildMadeForHuawei = str.getTextContent();
                        Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] xpath isBuildMadeForHuawei=%s", isBuildMadeForHuawei));
                    }
                    else if (attributeName.equals(WAS_APK_EXPANSION_FILES_USED_KEY))
                    {
                        wasAPKExpansionFilesUsed = str.getTextContent();
                        Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] xpath wasAPKExpansionFilesUsed=%s", wasAPKExpansionFilesUsed));
                    }
                }
			}

			inputStream.close();
		}
		catch (Exception e)
		{
			// Any failure, such as a missing asset or bad XML, is logged here. init then goes on
			// with the values found before the failure, so untouched flags end up false and the
			// key ends up null.
			Log.e(LOG_TAG, String.format("[UnityBuildOptionsReader.init] Exception while reading buildUsedOptions.xml! ExceptionMsg=%s", e.getMessage()));
			e.printStackTrace();
		}

		// These steps run even after an exception, and _isInited is set regardless, so a failed
		// read is not retried by a later init.
		_readOptions = readBuildOptionsFromResources(base64Public, isBuildMadeForHuawei, wasAPKExpansionFilesUsed);
        read();
        _isInited = true;
    }

    private HashMap<String, String> readBuildOptionsFromResources(String base64Public, String isBuildMadeForHuawei, String wasAPKExpansionFilesUsed)
    {
        HashMap<String, String> optionsMap = new HashMap<>();

        Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.readBuildOptionsFromResources] base64Public=%s", base64Public));
        Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.readBuildOptionsFromResources] isBuildMadeForHuawei=%s", isBuildMadeForHuawei));

        // Empty text is treated like an absent element, so read falls back to false or null for
        // it.
        if (base64Public != null && !base64Public.isEmpty())
        {
            optionsMap.put(BASE64_PUBLIC_KEY_KEY, base64Public);
        }
        if (isBuildMadeForHuawei != null && !isBuildMadeForHuawei.isEmpty())
        {
            optionsMap.put(IS_BUILD_MADE_FOR_HUAWEI_KEY, isBuildMadeForHuawei);
        }
        if (wasAPKExpansionFilesUsed != null && !wasAPKExpansionFilesUsed.isEmpty())
        {
            optionsMap.put(WAS_APK_EXPANSION_FILES_USED_KEY, wasAPKExpansionFilesUsed);
        }

        return optionsMap;
    }

	private void read()
	{
		if (_readOptions.containsKey(IS_BUILD_MADE_FOR_HUAWEI_KEY))
		{
			String stringValue = _readOptions.get(IS_BUILD_MADE_FOR_HUAWEI_KEY);
			if (stringValue != null)
			{
				// Only the exact text "1" counts, so "true", "01" or " 1" all give false.
				_isBuildMadeForHuawei = stringValue.equals("1");
			} else
			{
				_isBuildMadeForHuawei = false;
			}
		} else
		{
			_isBuildMadeForHuawei = false;
		}

		// Read like isBuildMadeForHuawei: only the exact text "1" gives true.
		_wasAPKExpansionFilesUsed = "1".equals(_readOptions.get(WAS_APK_EXPANSION_FILES_USED_KEY));

		// Because the map never holds empty strings, this field is either null or non-empty text.
		if (_readOptions.containsKey(BASE64_PUBLIC_KEY_KEY))
			_base64EncryptedPublicKey = _readOptions.get(BASE64_PUBLIC_KEY_KEY);
		else
			_base64EncryptedPublicKey = null;
	}

	public boolean isBuildMadeForHuawei()
	{
		return _isBuildMadeForHuawei;
	}

	public boolean wasAPKExpansionFilesUsed()
	{
		return _wasAPKExpansionFilesUsed;
	}

	public String getEncryptedPublicKey()
	{
		return _base64EncryptedPublicKey;
	}

	/**
	 * Creates a new Security on each call, so the Cipher is created anew each time. Any Throwable
	 * from construction or decryption, including bad Base64 or a wrong block length, is logged and
	 * turned into null, which is the same result as a missing key.
	 */
	public String getDecryptedPublicKey()
	{
		if (_base64EncryptedPublicKey == null || _base64EncryptedPublicKey.isEmpty())
		{
			Log.e(LOG_TAG, "[UnityBuildOptionsReader.getEncryptedPublicKey] base64EncryptedPublicKey is null or empty!");
			return null;
		}

		try
		{
			Security security = new Security();
			return security.decrypt(_base64EncryptedPublicKey);
		}
		catch (Throwable t)
		{
			Log.e(LOG_TAG, "[UnityBuildOptionsReader.getEncryptedPublicKey catch] Throwable! Msg=" + t.getMessage());
			t.printStackTrace();
		}

		return null;
	}
}
