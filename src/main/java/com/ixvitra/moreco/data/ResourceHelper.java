package com.ixvitra.moreco.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class serves methods that ease getting a
 * resource from a packaged jar-file.
 */
public class ResourceHelper {
    
    /**
     * Read a resource file and return the content as a String.
     * @param resourceName the resource name
     * @param encoding the encoding of the content in the resource
     * @return resource content as a String
     */
    public static String readResFile(String resourceName, String encoding) throws IOException {
        int read;
        StringBuffer sb = new StringBuffer();
        // resourceName.getClass() is String.class, so a name without a leading '/' resolves
        // relative to java.lang. Pass absolute paths.
        InputStream is = resourceName.getClass().getResourceAsStream(resourceName);
        // A missing resource yields an empty string, not an exception.
        if (is != null) {
            InputStreamReader reader = new InputStreamReader(is, encoding);
            char[] buffer = new char[32];
            // Reads in 32-char chunks until read() returns -1.
            while ((read = reader.read(buffer, 0, buffer.length)) > -1) {
            	removeDoubleLineBreaks(buffer, read);
                sb.append(buffer, 0, read);
            }
            is.close();
        }
        return sb.toString();
    }

    /**
     * Only the first `read` chars are touched, and each '\r' becomes a space, so "a\r\nb" turns
     * into "a \nb".
     */
    private static void removeDoubleLineBreaks(char[] buffer, int read) {
    	// Replace carriage returns with spaces
    	for (int i = 0; i < read; i++) {
			if (buffer[i] == '\r') {
				buffer[i] = ' ';
			}
		} 
	}
}
