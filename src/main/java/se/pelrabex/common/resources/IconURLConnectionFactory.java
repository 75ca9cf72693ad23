/*
 * Builds three tag maps once from a classpath index file and hands the same map instances to every
 * IconURLConnection it creates. The legacy map covers 16, 24 and 48 pixels under icons/NxN, the UI
 * map covers icons/ui, and the collection map covers 16, 24, 32 and 48 under icons/o/NxN. Each map
 * is keyed by the size alone for all file names and by tag plus size for tagged entries read from
 * .tag files.
 */
package se.pelrabex.common.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IconURLConnectionFactory {

    private final Map<String, Collection<String>> legacyTagMap;
    private final Map<String, Collection<String>> tagMap;
    private final Map<String, Collection<String>> uiTagMap;
    private final ResourceLoader resources;

    /**
     * All scanning happens here, so a missing index fails construction.
     */
    public IconURLConnectionFactory() {
        legacyTagMap = new HashMap<>();
        tagMap = new HashMap<>();
        uiTagMap = new HashMap<>();
        resources = new ResourceLoader();

        initLegacyTags(16, resources);
        initLegacyTags(24, resources);
        initLegacyTags(48, resources);
        initUITags(resources);

        initTags(16, resources);
        initTags(24, resources);
        initTags(32, resources);
        initTags(48, resources);
    }

    /**
     * Each connection shares this factory's maps; they are not copied.
     */
    public IconURLConnection createConnection(URL url, URLStreamHandler streamHandler) throws IOException {
        return new IconURLConnection(url, tagMap, legacyTagMap, uiTagMap, streamHandler);
    }

    private void initLegacyTags(Integer size, ResourceLoader resources) {
        final String root = "icons/" + size + "x" + size;
        final String sizeTag = size.toString();
        Enumeration<String> paths = resources.getEntryPaths(root);
        Collection<String> all = new TreeSet<>();
        while (paths.hasMoreElements()) {
            String path = paths.nextElement();
            // Index lines without a "/" are skipped; others are cut to their last segment, e.g.
            // "icons/16x16/save.png" to "save.png", and tag files themselves are left out.
            if (path.lastIndexOf("/") != -1) {
                path = path.substring(path.lastIndexOf("/") + 1, path.length());
                if (!path.contains(".tag")) {
                    all.add(path);
                }

            }
        }

        legacyTagMap.put(sizeTag, new TreeSet<>(all));

        List<String> tags = Arrays.asList("misc", "old-symbol",
                "new-symbol", "document",
                "country", "breakdowns",
                "bookmarks", "start-page",
                "information", "layers",
                "mail", "panels",
                "print", "zoom");

        for (String tag : tags) {
            // Legacy tag files sit beside the icons, e.g. icons/24x24/mail.tag stored as "mail24",
            // and lines naming a missing file are dropped.
            final Collection<String> names = findTags(resources, root, tag, true);
            legacyTagMap.put(tag + size, names);
        }
    }

    private void initUITags(ResourceLoader resources) {
        final String root = "icons/ui";
        Enumeration<String> paths = resources.getEntryPaths(root);
        Collection<String> all = new TreeSet<>();
        while (paths.hasMoreElements()) {
            String path = paths.nextElement();
            if (path.lastIndexOf("/") != -1) {
                path = path.substring(path.lastIndexOf("/") + 1, path.length());
                all.add(path);
            }
        }

        // Only the key "16" is filled, matching the fixed size used by the UI list.
        uiTagMap.put("16", all);
    }

    private void initTags(Integer size, ResourceLoader resources) {
        String root = "icons/o/" + size + "x" + size;
        final String sizeTag = size.toString();
        Enumeration<String> paths = resources.getEntryPaths(root);
        Collection<String> all = new TreeSet<>();
        while (paths.hasMoreElements()) {
            String path = paths.nextElement();
            if (path.lastIndexOf("/") != -1) {
                path = path.substring(path.lastIndexOf("/") + 1, path.length());
                // Unlike the legacy scan, names containing ".tag" are not filtered out here.
                all.add(path);
            }
        }

        tagMap.put(sizeTag, all);

        root = "icons/o";

        Collection<String> tags = Arrays.asList("basic_application_icons",
                "computer_communication_and_media",
                "finance_business_and_trade",
                "science_and_technology",
                "society_and_culture",
                "breakdowns", "information",
                "layers", "mail",
                "panels", "start-page",
                "print", "document",
                "zoom");

        for (String tag : tags) {
            // Collection tag files sit once under icons/o and are read without an existence check;
            // the same set is stored for all four sizes, and each initTags call rereads them and
            // overwrites these keys with the same content.
            final Collection<String> names = findTags(resources, root, tag, false);
            tagMap.put(tag + 16, names);
            tagMap.put(tag + 24, names);
            tagMap.put(tag + 32, names);
            tagMap.put(tag + 48, names);
        }
    }

    private Collection<String> findTags(ResourceLoader resources, String root, String tag, boolean checkExistence) {
        BufferedReader br = null;
        try {
            URL tagURL = resources.getResource(root + "/" + tag + ".tag");
            // A missing tag file gives an empty set, so the key still exists and a request for
            // that tag lists nothing.
            if (tagURL == null) {
                return new HashSet<>();
            }
            br = new BufferedReader(new InputStreamReader(tagURL.openStream()));
            Set<String> taggedEntries = new TreeSet<>();
            String line;
            while ((line = br.readLine()) != null) {
                // Lines that start with "#" after trimming are comments; other lines are stored
                // untrimmed.
                if (line.trim().startsWith("#")) {
                    continue;
                }
                // With checkExistence set, root plus the line must resolve on the classpath.
                if (checkExistence && resources.getEntry(root + "/" + line) == null) {
                    continue;
                }
                taggedEntries.add(line);
            }

            return taggedEntries;
        } catch (IOException ex) {
            Logger.getLogger(IconURLConnectionFactory.class.getName()).log(Level.SEVERE, null, ex);
            return new TreeSet<>();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    Logger.getLogger(IconURLConnectionFactory.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Answers directory listings from /resource-index.txt instead of scanning the classpath, and
     * expects one resource path per line.
     */
    private static class ResourceLoader {

        private final List<String> resources;

        public ResourceLoader() {
            // Any failure, including an absent index that gives a null stream, becomes a
            // RuntimeException.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(IconURLConnectionFactory.class.getResourceAsStream("/resource-index.txt")))) {
                resources = reader.lines().toList();
            } catch (Exception ex) {
                throw new RuntimeException("Failed to load resource-index.txt", ex);
            }
        }

        public Enumeration<String> getEntryPaths(String path) {
            // Plain prefix match on each index line, kept in index order.
            return Collections.enumeration(
                    resources.stream()
                            .filter(line -> line.startsWith(path))
                            .toList());
        }

        public URL getResource(String path) {
            // Class-loader lookups take paths without a leading slash, like the roots built above.
            return IconURLConnectionFactory.class.getClassLoader().getResource(path);
        }

        public URL getEntry(String path) {
            // Same lookup as getResource; used for the existence checks.
            return IconURLConnectionFactory.class.getClassLoader().getResource(path);
        }

    }
}
