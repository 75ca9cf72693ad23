/*
 * Produces PNG bytes for icons stored as classpath images under /icons/i/<size>x<size>/.
 * createIcon picks the size and name, with an @2x fallback, and the constructor turns a URL query
 * into options. toStream then loads the image, paints every visible pixel black while keeping its
 * alpha, optionally overlays a tinted badge in the bottom-right corner, optionally rotates the
 * result, and encodes it as PNG. If encoding fails, toStream returns the fallback bytes from
 * IconURLConnection.createFallback instead.
 */
package se.pelrabex.common.resources;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ICollectionsIcon
{
    private final Integer size;
    private final String name;
    private final Map<String, String> query;

    /**
     * Creates an icon based on a name in i-collection. If a name with the
     * suffix {@code @2x} is specified but not found, the icon is searched for
     * without the {@code @2x} suffix and with a size of 2*size.
     *
     * @param size Icon size
     * @param name Icon name
     * @param urlQuery Query with badge, badge color and rotation
     * @return the created icon
     */
    public static ICollectionsIcon createIcon(Integer size, String name, String urlQuery)
    {
        String path = "/icons/i/" + size + "x" + size + "/" + name;
        URL url = ICollectionsIcon.class.getResource(path);

        if (url == null && name.contains("@2x"))
        {
            int doubleSize = size * 2;
            name = name.replaceAll("@2x", "");
            path = "/icons/i/" + doubleSize + "x" + doubleSize + "/" + name;
            url = ICollectionsIcon.class.getResource(path);

            if (url == null)
            {
                Logger.getLogger(ICollectionsIcon.class.getName()).log(Level.INFO, "Missing icon: {0}", path);
            }
            else
                return new ICollectionsIcon(doubleSize, name, urlQuery);
        }

        return new ICollectionsIcon(size, name, urlQuery);
    }

    public ByteArrayInputStream toStream()
    {
        // Recognised query keys are badge, badgeColor and rotate; an unparsable color or angle
        // becomes null and is ignored.
        String badge = query.get("badge");
        Color badgeColor = toColor(query.get("badgeColor"));
        Integer rotateDegrees = toInteger(query.get("rotate"));
        String path = "/icons/i/" + size + "x" + size + "/" + name;

        try
        {
            BufferedImage img = createImage(path);

            if (badge != null && !badge.isEmpty())
            {
                img = addBadge(img, badge, badgeColor);
            }

            if (rotateDegrees != null)
            {
                img = rotate(img, rotateDegrees);
            }

            return imageToStream(img);
        }
        catch (IOException ex)
        {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            return createFallbackStream();
        }
    }

    protected ICollectionsIcon(Integer size, String name, String urlQuery)
    {
        this.size = size;
        this.name = name;
        this.query = new HashMap<>();

        // Pairs are split on '&' and then '='. Entries without exactly one '=' or with an empty
        // key or value are dropped, and a repeated key keeps its last value. For example,
        // "badge=add.png&rotate=90&x" stores two entries.
        if (urlQuery != null)
        {
            for (String s : urlQuery.split("&"))
            {
                if (!s.isEmpty())
                {
                    String[] pair = s.split("=");

                    if (pair.length == 2 && !pair[0].isEmpty() && !pair[1].isEmpty())
                    {
                        query.put(pair[0], pair[1]);
                    }
                }
            }
        }
    }

    private ByteArrayInputStream createFallbackStream()
    {
        return new ByteArrayInputStream(IconURLConnection.createFallback(size));
    }

    private Integer toInteger(String integerValue)
    {
        if (integerValue == null)
        {
            return null;
        }

        try
        {
            return Integer.parseInt(integerValue);
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }

    private Color toColor(String colorValue)
    {
        if (colorValue == null)
        {
            return null;
        }

        Color color = null;

        try
        {
            // Hex text is read as opaque RGB, so "ff8000" becomes red 255, green 128, blue 0. Any
            // other text is matched against the names below, and an unknown name leaves null,
            // which addBadge paints as black.
            color = new Color(Integer.parseInt(colorValue, 16));
        }
        catch (NumberFormatException ex)
        {
            switch (colorValue)
            {
                case "lightorange":
                    color = IconURLConnection.PELRABEX_ORANGE_LIGHT;
                    break;
                case "mediumorange":
                    color = IconURLConnection.PELRABEX_ORANGE_MEDIUM;
                    break;
                case "darkorange":
                    color = IconURLConnection.PELRABEX_ORANGE_DARK;
                    break;
                case "lightgreen":
                    color = IconURLConnection.PELRABEX_GREEN_LIGHT;
                    break;
                case "mediumgreen":
                    color = IconURLConnection.PELRABEX_GREEN_MEDIUM;
                    break;
                case "darkgreen":
                    color = IconURLConnection.PELRABEX_GREEN_DARK;
                    break;
                case "lightgray":
                    color = IconURLConnection.PELRABEX_GRAY_LIGHT;
                    break;
                case "darkgray":
                    color = IconURLConnection.PELRABEX_GRAY_DARK;
                    break;
                case "yellow":
                    color = IconURLConnection.PELRABEX_YELLOW;
                    break;
                case "white":
                    color = Color.WHITE;
                    break;
                case "black":
                    color = Color.BLACK;
                    break;
            }
        }

        return color;
    }

    private static String getKey(String path, Color color1, Color color2)
    {
        return String.format("%s-%s-%s", path, getColorHEX(color1), getColorHEX(color2));
    }

    /**
     * Formats as lowercase #rrggbb and ignores alpha; for example, Color(255,128,0) gives
     * "#ff8000".
     */
    private static String getColorHEX(Color c)
    {
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    private BufferedImage createImage(String path) throws IOException
    {
        BufferedImage original = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        URL url = getClass().getResource(path);

        // A missing resource yields a fully transparent image of the requested size instead of an
        // error.
        if (url == null)
        {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not find icon: {0}", path);
            return original;
        }

        Icon icon = new ImageIcon(getClass().getResource(path));
        Graphics2D g = original.createGraphics();
        // The image is painted at the origin on a size-by-size canvas, so a larger source is
        // clipped.
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        BufferedImage result = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);

        for (int x = 0; x < original.getWidth(); x++)
        {
            for (int y = 0; y < original.getHeight(); y++)
            {
                Color c = new Color(original.getRGB(x, y), true);
                // Any pixel with non-zero alpha becomes black with its original alpha, so
                // antialiased edges keep their softness.
                result.setRGB(x, y, replaceColor(c, Color.BLACK).getRGB());
            }
        }

        return result;
    }

    private Color replaceColor(Color source, Color color)
    {
        if (isColor(source) && color != null)
        {
            return new Color(color.getRed(), color.getGreen(), color.getBlue(), source.getAlpha());
        }

        return source;
    }

    private boolean isColor(Color color)
    {
        return color.getAlpha() > 0;
    }

    private BufferedImage rotate(BufferedImage image, int degrees)
    {
        BufferedImage rotated = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = rotated.createGraphics();
        // Rotates about the centre (12,12 for a 24-pixel image) on a canvas of the same size, so
        // angles that are not multiples of 90 crop the corners.
        g2.translate(image.getWidth() / 2, image.getHeight() / 2);
        g2.rotate(Math.toRadians(degrees));
        g2.translate(-image.getWidth() / 2, -image.getHeight() / 2);
        g2.drawImage(image, 0, 0, null);
        g2.dispose();
        return rotated;
    }

    private BufferedImage addBadge(BufferedImage image, String badgeName, Color badgeColor)
    {
        int badgeSize;
        Graphics2D g;

        // Only 24- and 32-pixel icons get a 16-pixel badge, and 48-pixel icons get a 24-pixel
        // badge; every other size is returned without a badge.
        switch (size)
        {
            case 32:
            case 24:
                badgeSize = 16;
                break;
            case 48:
                badgeSize = 24;
                break;
            default:
                return image;
        }

        String path = "/icons/i/" + badgeSize + "x" + badgeSize + "/" + badgeName;
        URL url = getClass().getResource(path);

        if (url != null)
        {
            Icon icon = new ImageIcon(getClass().getResource(path));
            BufferedImage badge = iconToImage(icon);
            g = badge.createGraphics();
            // SRC_ATOP fills only where the badge already has alpha, which tints its shape with
            // the badge color and leaves the transparent background untouched.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1.0f));
            g.setColor(badgeColor == null ? Color.BLACK : badgeColor);
            g.fillRect(0, 0, badgeSize, badgeSize);
            g.dispose();
            g = image.createGraphics();
            // The offset puts the badge in the bottom-right corner; for example, size 32 with a
            // 16-pixel badge draws it at (16,16). The input image is changed in place.
            int offset = size - badgeSize;
            g.drawImage(badge, offset, offset, null);
            g.dispose();
        }

        return image;
    }

    private ByteArrayInputStream imageToStream(BufferedImage img) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private BufferedImage iconToImage(Icon icon)
    {
        // The canvas takes the icon's own dimensions rather than the badge size.
        BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = img.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return img;
    }
}
