/*
 * Turns the first line of a fixed file into a set of lowercased keys, then checks keys against
 * that set. Each call to load reads the file again and builds a new set, which callers pass to
 * shouldSkip.
 */
package belvirex.pop.bubblegames.customads;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Reads a debug list of keys to skip from the first line of /data/local/tmp/native_skip_assets.txt
 * (comma or whitespace separated, case-insensitive). A missing or empty file skips nothing.
 */
public final class NativeAssetSkipMask {

    private static final String TAG = "NativeSkipMask";

    private static final String PATH = "/data/local/tmp/native_skip_assets.txt";

    private NativeAssetSkipMask() {
    }

    public static Set<String> load() {
        Set<String> s = new HashSet<>();
        try {
            BufferedReader br = new BufferedReader(new FileReader(PATH));
            String line = br.readLine();
            br.close();
            if (line == null || line.trim().isEmpty()) {
                Log.i(TAG, "empty mask (register all)");
                return s;
            }
            // Commas and whitespace both split, so "Foo, bar  baz" yields foo, bar and baz; an
            // empty leading part is dropped below.
            String[] parts = line.split("[,\\s]+");
            for (String p : parts) {
                if (p == null) {
                    continue;
                }
                String t = p.trim().toLowerCase(Locale.US);
                if (!t.isEmpty()) {
                    s.add(t);
                }
            }
            Log.i(TAG, "skip=" + s);
        } catch (Exception e) {
            // Any read failure, including a missing file, returns the empty set, so nothing is
            // skipped.
            Log.i(TAG, "no mask file (register all)");
        }
        return s;
    }

    public static boolean shouldSkip(Set<String> skip, String methodKey) {
        // A null set never skips; methodKey must be non-null because it is lowercased.
        return skip != null && skip.contains(methodKey.toLowerCase(Locale.US));
    }
}
