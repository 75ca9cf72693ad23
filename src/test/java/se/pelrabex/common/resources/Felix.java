package se.pelrabex.common.resources;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * The one embedded Felix framework of the test run. It installs a fragment of small test icons,
 * then the packaged bundle, and starts the bundle; URLs are opened with new URL(...), so they go
 * through the activator, Felix's URL handler service and the factory as the host joins them.
 */
final class Felix {

    static final int GRAY = 0xFF64696E;
    static final int ORANGE = 0xFFE67828;
    static final int LIGHT = 0xFFFAFAFA;
    static final int TRANSPARENT = 0;
    /** 16x16: GRAY at (0,0), ORANGE at (1,0), LIGHT at (2,0), the rest transparent. */
    static final byte[] SAMPLE_PNG;
    static final Framework FRAMEWORK;
    static final Bundle BUNDLE;

    static {
        try {
            BufferedImage sample = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            sample.setRGB(0, 0, GRAY);
            sample.setRGB(1, 0, ORANGE);
            sample.setRGB(2, 0, LIGHT);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(sample, "png", png);
            SAMPLE_PNG = png.toByteArray();

            FRAMEWORK = new FrameworkFactory().newFramework(Map.of(
                    Constants.FRAMEWORK_STORAGE, "target/felix-test-cache",
                    Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
            FRAMEWORK.start();
            FRAMEWORK.getBundleContext().installBundle("test-icons", testIcons());
            BUNDLE = FRAMEWORK.getBundleContext().installBundle(new File(System.getProperty("bundle.jar")).toURI().toString());
            BUNDLE.start();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Felix() {
    }

    /** A fragment of the bundle that holds the sample as t.png in each icon folder, and as UI icon 2. */
    private static InputStream testIcons() throws IOException {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        main.putValue(Constants.BUNDLE_SYMBOLICNAME, "test.icons");
        main.putValue(Constants.FRAGMENT_HOST, "se.pelrabex.common.resources");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            for (String path : List.of("icons/16x16/t.png", "icons/o/16x16/t.png", "icons/o/24x24/t.png",
                    "icons/i/16x16/t.png", "icons/ui/ui-icon-2.png")) {
                jar.putNextEntry(new JarEntry(path));
                jar.write(SAMPLE_PNG);
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    static byte[] read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    static String text(String url) throws IOException {
        return new String(read(url), StandardCharsets.UTF_8);
    }

    static BufferedImage image(String url) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(read(url)));
    }
}
