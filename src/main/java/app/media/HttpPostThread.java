/*
 * Does two jobs. Static helpers keep an AES key in EncryptedSharedPreferences and use it to
 * encrypt or decrypt Base64 strings. The thread itself POSTs five form parameters and reports the
 * response body to a Handler. storeKey has to run before encrypt or decrypt, because both read the
 * key saved under "keyss". A caller builds the thread with a Handler, calls setParams, then starts
 * it; run sends a message under bundle key "Result" with what 1000 and the body, or -1000 and the
 * exception message.
 */
package app.media;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.obvalix.GyApp.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class HttpPostThread extends Thread
{
    String url;
    String param1;
    String param2;
    String param3;
    String param4;
    String param5;
    /**
     * Set only on success; the Handler message is how the body reaches callers.
     */
    String result;
    Handler handler;

    public HttpPostThread(Handler handler) { this.handler = handler; }

    /**
     * Builds the master key and opens the encrypted preferences file on every call, so each lookup
     * pays that setup cost. A missing key falls back to an empty string.
     */
    public static String getSecureValue(String key) throws IOException, GeneralSecurityException
    {
        androidx.security.crypto.MasterKey masterKey = new androidx.security.crypto.MasterKey.Builder(
                MyApplication.getAppContext(),
                "_androidx_security_master_key_")
                .setKeyScheme(androidx.security.crypto.MasterKey.KeyScheme.AES256_GCM).build();
        SharedPreferences sharedPrefs = androidx.security.crypto.EncryptedSharedPreferences.create(
                MyApplication.getAppContext(),
                "keysssss",
                masterKey,
                androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );

        return sharedPrefs.getString(key, "");
    }

    /**
     * Must use the same file name and master-key alias as getSecureValue for the two to see the
     * same entries. commit() writes synchronously on the calling thread, and its success flag is
     * ignored.
     */
    public static void putSecureValue(String key, String value) throws IOException, GeneralSecurityException
    {
        androidx.security.crypto.MasterKey masterKey = new androidx.security.crypto.MasterKey.Builder(
                MyApplication.getAppContext(),
                "_androidx_security_master_key_")
                .setKeyScheme(androidx.security.crypto.MasterKey.KeyScheme.AES256_GCM).build();
        SharedPreferences sharedPrefs = androidx.security.crypto.EncryptedSharedPreferences.create(
                MyApplication.getAppContext(),
                "keysssss",
                masterKey,
                androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Reverses encrypt: Base64-decodes str, AES-decrypts it with the stored key's UTF-8 bytes and
     * decodes the plaintext as UTF-8. Any failure is caught and yields null, including a null str,
     * a missing or wrongly sized key, or bad padding from a mismatched key.
     */
    public static String decrypt(String str)
    {
        byte[] keyBytes;
        byte[] plainText;
        String plainString;

        try
        {
            keyBytes = getSecureValue("keyss").getBytes("UTF-8");
            plainText = aesDecrypt(keyBytes, Base64.decode(str.getBytes("UTF-8"), Base64.DEFAULT));
            plainString = new String(plainText, "UTF-8");
        }
        catch(Exception ex)
        {
            return null;
        }

        return plainString;
    }

    /**
     * ECB mode takes no IV, so the key alone reverses aesEncrypt. keyBytes must be 16, 24 or 32
     * bytes long, or init throws InvalidKeyException.
     */
    public static byte[] aesDecrypt(byte[] keyBytes, byte[] cipherText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        return cipher.doFinal(cipherText);
    }

    /**
     * Returns null both for null or blank input and on any failure, so a null result does not tell
     * the two apart. Output is single-line Base64 because of NO_WRAP. For example, 5 input bytes
     * pad to 16 cipher bytes, which encode to 24 characters.
     */
    public static String encrypt(String str)
    {
        byte[] keyBytes;
        byte[] cipherText;
        String securedString;

        if(str == null || str.trim().length() <= 0)
        {
            return null;
        }

        try
        {
            keyBytes = getSecureValue("keyss").getBytes("UTF-8");
            cipherText = aesEncrypt(keyBytes, str.getBytes("UTF-8"));
            securedString = Base64.encodeToString(cipherText, Base64.NO_WRAP);
        }
        catch(Exception ex)
        {
            return null;
        }

        return securedString;
    }

    /**
     * PKCS5 padding always adds 1 to 16 bytes, so the output is the input length rounded up to the
     * next multiple of 16; a 16-byte input gives 32 bytes.
     */
    public static byte[] aesEncrypt(byte[] keyBytes, byte[] plainText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        return cipher.doFinal(plainText);
    }

    // Builds the AES key from the character table and stores it under "keyss".
    public static void storeKey() throws IOException, GeneralSecurityException
    {
        String p1 = "";
        String p2 = "";
        String p3 = "";

        char [] chars = "KEY_MATERIAL_PLACEHOLDER_32CHARS".toCharArray();
        int [] indexA = new int[] { 3, 7, 1, 12, 18, 9, 5, 19, 6, 18 };
        int [] indexB = new int[] { 11, 2, 22, 18, 4, 23, 22, 27, 29, 29  };
        int [] indexC = new int[] { 14, 12, 12, 7, 29, 31, 25, 25, 11, 23, 16, 20 };

        // Each loop builds one piece by picking characters from chars at listed indexes, some of
        // them shifted. Every shifted index must stay between 0 and chars.length - 1, or an
        // ArrayIndexOutOfBoundsException stops the method before anything is stored.
        for(int i = 0; i < 10; i++)
        {
            int index = indexA[i];

            if(i == 1 || i == 3 || i == 9) index += 3;
            if(i == 6 || i == 1) index -= 5;

            p1 = p1 + Character.toString(chars[index]);
        }

        for(int i = 0; i < 12; i++)
        {
            int index = indexC[i];

            if(i == 2 || i == 4 || i == 6) index += 1;
            if(i == 9 || i == 0 || i == 11) index -= 6;

            p3 = p3 + Character.toString(chars[index]);
        }

        for(int i = 0; i < 10; i++)
        {
            int index = indexB[i];

            if(i == 0 || i == 6 || i == 3 || i == 9) index += 2;
            if(i == 9 || i == 0) index -= 3;

            p2 = p2 + Character.toString(chars[index]);
        }

        // The pieces are joined as p1, p2, p3, although p3 is built before p2. The length is 10 +
        // 10 + 12 = 32 characters, which gives a 32-byte AES key when all characters are ASCII.
        String result = p1 + p2 + p3;

        putSecureValue("keyss", result);
    }

    /**
     * Call before start(). run reads these plain fields on the worker thread, so values changed
     * after start() may not be seen.
     */
    public void setParams(String _url, String _param1, String _param2, String _param3, String _param4, String _param5)
    {
        url    = _url;
        param1 = _param1;
        param2 = _param2;
        param3 = _param3;
        param4 = _param4;
        param5 = _param5;
    }

    @Override
    public void run()
    {
        // Thread.run only invokes a Runnable target; this constructor passes none, so the call
        // does nothing here.
        super.run();

        Bundle bundle = new Bundle();
        StringBuilder builder = new StringBuilder();

        try
        {
            URL serverURL = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)serverURL.openConnection();
            connection.setDefaultUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            String charset = "UTF-8";
            String contentType = "application/x-www-form-urlencoded;charset=" + charset;
            connection.setRequestProperty("content-type", contentType);

            // Only param1 and param2 are URL-encoded, and only when non-empty; for example "a b&c"
            // becomes "a+b%26c". param3 to param5 are appended as given, so they must already be
            // form-safe. A null value is appended as the text "null".
            if(param1 != null && param1.equals("") == false) param1 = URLEncoder.encode(param1, "UTF-8");
            if(param2 != null && param2.equals("") == false) param2 = URLEncoder.encode(param2, "UTF-8");

            StringBuffer buffer = new StringBuffer();
            buffer.append("Param1").append("=").append(param1).append("&");
            buffer.append("Param2").append("=").append(param2).append("&");
            buffer.append("Param3").append("=").append(param3).append("&");
            buffer.append("Param4").append("=").append(param4).append("&");
            buffer.append("Param5").append("=").append(param5);

            // Closing the writer closes the connection's output stream, which finishes the request
            // body before the response is read.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), charset));
            writer.write(buffer.toString());
            writer.flush();
            writer.close();

            // Reads with the platform default charset. readLine drops line terminators, so the
            // lines are joined with no separator, for example "a\nb" becomes "ab".
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            while(true)
            {
                String str = reader.readLine();

                if(str == null) break;

                builder.append(str);
            }

            reader.close();

            result = builder.toString();
            bundle.putString("Result", result);

            // The Handler gets the message on its own looper thread, which is how the body reaches
            // UI code.
            Message message = handler.obtainMessage();
            message.what = 1000;
            message.setData(bundle);
            handler.sendMessage(message);
        }
        catch(MalformedURLException ex)
        {
            // MalformedURLException is a subclass of IOException, so this branch and the next send
            // the same -1000 message.
            bundle.putString("Result", ex.getMessage());

            Message message = handler.obtainMessage();
            message.what = -1000;
            message.setData(bundle);
            handler.sendMessage(message);
        }
        catch(IOException ex)
        {
            // HttpURLConnection.getInputStream throws for HTTP error statuses, so a 4xx or 5xx
            // response also arrives here rather than as a 1000 message.
            bundle.putString("Result", ex.getMessage());

            Message message = handler.obtainMessage();
            message.what = -1000;
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }
}
