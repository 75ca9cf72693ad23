/*
 * Integration tests that drive each job of the packaged bundle through ordinary java.net.URL
 * calls, so every request passes through the URL handlers the bundle registers in the one shared
 * Felix framework. The Felix helpers text, read and image open a URL and return its body as a
 * string, bytes or decoded image. Felix's static setup installs a fragment holding the 16x16
 * sample as t.png in the 16x16, o/16x16, o/24x24 and i/16x16 icon folders and as UI icon 2. Tests
 * share that framework, so any test that stops the bundle or registers a service restores things
 * in a finally block.
 */
package se.pelrabex.common.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.common.resources.Felix.LIGHT;
import static se.pelrabex.common.resources.Felix.TRANSPARENT;
import static se.pelrabex.common.resources.Felix.image;
import static se.pelrabex.common.resources.Felix.read;
import static se.pelrabex.common.resources.Felix.text;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.url.AbstractURLStreamHandlerService;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;

/** One test for each job of the bundle, through the packaged bundle in Felix. */
class BundleJobsIT {

    @Test
    void startRegistersTheSchemesAndStopRemovesThem() throws Exception {
        assertEquals("hi", text("data:text/plain;base64,aGk="));
        assertEquals("icon:16/placeholder.png", text("icon:16"));
        // Stopping the bundle removes its handlers, so constructing an icon: URL fails before any
        // connection is opened.
        Felix.BUNDLE.stop();
        try {
            assertThrows(MalformedURLException.class, () -> new URL("icon:16"));
        } finally {
            // Restarting in finally keeps the icon: scheme available to later tests even if the
            // assertion above fails.
            Felix.BUNDLE.start();
        }
        assertEquals("icon:16/placeholder.png", text("icon:16"));
    }

    @Test
    void dataURLGivesItsPayloadTypeAndCharset() throws Exception {
        // The é is outside ASCII, so the body only comes back intact if the charset parameter is
        // honoured and also reported as the content encoding.
        URLConnection connection = new URL("data:text/plain;charset=UTF-8,héllo").openConnection();
        assertEquals("text/plain", connection.getContentType());
        assertEquals("UTF-8", connection.getContentEncoding());
        assertEquals("héllo", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void legacyListIsFilteredByTagFile() throws Exception {
        assertEquals("icon:16/placeholder.png", text("icon:16"));
        assertEquals("icon:16/placeholder.png", text("icon:16?zoom"));
        // A tag that matches nothing gives an empty body rather than an error.
        assertEquals("", text("icon:16?no-such-tag"));
    }

    @Test
    void uiListAnswersURLsThatOpen() throws Exception {
        assertEquals("icon:ui/1", text("icon:ui"));
        // The listed URL is opened in turn, which shows the list holds working icon URLs.
        assertEquals(16, image(text("icon:ui")).getWidth());
    }

    @Test
    void themedListsUseTheThemeAndTagFiles() throws Exception {
        assertEquals("icon:o16/placeholder.png", text("icon:o16"));
        assertEquals("icon:o16/placeholder.png", text("icon:i16"));
        assertEquals("icon:o16/placeholder.png", text("icon:t16?zoom"));
        assertEquals("", text("icon:o16?print"));
    }

    @Test
    void bundledIconFallsBackToDoubleSizeThenToTransparent() throws Exception {
        assertArrayEquals(Felix.SAMPLE_PNG, read("icon:16/t.png"));
        // Only icons/16x16/t.png exists, so an 8-pixel @2x request is met by the 16 folder, since
        // 8 × 2 = 16.
        assertArrayEquals(Felix.SAMPLE_PNG, read("icon:8/t@2x.png"));
        // A missing icon still decodes, as a 16x16 image that is fully transparent.
        BufferedImage missing = image("icon:16/missing.png");
        assertEquals(16, missing.getWidth());
        assertEquals(TRANSPARENT, missing.getRGB(0, 0));
    }

    @Test
    void oCollectionIconIsRecoloured() throws Exception {
        BufferedImage icon = image("icon:o16/t.png?color1=ff0000&color2=darkgreen");
        // The sample's gray pixel takes color1 and its orange pixel takes color2 (darkgreen gives
        // 0xFF394900), while the light and transparent pixels stay as they are.
        assertEquals(0xFFFF0000, icon.getRGB(0, 0));
        assertEquals(0xFF394900, icon.getRGB(1, 0));
        assertEquals(LIGHT, icon.getRGB(2, 0));
        assertEquals(TRANSPARENT, icon.getRGB(3, 0));
    }

    @Test
    void iCollectionIconIsABlackSilhouette() throws Exception {
        BufferedImage icon = image("icon:i16/t.png");
        // Every opaque pixel turns black, the light one at (2,0) included.
        assertEquals(0xFF000000, icon.getRGB(0, 0));
        assertEquals(0xFF000000, icon.getRGB(1, 0));
        assertEquals(0xFF000000, icon.getRGB(2, 0));
        assertEquals(TRANSPARENT, icon.getRGB(3, 0));
    }

    @Test
    void uiIconIsTintedOrangeOrTransparentWhenMissing() throws Exception {
        BufferedImage icon = image("icon:ui/2");
        assertEquals(0xFFFF9326, icon.getRGB(0, 0));
        assertEquals(TRANSPARENT, icon.getRGB(3, 0));
        BufferedImage missing = image("icon:ui/99");
        assertEquals(16, missing.getWidth());
        assertEquals(TRANSPARENT, missing.getRGB(0, 0));
    }

    @Test
    void themedIconComesFromTheDefaultOCollection() throws Exception {
        // The t collection serves the same bytes as o16, and its gray pixel gets the default
        // color1 of 0xFF505050.
        assertArrayEquals(read("icon:o16/t.png"), read("icon:t16/t.png"));
        assertEquals(0xFF505050, image("icon:t16/t.png").getRGB(0, 0));
    }

    @Test
    void typeIconsAreHandedOnToTheTypeIconScheme() throws Exception {
        // Stands in for the application's bundle that serves type-icon: URLs.
        ServiceRegistration<URLStreamHandlerService> typeIcons = Felix.FRAMEWORK.getBundleContext().registerService(
                URLStreamHandlerService.class, new AbstractURLStreamHandlerService() {
                    @Override
                    public URLConnection openConnection(URL u) {
                        return new URLConnection(u) {
                            @Override
                            public void connect() {
                            }
                        };
                    }
                }, new Hashtable<>(Map.of(URLConstants.URL_HANDLER_PROTOCOL, new String[]{"type-icon"})));
        try {
            // The returned connection's URL carries the type-icon: scheme, which shows the request
            // was handed on to the registered handler.
            assertEquals("type-icon:symbol/X", new URL("icon:symbol/X").openConnection().getURL().toString());
        } finally {
            typeIcons.unregister();
        }
    }

    @Test
    void malformedIconURLIsRefused() {
        // The size "16x" is not a plain number, so opening the URL fails; the message is passed as
        // the failure text for easier diagnosis.
        IOException e = assertThrows(IOException.class, () -> read("icon:16x/bad"));
        assertTrue(e.getMessage().startsWith("Resource URL is not properly formed"), e.getMessage());
    }
}
