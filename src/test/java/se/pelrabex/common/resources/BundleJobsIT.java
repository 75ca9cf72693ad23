package se.pelrabex.common.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static se.pelrabex.common.resources.Felix.text;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** One test for each job of the bundle, through the packaged bundle in Felix. */
class BundleJobsIT {

    @Test
    void startRegistersTheSchemesAndStopRemovesThem() throws Exception {
        assertEquals("hi", text("data:text/plain;base64,aGk="));
        assertEquals("icon:16/placeholder.png", text("icon:16"));
        Felix.BUNDLE.stop();
        try {
            assertThrows(MalformedURLException.class, () -> new URL("icon:16"));
        } finally {
            Felix.BUNDLE.start();
        }
        assertEquals("icon:16/placeholder.png", text("icon:16"));
    }

    @Test
    void dataURLGivesItsPayloadTypeAndCharset() throws Exception {
        URLConnection connection = new URL("data:text/plain;charset=UTF-8,héllo").openConnection();
        assertEquals("text/plain", connection.getContentType());
        assertEquals("UTF-8", connection.getContentEncoding());
        assertEquals("héllo", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
