// Helper for the Component stand-in: the en_us language files (assets/*/lang/en_us.json) and %s formatting.
package net.minecraft.network.chat;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Always reads en_us from every namespace on the class path, where the game's Language uses the
 * selected language.
 */
final class Translations {
    /**
     * Unlike Minecraft's pattern, this one has no end-of-text alternative, so a lone trailing %
     * stays as text instead of leaving the whole string unformatted.
     */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static Map<String, String> table;

    private Translations() {
    }

    /** The text for key (or fallback, or the key itself when missing), with the args filled in. */
    static String translate(String key, String fallback, Object[] args) {
        String format = table().get(key);
        if (format == null) {
            format = fallback != null ? fallback : key;
        }
        return format(format, args);
    }

    /** Fills %s and %1$s with the args (Components by their getString()); %% is a percent sign.
     *  A bad placeholder or a missing argument leaves the whole text unformatted, like the game. */
    private static String format(String format, Object[] args) {
        StringBuilder sb = new StringBuilder();
        Matcher m = ARG.matcher(format);
        int last = 0;
        int next = 0;
        while (m.find()) {
            sb.append(format, last, m.start());
            last = m.end();
            if (m.group(2).equals("%") && m.group(1) == null) {
                sb.append('%');
                continue;
            }
            if (!m.group(2).equals("s")) {
                return format;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) {
                return format;
            }
            Object arg = args[index];
            sb.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return sb.append(format.substring(last)).toString();
    }

    /** Loaded once: every assets/NAMESPACE/lang/en_us.json the context class loader can see. */
    private static synchronized Map<String, String> table() {
        if (table == null) {
            table = new HashMap<>();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = Translations.class.getClassLoader();
            }
            try {
                for (String namespace : namespaces(loader)) {
                    Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                    while (files.hasMoreElements()) {
                        read(files.nextElement());
                    }
                }
            } catch (Exception e) {
                System.err.println("[lang] Could not load language files: " + e);
            }
        }
        return table;
    }

    /** The namespace folders under every "assets" folder or jar entry on the class path. */
    private static Set<String> namespaces(ClassLoader loader) throws Exception {
        Set<String> result = new TreeSet<>();
        Enumeration<URL> roots = loader.getResources("assets");
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if (root.getProtocol().equals("file")) {
                try (Stream<Path> dirs = Files.list(Paths.get(root.toURI()))) {
                    dirs.filter(Files::isDirectory).forEach(d -> result.add(d.getFileName().toString()));
                }
            } else if (root.getProtocol().equals("jar")) {
                JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    Matcher m = LANG_ENTRY.matcher(e.nextElement().getName());
                    if (m.matches()) {
                        result.add(m.group(1));
                    }
                }
            }
        }
        return result;
    }

    private static void read(URL url) throws Exception {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            Map<String, String> entries = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
            if (entries != null) {
                table.putAll(entries);
            }
        }
    }
}
