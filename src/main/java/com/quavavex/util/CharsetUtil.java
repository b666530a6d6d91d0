/*
 * Converts between strings and bytes in a named character set, resolving the name through
 * getCharset, which falls back to the platform default charset when the name is missing, malformed
 * or unsupported.
 */
package com.quavavex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

public final class CharsetUtil {
	
	private static final int DECODE_READ_BLOCK_SIZE = 4096;
	
	private CharsetUtil() {
	}
	
	public static byte[] encodeString(final String str, final String charsetName) {
		final Charset charset = getCharset(charsetName);
		// Characters the charset cannot map are replaced rather than rejected.
		final ByteBuffer byteBuffer = charset.encode(str);
		// The backing array may be larger than the encoded content
		final byte[] bytes = new byte[byteBuffer.remaining()];
		byteBuffer.get(bytes);
		return bytes;
	}
	
	public static String decodeStream(final InputStream stream, final String charsetName) throws IOException {
		
		final Charset charset = getCharset(charsetName);
		
		// A new decoder reports malformed bytes, so they surface as an IOException from read
		// instead of being replaced.
		final CharsetDecoder decoder = charset.newDecoder();
		
		final InputStreamReader reader = new InputStreamReader(stream, decoder);
		
		final BufferedReader bufferedReader = new BufferedReader(reader);
		
		final StringBuilder out = new StringBuilder();
		
		final char[] buffer = new char[DECODE_READ_BLOCK_SIZE];
		
		int count;
		
		// The readers are never closed, so the caller keeps owning the stream.
		while ((count = bufferedReader.read(buffer)) != -1) {
			out.append(new String(buffer, 0, count));
		}
		
		return out.toString();
	}
	
	private static Charset getCharset(final String charsetName) {
		Charset charset;
		// Example: null or "" gives the default; "no-such" is a legal but unknown name and throws
		// UnsupportedCharsetException; "bad name" contains a space and throws
		// IllegalCharsetNameException; both fall back to the default.
		if (charsetName == null || charsetName.length() == 0) {
			charset = Charset.defaultCharset();
		} else {
			try {
				charset = Charset.forName(charsetName);
			} catch (final UnsupportedCharsetException e) {
				charset = Charset.defaultCharset();
			} catch (final IllegalCharsetNameException e) {
				charset = Charset.defaultCharset();
			}
		}
		return charset;
	}
}
