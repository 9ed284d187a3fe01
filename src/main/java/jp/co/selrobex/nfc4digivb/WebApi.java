/*
 * Sends a map as a signed, compressed POST request and returns the reply as JSON. exec adds a
 * timestamp, serializes the map and signs that JSON text with HMAC-SHA256 into an uppercase hex
 * header. It then raw-deflates the text and sends it URL-safe Base64 encoded as the code form
 * field. post returns the reply body, or empty text on any failure. The body is decoded in reverse
 * order: restore padding and alphabet, Base64-decode, then inflate.
 */
package jp.co.selrobex.nfc4digivb;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class WebApi {
	// API URL
	private String murl;
	// API KEY
	private String api_key;
	public WebApi(String url, String key){
		murl = url;
		api_key = key;
	}

	// JSON 実行
	public JSONObject exec(Map<String,Object> map) throws Exception{

		float r;
		String json;
		String responseText;
		//タイムスタンプを仕込みます
		map.put("t", System.currentTimeMillis());
		//JSON文字列
		JSONObject json_object = new JSONObject(map);
		// The same JSON text, with t included, is both signed and compressed. The caller's map
		// keeps the added t entry after the call.
		json = json_object.toString();
		//乱数値
		Random rdm = new Random();
		// r lies in [0, 1) and goes only into the query string; it is not part of the signed data.
		r = rdm.nextFloat();
		//リクエストを組み立てる
		String code = strCompBase64Url(json);

		//パラメータ
		String code_param = "code="+code;

		//認証用の値
		String APICODE;

		byte[] keyBytes = api_key.getBytes(StandardCharsets.US_ASCII);
		byte[] data = json.getBytes(StandardCharsets.US_ASCII);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
		byte[] macbytes = mac.doFinal(data);
		APICODE = "";
		// Each MAC byte becomes two uppercase hex digits, so the 32-byte SHA-256 result gives a
		// 64-character header value.
		for (byte b : macbytes) {
			APICODE += String.format("%02X", b);
		}

		//ヘッダーに認証用の値を入れる
		Map<String,String> header = new HashMap<String,String>();
		header.put("APICODE", APICODE);

		//リクエストを送る
		responseText = post( murl + "?r=" + String.valueOf(r) ,"UTF-8",header,code_param);
		//コンプしてあるので解凍
		responseText = strBase64UrlDecomp(responseText);
		// An empty reply from post or from decompression makes this constructor throw, so failures
		// surface here as an exception.
		json_object= new JSONObject(responseText);

		return json_object;
	}

    //POST送信。レスポンス本文を返す（失敗時は空文字）
    private String post(String strurl, String charset, Map<String, String> header, String post) {
        String result = "";
        HttpURLConnection urlConnection = null;
        OutputStream os = null;
        PrintStream ps = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer("");
        String line;

        try {
            urlConnection = (HttpURLConnection) new URL(strurl).openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            if (header != null) {
                Iterator<String> it = header.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    urlConnection.setRequestProperty(key, header.get(key));
                }
            }

            os = urlConnection.getOutputStream();
            // Closing the PrintStream also closes os, which completes the request body before the
            // response code is read.
            ps = new PrintStream(os, true, charset);
            ps.print(post);
            ps.close();

            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200, including other 2xx codes and redirects, is logged and
            // yields empty text.
            if (responseCode != 200) {
                Log.e("WebApi", "responseCode=" + String.valueOf(responseCode));
                return result;
            }
            is = urlConnection.getInputStream();
            isr = new InputStreamReader(is, charset);
            br = new BufferedReader(isr);
            // readLine drops the line breaks, so a multi-line body is joined into one string with
            // no separators.
            while((line = br.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) br.close();
                if (isr != null) isr.close();
                if (is != null) is.close();
                if (urlConnection != null) urlConnection.disconnect();
            } catch (IOException e) {}
        }
        return result;
    }

	//圧縮
	private byte[] bDeflateCompress(byte[] baData)
	{
		// With nowrap set to true, the output is raw deflate with no zlib header or checksum, so
		// the receiver must inflate raw data.
		Deflater defr = new Deflater(Deflater.BEST_COMPRESSION, true);
		defr.setInput(baData);
		defr.finish();
		ByteArrayOutputStream streamCompressed = new ByteArrayOutputStream();
		byte[] result = new byte[1024];
		while(!defr.finished())
		{
			int n = defr.deflate(result);
			streamCompressed.write(result, 0, n);
		}

		defr.end();
		return streamCompressed.toByteArray();
	}

	//解凍
	private byte[] bDeflateDeCompress(byte[] baData)
	{
		// nowrap must match the compressor: the reply is expected as raw deflate without a zlib
		// header.
		Inflater infr = new Inflater(true);
		infr.setInput(baData, 0, baData.length);
		ByteArrayOutputStream streamUnCompressed = new ByteArrayOutputStream();
		byte[] arrTemp = new byte[1024];
		try
		{		
			while(!infr.finished())
			{
				int n = infr.inflate(arrTemp);
				// All the input is set at once, so needing more means the stream is cut short
				if (n == 0 && infr.needsInput() && !infr.finished()) {
					throw new DataFormatException("incomplete deflate data");
				}
				streamUnCompressed.write(arrTemp, 0, n);
			}
		}
		catch(DataFormatException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			infr.end();
		}
		return streamUnCompressed.toByteArray();
	}

	//base64_urlエンコ。標準のエンコードは使うと = で余計なやつやらなんやらが出来て変換が必要
	private String strCompBase64Url(String strjson)
	{
		byte[] baOrig = strjson.getBytes(StandardCharsets.UTF_8);
		String strReturn;

		baOrig = bDeflateCompress(baOrig);


		// DEFAULT wraps lines every 76 characters, so the newlines are stripped before the padding
		// and alphabet changes. For example, 5 bytes encode to "AAAAAAA=", which becomes
		// "AAAAAAA".
		strReturn = Base64.encodeToString(baOrig, Base64.DEFAULT);

		strReturn = strReturn.replace("\n","");
		strReturn = strReturn.replace("=", "");

		strReturn = strReturn.replace('+', '-');
		strReturn = strReturn.replace('/', '_');

		return strReturn;
	}
	//解凍用
	private String strBase64UrlDecomp(String strjson)
	{
		int strlen = strjson.length();
		int padding;
		String strpad;
		String strReturn;

		if(strlen <= 0) return "";

		//詰め兼部分の計算
		padding = strlen % 4;
		// For example, a length of 10 gives 10 % 4 = 2, so padding is 2 and the string grows to 12
		// characters ending in "==".
		if(padding != 0) padding = 4 - padding;

		//右側を空白で詰める
		strpad = String.format("%-"+(strlen+padding)+"s", strjson);
		//詰めた空白を =に
		strpad = strpad.replace(" ", "=");

		//_と - を / と + に
		strReturn = strpad.replace('-', '+');
		strReturn = strReturn.replace('_', '/');

		// Malformed Base64 makes this call throw, and the exception is not caught here.
		byte [] baJson = Base64.decode(strReturn ,Base64.DEFAULT);

		//解凍
		baJson = bDeflateDeCompress(baJson);
		// Corrupt data decodes to "", as a failed request does
		if (baJson == null) return "";

		// Converts the bytes using the platform default charset, which is UTF-8 on Android.
		strReturn = new String(baJson);

		return strReturn;
	}


}
