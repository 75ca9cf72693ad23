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

/**
 * The data for a OCollections icon, with optional parameters for
 * colour etc.
 * 
 */
public class OCollectionsIcon {
    /**
     * Resource size in pixels; together with name it selects the directory
     * "/icons/o/<size>x<size>/".
     */
    private final Integer size;
    private final String name;
    /**
     * Parameters parsed from the URL query; every value is a non-empty string.
     */
    private final Map<String, String> query;

    /**
     * Creates an OCollectionsIcon, replacing path if it's not found.
     *
     * @param size Icon's size in pixels.
     * @param name Icon's name without the numbered path ("32x32" for instance).
     */
    public static OCollectionsIcon createIcon(Integer size, String name, String urlQuery) {
        // check if the desired icon size exists
        String path = "/icons/o/" + size + "x" + size + "/" + name;
        URL url = OCollectionsIcon.class.getResource(path);
        if (url == null && name.contains("@2x")) {
            // try with the larger size, and remove @2x in file name
            int doubleSize = size * 2;
            name = name.replace("@2x", "");
            path = "/icons/o/" + doubleSize + "x" + doubleSize + "/" + name;
            url = OCollectionsIcon.class.getResource(path);

            if (url != null) {
                return new OCollectionsIcon(doubleSize, name, urlQuery);
            } else {
                // The name keeps "@2x" removed even in this branch, so the icon below uses the
                // stripped name at the original size.
                Logger.getLogger(OCollectionsIcon.class.getName()).log(Level.INFO, "Missing icon: {0}", path);
            }
        }
        return new OCollectionsIcon(size, name, urlQuery);
    }

    protected OCollectionsIcon(Integer size, String name, String urlQuery) {
        this.size = size;
        this.name = name;
        // parse parameters
        query = new HashMap<>();
        if (urlQuery != null) {
            // Only "key=value" pieces with both sides non-empty are kept; "a", "a=" and "a=b=c"
            // are dropped, values are not URL-decoded, and a repeated key keeps its last value.
            for (String s : urlQuery.split("&")) {
                if (!s.isEmpty()) {
                    String[] pair = s.split("=");
                    if (pair.length == 2 && !pair[0].isEmpty() && !pair[1].isEmpty()) {
                        query.put(pair[0], pair[1]);
                    }
                }
            }
        }
    }
    
