/*
 * Serves the content of icon: URLs. Each getInputStream call matches the path against several
 * forms and returns either a newline-separated text listing or PNG bytes. The constructor first
 * rewrites a themed path (leading "t") to the collection letter chosen by the mt.icon.theme system
 * property, so every later check sees an "o" or "i" path. The three tag maps come from the caller
 * and are only read here. list turns them into URL lines, createIcon builds collection icons
 * through a static weak-value cache shared by all connections, classpath icons under /icons are
 * streamed directly, and createFallback supplies a transparent PNG when a file is missing.
 */
package se.pelrabex.common.resources;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconURLConnection extends URLConnection {

    /**
     * Keyed by a size such as "24" for all file names of that size, or by a tag name plus size
     * such as "mail24" for the tagged entries; read by list for "o"/"i" list requests.
     */
    private final Map<String, Collection<String>> tagMap;
    /**
     * Same key scheme as tagMap, used for bare-size list requests such as "icon:16".
     */
    private final Map<String, Collection<String>> legacyTagMap;
    /**
     * Only read by the UI list request "icon:ui".
     */
    private final Map<String, Collection<String>> uiTagMap;
    static final Color PELRABEX_NEW_ORANGE = new Color(255, 147, 38);
    static final Color PELRABEX_ORANGE_LIGHT = new Color(250, 187, 0);
    /**
     * Same Color instance as PELRABEX_NEW_ORANGE; it is the tint painted over UI icons.
     */
    static final Color PELRABEX_ORANGE_MEDIUM = PELRABEX_NEW_ORANGE;
    static final Color PELRABEX_ORANGE_DARK = new Color(233, 107, 16);
    static final Color PELRABEX_GREEN_LIGHT = new Color(201, 211, 76);
    static final Color PELRABEX_GREEN_MEDIUM = new Color(147, 159, 30);
    static final Color PELRABEX_GREEN_DARK = new Color(57, 73, 0);
    static final Color PELRABEX_GRAY_LIGHT = new Color(204, 204, 204);
    static final Color PELRABEX_GRAY_DARK = new Color(80, 80, 80);
    static final Color PELRABEX_YELLOW = new Color(255, 221, 0);
    /**
     * Either "o" or "i", fixed in the constructor and also used as the prefix of every line in
     * "o"/"i" listings.
     */
    private final String theme;
    /**
     * Read once when the class loads, so changing the property later does not affect new
     * connections; when the property is absent it defaults to the "o" collection.
     */
    private static final String ICON_THEME = System.getProperty("mt.icon.theme", "O_COLLECTION");

    public IconURLConnection(URL url, Map<String, Collection<String>> tagMap, Map<String, Collection<String>> legacyTagMap, Map<String, Collection<String>> uiTagMap, URLStreamHandler streamHandler) throws MalformedURLException {
        super(url);
        this.tagMap = tagMap;
        this.legacyTagMap = legacyTagMap;
        this.uiTagMap = uiTagMap;
        // Any value other than the two known names falls back to "o".
        switch (ICON_THEME) {
            case "I_COLLECTION" -> theme = "i";
            case "O_COLLECTION" -> theme = "o";
            default -> theme = "o";
        }
        // Example: with theme "o", "icon:t16/save.png" becomes "icon:o16/save.png" and
        // "icon:t24?mail" becomes "icon:o24?mail", so the checks in getInputStream never see a "t"
        // path; the given handler is attached to the rebuilt URL.
        if (isThemedIcon()) {
            this.url = URL.of(URI.create(url.toExternalForm().replace("icon:t", "icon:" + theme)), streamHandler);
        }
    }

    /**
     * Nothing is opened ahead of time; each getInputStream call resolves the URL and builds its
     * data anew.
     */
    @Override
    public void connect() {
        //NO-OP
    }

    @SuppressWarnings("Convert2Lambda")
    @Override
    public InputStream getInputStream() throws IOException {

        // Each branch below matches one path form: "16" legacy list, "ui" UI list, "o24"/"i24"
        // list, "o24/name" or "o24/query/name" generated icon, "ui/3" UI icon, "16/name" classpath
        // icon; anything else ends in the IOException at the bottom.
        String path = this.url.getPath();

        if (isLegacyList()) {
            // Example: "icon:16?mail" lists the entries tagged "mail16" as lines such as
            // "icon:16/save.png".
            return list(Integer.parseInt(path), this.url.getQuery(), legacyTagMap, new BiFunction<Integer, String, String>() {
                @Override
                public String apply(Integer s, String entry) {
                    return "icon:" + s + "/" + entry;
                }
            });
        }
        if (isUIList()) {
            // UI names are stored only under the key "16", so the size is fixed here. The file
            // "ui-icon-3.png" is listed as "icon:ui/3", the URL that serves it.
            return list(16, this.url.getQuery(), uiTagMap, new BiFunction<Integer, String, String>() {
                @Override
                public String apply(Integer s, String entry) {
                    return "icon:ui/" + entry.replace("ui-icon-", "").replace(".png", "");
                }
            });
        }
        if (isList()) {
            // The line prefix uses the configured theme, not the letter in the request, so
            // "icon:i24" lists "icon:o24/..." lines when the theme is "o".
            return list(Integer.parseInt(path.substring(1)), this.url.getQuery(), tagMap, new BiFunction<Integer, String, String>() {
                @Override
                public String apply(Integer size, String entry) {
                    return "icon:" + theme + size + "/" + entry;
                }
            });
        }

        if (isOIcon()) {
            // Only size and name go to the callback here; the query string reaches the generator
            // only when createIcon misses its cache.
            return createIcon(path, new BiFunction<Integer, String, Function<String, ByteArrayInputStream>>() {

                @Override
                public Function<String, ByteArrayInputStream> apply(Integer size, String name) {
                    return queries -> OCollectionsIcon.createIcon(size, name, queries).toStream();
                }
            });
        }

        if (isIIcon()) {
            return createIcon(path, new BiFunction<Integer, String, Function<String, ByteArrayInputStream>>() {

                @Override
                public Function<String, ByteArrayInputStream> apply(Integer size, String name) {
                    return queries -> ICollectionsIcon.createIcon(size, name, queries).toStream();
                }

                
            });
        }

        if (isUIIcon()) {
            // For "ui/3" the id is "3", already checked as an integer by isUIIcon.
            String[] pathComponents = path.split("/");
            String id = pathComponents[1];
            URL url = getClass().getResource("/icons/ui/ui-icon-" + id + ".png");
            // A missing UI file yields a transparent 16x16 PNG rather than an error.
            if(url == null){
                return new ByteArrayInputStream(createFallback(16));
            }
            Icon source = new ImageIcon(url);

            // The icon is painted at 0,0 onto a fixed 16x16 canvas, so a larger source is cropped,
            // not scaled.
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g = img.createGraphics();

            source.paintIcon(null, g, 0, 0);

            g.setColor(PELRABEX_ORANGE_MEDIUM);
            // SRC_IN keeps each pixel's alpha from the painted icon and replaces its colour with
            // the orange, so the shape survives as a one-colour silhouette and transparent pixels
            // stay transparent.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN));

            g.fillRect(0, 0, 16, 16);
            g.dispose();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new ByteArrayInputStream(out.toByteArray());

        }

        if (isIcon()) {
            // Example: "16/save.png" reads /icons/16x16/save.png from the classpath.
            String[] pathComponents = path.split("/");
            String name = pathComponents[1];
            int size = Integer.parseInt(pathComponents[0]);
            InputStream result = getClass().getResourceAsStream("/icons/" + size + "x" + size + "/" + name);

            if (result == null && name.contains("@2x")) {
                int doubleSize = size * 2;
                name = name.replaceAll("@2x", "");
                path = "/icons/" + doubleSize + "x" + doubleSize + "/" + name;
                result = getClass().getResourceAsStream(path);

                if (result == null) {
                    Logger.getLogger(getClass().getName()).log(Level.INFO, "Missing icon: {0}", path);
                    result = getClass().getResourceAsStream("/icons/" + size + "x" + size + "/" + name);
                }
            }

            // The fallback keeps the requested size, not the doubled one.
            if (result == null) {
                return new ByteArrayInputStream(createFallback(size));
            } else {
                return result;
            }

        }

        throw new IOException("Resource URL is not properly formed. Must be icon:[size]/[name] or icon:[size] but is " + path);
    }

    private static final class Path {

        private final String name;
        private final int size;
        private final String query;

        Path(String name, int size, String query) {
            if (name.contains("@2x")) {
                this.size = size * 2;
                this.name = name.replace("@2x", "");
            } else {
                this.size = size;
                this.name = name;
            }
            this.query = query;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Path path = (Path) o;
            // query is never null for keys built by createIcon, which passes "" when there is
            // none.
            return size == path.size && name.equals(path.name) && query.equals(path.query);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, size, query);
        }
    }
    /**
     * Values are weak, so the bytes can be reclaimed once nothing else holds them. Keys stay in
     * the map, and a cleared value simply causes regeneration. Connections on several threads share
     * it, so it is a concurrent map.
     */
    private static final Map<Path, WeakReference<byte[]>> CACHE = new ConcurrentHashMap<>();

    /**
     * Path forms: "o16/save.png" gives size 16 with queries "", and "o16/red/save.png" gives
     * queries "red".
     */
    private InputStream createIcon(String path, BiFunction<Integer, String, Function<String, ByteArrayInputStream>> cb) {

        String[] pathComponents = path.split("/");

        // substring(1) drops the collection letter, so "o16" gives 16.
        int size = Integer.parseInt(pathComponents[0].substring(1));
        String queries;
        String name;

        if (pathComponents.length == 3) {
            queries = pathComponents[1];
            name = pathComponents[2];
        } else {
            name = pathComponents[1];
            queries = "";
        }
        // A non-empty URL query wins over a query segment in the path, and the warning is logged
        // on every such request.
        if (url.getQuery() != null && !url.getQuery().isEmpty()) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, String.format("Query parameters: %s passed on: %s", url.getQuery(), name));
            queries = url.getQuery();
        }

        // The collection letter ("o" or "i") is part of the key, so that the two collections'
        // icons of one name and size are cached apart.
        Path pathKey = new Path(path.charAt(0) + "/" + name, size, queries);
        WeakReference<byte[]> ref = CACHE.get(pathKey);
        // A present key whose weak value was cleared behaves like a miss.
        byte[] imageData = null;
        if (ref != null) {
            imageData = ref.get();
        }

        if (imageData != null) {
            // Each hit gets its own stream over the cached array.
            return new ByteArrayInputStream(imageData);
        }

        ByteArrayInputStream result = cb.apply(size, name).apply(queries);
        CACHE.put(pathKey, new WeakReference<>(result.readAllBytes()));
        // readAllBytes leaves the stream at its end, so reset rewinds it to its mark before it is
        // returned; without it the caller would read nothing.
        result.reset();
        return result;
    }

    private boolean isThemedIcon() {
        String path = this.url.getPath();

        String[] pathComponents = path.split("/");
        // Accepts "t" plus digits with one or two further segments, or "t" plus digits alone when
        // a query is present (a themed list such as "t24?mail").
        if (pathComponents[0].startsWith("t") && pathComponents[0].length() > 1) {
            boolean correctSize = true;
            try {
                Integer.parseInt(pathComponents[0].substring(1));
            } catch (NumberFormatException ex) {
                correctSize = false;
            }

            return (pathComponents.length == 2 || pathComponents.length == 3 || (pathComponents.length == 1 && url.getQuery() != null && !url.getQuery().isEmpty())) && correctSize;
        }
        return false;
    }

    private boolean isLegacyList() {
        try {
            // The whole path must parse as an integer, e.g. "16"; "16/save.png" fails.
            Integer.parseInt(this.url.getPath());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private boolean isList() {
        try {
            // Matches only a letter followed by digits and nothing more, e.g. "o24";
            // "o24/save.png" fails the parse.
            if (!(url.getPath().startsWith("o") || url.getPath().startsWith("i"))) {
                return false;
            }
            Integer.parseInt(this.url.getPath().substring(1));
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private boolean isUIList() {
        return this.url.getPath().equals("ui");
    }

    private boolean isOIcon() {
        String path = this.url.getPath();
        String[] pathComponents = path.split("/");
        if (pathComponents[0].startsWith("o") && pathComponents[0].length() > 1) {
            boolean correctSize = true;
            try {
                Integer.parseInt(pathComponents[0].substring(1));
            } catch (NumberFormatException ex) {
                correctSize = false;
            }
            // One or two segments after the size: a name, or a query and then a name.
            return (pathComponents.length == 2 || pathComponents.length == 3) && correctSize;
        }
        return false;
    }

    private boolean isIIcon() {
        String path = this.url.getPath();
        String[] pathComponents = path.split("/");
        if (pathComponents[0].startsWith("i") && pathComponents[0].length() > 1) {
            boolean correctSize = true;
            try {
                Integer.parseInt(pathComponents[0].substring(1));
            } catch (NumberFormatException ex) {
                correctSize = false;
            }
            return (pathComponents.length == 2 || pathComponents.length == 3) && correctSize;
        }
        return false;
    }
    
    private boolean isUIIcon() {
        String path = this.url.getPath();
        String[] pathComponents = path.split("/");
        // Exactly "ui/" followed by an integer id, e.g. "ui/3".
        if (pathComponents.length == 2) {
            boolean validID = true;
            try{
                Integer.parseInt(pathComponents[1]);
            }catch(NumberFormatException ex){
                validID = false;
            }
            return "ui".equals(pathComponents[0]) && validID;
        }
        return false;
    }

    private boolean isIcon() {
        String path = this.url.getPath();
        String[] pathComponents = path.split("/");
        
        boolean correctSize = true;
            try {
                Integer.parseInt(pathComponents[0]);
            } catch (NumberFormatException ex) {
                correctSize = false;
            }
        // Needs size digits and exactly one name segment, so deeper paths are not served.
        return pathComponents.length == 2 && correctSize;
    }

    /**
     * The lists report text. Every other path, matched or not, reports image/png.
     */
    @Override
    public String getContentType() {
        if (isLegacyList() || isUIList() || isList()) {
            return "text/plain";
        }
        return "image/png";
    }

    @SuppressWarnings("Convert2Lambda")
    private InputStream list(Integer size, String request, Map<String, Collection<String>> map, BiFunction<Integer, String, String> cb) {
        StringBuilder sb = new StringBuilder();

        List<String> paths = new ArrayList<>();

        // Start from all file names of this size; a missing size key gives an empty list.
        if (map.containsKey(size.toString())) {
            paths.addAll(map.get(size.toString()));
        }

        if (request != null && !request.isEmpty()) {
            // Only the text before the first "?" names the tag, and the size is appended: request
            // "mail" at size 24 looks up "mail24".
            String[] tags = request.split("\\?");
            String tag = tags[0] + size;
            if (map.containsKey(tag)) {
                // Tagged entries are kept as written, suffix and directory included, but only when
                // their bare name is among this size's files.
                List<String> tagPaths = map.get(tag)
                        .stream()
                        .filter(new Predicate<String>() {

                            @Override
                            public boolean test(String icon) {
                                // Reduce the tagged entry to a bare file name before matching
                                if (icon.contains("?")) {
                                    // "save.png?red" becomes "save.png", and "sub/save.png?red"
                                    // becomes "sub/save.png", then "save.png" below.
                                    icon = icon.substring(0, icon.indexOf("?"));
                                }
                                if (icon.lastIndexOf("/") != -1) {
                                    icon = icon.substring(icon.lastIndexOf("/") + 1);
                                }
                                return paths.contains(icon);
                            }
                        })
                        .collect(Collectors.toList());

                paths.clear();
                paths.addAll(tagPaths);
            } else {
                // An unknown tag empties the listing rather than falling back to all files.
                paths.clear();
            }
        }

        // Lines are joined with "\n" and no trailing newline; an empty list gives an empty stream.
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);

            sb.append(cb.apply(size, path));
            if (i != paths.size() - 1) {
                sb.append("\n");
            }
        }

        return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns a fully transparent size x size PNG; an ImageIO write failure is rethrown unchecked.
     */
    static byte[] createFallback(int size) {
        try {
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            // clearRect fills with the background colour, here fully transparent.
            g.setBackground(new Color(0, 0, 0, 0));
            g.clearRect(0, 0, size, size);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
