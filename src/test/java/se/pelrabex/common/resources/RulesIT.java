package se.pelrabex.common.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static se.pelrabex.common.resources.Felix.read;
import static se.pelrabex.common.resources.Felix.text;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on, through the packaged bundle in Felix. */
class RulesIT {

    @Test
    void dataURLMediaTypeCharsetAndPayload() throws Exception {
        URLConnection plain = new URL("data:text/plain,hello").openConnection();
        assertEquals("text/plain", plain.getContentType());
        assertEquals("US-ASCII", plain.getContentEncoding());
        assertEquals("hello", text("data:text/plain,hello"));
        assertArrayEquals(Felix.SAMPLE_PNG, read("data:image/png;base64,"
                + java.util.Base64.getEncoder().encodeToString(Felix.SAMPLE_PNG)));
        assertNull(new URL("data:text,hello").openConnection().getContentType());
        assertThrows(IOException.class, () -> read("data:text/plain,a,b"));
    }
}
