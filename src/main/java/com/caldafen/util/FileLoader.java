/*
 * Reads the whole content of a local file or URL into memory, blocking the calling thread.
 * getUriBytesSync first tries the URI's path as a file and falls back to fetching the string as a
 * URL. Both routes copy through copyBytesSync in 4096-byte chunks, and failures are swallowed and
 * reported as a null array or false.
 */
package com.caldafen.util;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileLoader {
	private static final int BUFFER_SIZE = 4096;
	
	
	public static byte[] getUriBytesSync(String uri) {
		byte[] results = null;
		
		File filePath = new File(Uri.parse(uri).getPath());
		// A path that is not found on disk is handed to java.net.URL instead.
		if (!filePath.exists()) {
			results = getUrlBytesSync(uri);
		}
		else {
			try {
				FileInputStream is = new FileInputStream(filePath);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				boolean success = copyBytesSync(is, os);
				is.close();
				os.close();
				
				// A read error inside the copy leaves success false, so partial bytes are
				// discarded and null is returned.
				if (success) {
					results = os.toByteArray();
				}
			}
			catch (IOException e) { }		// pass, return null
		}
		
		return results;
	}
	
	public static byte[] getUrlBytesSync(String url) {
		byte[] results = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		try {
			boolean success = getUrlBytesSync(url, os);
			os.close();
			
			if (success) {
				results = os.toByteArray();
			}
		}
		catch (IOException e) { }		// pass, return null
		
		return results;
	}

	/**
	 * Writes into the caller's stream and does not close it; returns true only if opening and
	 * reading both completed.
	 */
	public static boolean getUrlBytesSync(String url, OutputStream os) {
		boolean results = false;
		
		try {
			URL u = new URL(url);
            InputStream is = u.openStream();
            results = copyBytesSync(is, os);
        	is.close();
        }
        catch (IOException e) { }		// pass, return false

        return results;
	}

	
	// copies input stream to output stream
	private static boolean copyBytesSync(InputStream is, OutputStream os) {
		boolean result = false;
		
		try {
	        byte[] readBuffer = new byte[BUFFER_SIZE]; 
	        
	        while (true) {
	        	int readSize = is.read(readBuffer);
	            // read() returns -1 at end of stream, and zero is also treated as the end.
	            if (readSize<=0)
	                break;
	            
	            os.write(readBuffer, 0, readSize);             
	        }
	        
	        result = true;
        }
        catch (IOException e) { }		// pass, return false  
		
		
		return result;
	}

}
