/*
 * Reads an InputStream to its end into a byte array.
 */
package com.quarinex.ivyapp.sugrsmartivy.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil 
{
	
	/**
	 * InputStream转byte[]数组
	 * @throws IOException
	 */
	public static byte[] InputStreamToByte(InputStream in) throws IOException
	{
		 ByteArrayOutputStream bout = new ByteArrayOutputStream();
		 int i;
		  // Reads one byte per call until -1 is returned; the caller keeps and closes the stream.
		  while ( (i=in.read())!=-1)
		   {
			  bout.write(i);
		   }
		 byte [] result = bout.toByteArray(); 
		 bout.close();
		 return result;
	}
	
	
}
