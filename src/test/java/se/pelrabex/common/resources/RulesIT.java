package se.pelrabex.common.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static se.pelrabex.common.resources.Felix.GRAY;
import static se.pelrabex.common.resources.Felix.LIGHT;
import static se.pelrabex.common.resources.Felix.ORANGE;
import static se.pelrabex.common.resources.Felix.TRANSPARENT;
import static se.pelrabex.common.resources.Felix.image;
import static se.pelrabex.common.resources.Felix.read;
import static se.pelrabex.common.resources.Felix.text;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on, through the packaged bundle in Felix. */
class RulesIT {

    @Test
    void dataURLMediaTypeCharsetAndPayload() throws Exception {
        URLConnection plain = new URL("data:text/plain,hello").openConnection();
        assertEquals("text/plain", plain.getContentType());
        assertEquals("US-ASCII", plain.getContentEncoding());
        assertEquals("hello", text("data:text/plain,hello"));
        assertArrayEquals(Felix.SAMPLE_PNG, read("data:image/png;base64," + Base64.getEncoder().encodeToString(Felix.SAMPLE_PNG)));
        assertNull(new URL("data:text,hello").openConnection().getContentType());
        assertThrows(IOException.class, () -> read("data:text/plain,a,b"));
    }

    @Test
    void oCollectionRecolouring() throws Exception {
        // Defaults: near-gray dark pixels dark gray, other dark pixels orange; light and
        // transparent pixels kept.
        BufferedImage defaults = image("icon:o16/t.png");
        assertEquals(0xFF505050, defaults.getRGB(0, 0));
        assertEquals(0xFFFF9326, defaults.getRGB(1, 0));
        assertEquals(LIGHT, defaults.getRGB(2, 0));
        assertEquals(TRANSPARENT, defaults.getRGB(3, 0));
        // "original" keeps a colour; an unknown colour gives the default.
        BufferedImage keepGray = image("icon:o16/t.png?color1=original&color2=nocolour");
        assertEquals(GRAY, keepGray.getRGB(0, 0));
        assertEquals(0xFFFF9326, keepGray.getRGB(1, 0));
        assertEquals(ORANGE, image("icon:o16/t.png?color1=black&color2=original").getRGB(1, 0));
    }

    @Test
    void badgeSitsBottomRightAtTheSizesThatTakeOne() throws Exception {
        // The base icons are missing, so blank: only the badge shows.
        BufferedImage medium = image("icon:o32/none.png?badge=t.png&badgeColor=yellow");
        assertEquals(0xFFFFDD00, medium.getRGB(16, 16));
        assertEquals(TRANSPARENT, medium.getRGB(0, 0));
        assertEquals(0xFF000000, image("icon:o48/none.png?badge=t.png").getRGB(24, 24));
        assertEquals(TRANSPARENT, image("icon:o16/none.png?badge=t.png").getRGB(0, 0));
    }

    @Test
    void rotationTurnsTheIconWithItsBadge() throws Exception {
        assertEquals(GRAY, image("icon:o16/t.png?color1=original&color2=original&rotate=180").getRGB(15, 15));
        // A rotation that is not a whole number is ignored.
        assertEquals(GRAY, image("icon:o16/t.png?color1=original&color2=original&rotate=half").getRGB(0, 0));
        // The I collection's badge is drawn first, so it turns with the icon.
        assertEquals(0xFFFF0000, image("icon:i32/none.png?badge=t.png&badgeColor=ff0000&rotate=180").getRGB(15, 15));
    }

    @Test
    void queriesComeFromThePathOrTheURLQuery() throws Exception {
        assertEquals(0xFFFF0000, image("icon:o16/color1=ff0000/t.png").getRGB(0, 0));
        // A URL query replaces the path's queries.
        assertEquals(0xFF505050, image("icon:o16/color1=ff0000/t.png?color2=ffffff").getRGB(0, 0));
        // A pair needs exactly one "=", and a repeated key keeps its last value.
        assertEquals(0xFF505050, image("icon:o16/t.png?color1=ff0000=x").getRGB(0, 0));
        assertEquals(0xFF0000FF, image("icon:o16/t.png?color1=ff0000&color1=0000ff").getRGB(0, 0));
    }

    @Test
    void cacheKeepsTheCollectionsApart() throws Exception {
        read("icon:o16/t.png?cache");
        assertEquals(0xFF000000, image("icon:i16/t.png?cache").getRGB(0, 0));
    }

    @Test
    void themePropertySelectsTheICollection() throws Exception {
        System.setProperty("mt.icon.theme", "I_COLLECTION");
        try {
            // The property is read when the class loads: the update gives the bundle a new class loader.
            Felix.BUNDLE.update();
            assertEquals(0xFF000000, image("icon:t16/t.png").getRGB(0, 0));
            assertEquals("icon:i16/placeholder.png", text("icon:o16"));
        } finally {
            System.clearProperty("mt.icon.theme");
            Felix.BUNDLE.update();
        }
    }
}