    /**
     * Returns input stream that contains icon data.
     */
    public ByteArrayInputStream toStream() {
        Color color1 = null;
        Color color2 = null;
        
        // Only the value "original" leaves color1 null (no recolouring); a missing or unreadable
        // value falls back to dark gray.
        if(!"original".equals(query.get("color1"))){
            color1 = toColor(query.get("color1"));
            if (color1 == null) {
                color1 = IconURLConnection.PELRABEX_GRAY_DARK;
            }
        }
        
        if(!"original".equals(query.get("color2"))){
            color2 = toColor(query.get("color2"));
            if (color2 == null) {
                color2 = IconURLConnection.PELRABEX_ORANGE_MEDIUM;
            }
        }
        String badge = query.get("badge");
        // May be null; addBadge then paints the badge black.
        Color badgeColor = toColor(query.get("badgeColor"));
        
        // A rotate value that is not an integer is ignored rather than failing the request.
        Integer rotateDegrees = toInteger(query.get("rotate"));
        String path = "/icons/o/" + size + "x" + size + "/" + name;
        try {
            BufferedImage img = createImage(path, color1, color2);
            if (badge != null && !badge.isEmpty()) {
                img = addBadge(img, badge, badgeColor);
            }
            if (rotateDegrees != null) {
                img = rotate(img, rotateDegrees);
            }
            return imageToStream(img);
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
        
        // Reached only when encoding throws; a missing icon resource still yields a transparent
        // image, not the fallback.
        return createFallbackStream();
    }
    
    /**
     * Returns a fallback stream.
     */
    private ByteArrayInputStream createFallbackStream() {
        return new ByteArrayInputStream(IconURLConnection.createFallback(size));
    }
    
    /**
     * Returns Integer parsed from given String or null.
     * If integerValue is null or not Integer, return null
     */
    private Integer toInteger(String integerValue) {
        if (integerValue == null) {
            return null;
        }
        try {
            return Integer.parseInt(integerValue);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
    
    /**
     * Returns color from given parameters or null if not a valid color string or name.
     * Supports name or RGB hex value (XXXXXX).
     * @return A Color object or null
     */
    private Color toColor(String colorValue) {
        if (colorValue == null) {
            return null;
        }
        
        Color color = null;
        
        try {
            // Hex is tried before names, so any name made only of hex digits would be read as a
            // colour; "ff8800" gives an opaque orange and any alpha bits are dropped.
            color = new Color(Integer.parseInt(colorValue, 16));
        } catch (NumberFormatException ex) {
            switch (colorValue) {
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
                default:
                    break;
            }
        }
        return color;
    }
    
    /**
     * Returns a new image instance of intended icon at specified path with replaced colours according to params.
     * @param path Resource path of which icon to get
     * @param color1 Color to replace first color in image
     * @param color2 Color to replace second color in image
     * @return a converted buffered image
     */
    private BufferedImage createImage(String path, Color color1, Color color2) {
        // Fixed at size x size; the icon is painted unscaled at the origin, so a larger resource
        // is cropped.
        BufferedImage original = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        // if the requested icon is not found, fail quietly
        URL url = getClass().getResource(path);

        if (url == null) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not find icon: {0}", path);
            return original;
        }
        Icon icon = new ImageIcon(getClass().getResource(path));
        Graphics2D g = original.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();

        // Both null only when both colours were "original".
        if (color1 == null && color2 == null) {
            // no colour changes, return original as is
            return original;
        }
        BufferedImage result = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        
        // replace colors
        for (int x = 0; x < original.getWidth(); x++) {
            for (int y = 0; y < original.getHeight(); y++) {
                // true keeps the pixel's alpha, which replaceColor carries into the new colour.
                Color c = new Color(original.getRGB(x, y), true);
                result.setRGB(x, y, replaceColor(c, color1, color2).getRGB());
            }
        }
        return result;
    }
    
    /**
     * Returns image rotated specified degrees of a copy of the given image.
     * @return A rotated image
     */
    private BufferedImage rotate(BufferedImage image, int degrees) {
        // Same dimensions as the source, so any angle other than a multiple of 90 clips the
        // corners.
        BufferedImage rotated = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = rotated.createGraphics();
        g2.translate(image.getWidth()/2, image.getHeight()/2);
        g2.rotate(Math.toRadians(degrees));
        g2.translate(-image.getWidth()/2, -image.getHeight()/2);
        g2.drawImage(image,0,0,null);
        g2.dispose();
        return rotated;
    }
    
    /**
     * Returns image with an added badge in specified color.
     * @param image A buffered image
     * @param badgeName Resource name of badge icon
     * @param badgeColor Color of badge
     * @return The given image with the badge added
     */
    private BufferedImage addBadge(BufferedImage image, String badgeName, Color badgeColor) {
        int badgeSize;
        // Badges exist only for 24, 32 and 48 pixel icons; other sizes are returned unbadged.
        switch (size) {
            case 24:
            case 32:
                badgeSize = 16;
                break;
            case 48:
                badgeSize = 24;
                break;
            default:
                return image;
        }
        // The badge name comes straight from the query and is resolved like an icon name.
        String path = "/icons/o/" + badgeSize + "x" + badgeSize + "/" + badgeName;
        URL url = getClass().getResource(path);
        if (url != null) {
            Icon icon = new ImageIcon(getClass().getResource(path));
            BufferedImage badge = iconToImage(icon);
            Graphics2D g = badge.createGraphics();
            // SRC_ATOP fills only where the badge already has alpha, tinting its shape while
            // keeping its transparency.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1f));
            g.setColor(badgeColor == null ? Color.BLACK : badgeColor);
            g.fillRect(0, 0, badgeSize, badgeSize);
            g.dispose();
            g = image.createGraphics();
            // Places the badge in the bottom-right corner, e.g. size 32 and badge 16 draw at
            // (16,16).
            int offset = size - badgeSize;
            g.drawImage(badge, offset, offset, null);
            g.dispose();
        }
        // The same instance is returned, drawn on in place; a missing badge leaves it untouched.
        return image;
    }
    
    /**
     * Converts a BufferedImage into an icon stream.
     * @return Converted stream
     * @throws IOException
     */
    private ByteArrayInputStream imageToStream(BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return new ByteArrayInputStream(bytes.toByteArray());
    }
    
    /**
     * Converts an Icon into a BufferedImage.
     */
    private BufferedImage iconToImage(Icon icon) {
        BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = img.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return img;
    }
    
    private Color replaceColor(Color source, Color color1, Color color2) {
        // Alpha is kept so antialiased edges stay smooth. With color1 null, gray pixels stay as
        // they are instead of taking color2.
        if (isColor1(source) && color1 != null) {
            return new Color(color1.getRed(), color1.getGreen(), color1.getBlue(), source.getAlpha());
        } else if (isColor2(source) && color2 != null) {
            return new Color(color2.getRed(), color2.getGreen(), color2.getBlue(), source.getAlpha());
        }
        return source;
    }
    
    private boolean isColor1(Color color) {
        if (color.getAlpha() > 0) {
            int min = Math.min(color.getRed(), Math.min(color.getGreen(), color.getBlue()));
            int max = Math.max(color.getRed(), Math.max(color.getGreen(), color.getBlue()));
            // Near-gray means the channels differ by under 20, e.g. (100,105,110); (230,120,40) is
            // colour 2 and (250,250,250) is left alone.
            return max - min < 20 && isDarkish(color);
        }
        return false;
    }
    
    private boolean isColor2(Color color) {
        return !isColor1(color) && isDarkish(color) && color.getAlpha() > 0;
    }
    
    private boolean isDarkish(Color color) {
        // Dark enough to recolour when any channel is 200 or below; pixels above 200 in every
        // channel stay unchanged.
        return color.getRed() <= 200 || color.getGreen() <= 200 || color.getBlue() <= 200;
    }
}
