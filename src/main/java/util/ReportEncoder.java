/* Encodes a report for the report socket: a 4-byte big-endian length, then the UTF-8 text. */
package util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public final class ReportEncoder {
    private ReportEncoder() {}

    /** Null for null, empty or over 65536 bytes, and for text that is not valid UTF-16. */
    public static byte[] encode(String text) {
        if (text == null || text.isEmpty() || text.length() > 65536) return null;
        ByteBuffer encoded;
        try {
            encoded = StandardCharsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(text));
        } catch (CharacterCodingException e) {
            return null;
        }
        int length = encoded.remaining();
        if (length > 65536) return null;
        byte[] payload = new byte[length + 4];
        ByteBuffer.wrap(payload).putInt(length);
        encoded.get(payload, 4, length);
        return payload;
    }
}
