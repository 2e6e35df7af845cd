package dev.zenlenix.docs;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** An addon's releases: one per version folder inside its "&lt;Name&gt; Versions" folder. */
final class Changelog {

    private Changelog() {}

    /** One released version. */
    static final class Release {
        final String version;

        Release(String version) {
            this.version = version;
        }
    }

    /** The releases in the folder, newest first. Folders not named as a version are left out, and
     *  the message names them by the addon and the folder's path. */
    static List<Release> read(File folder, String name, String path) {
        List<Release> releases = new ArrayList<>();
        File[] versions = folder.listFiles(File::isDirectory);
        if (versions == null) return releases;
        for (File version : versions) {
            if (version.getName().matches("\\d+(?:\\.\\d+)*")) {
                releases.add(new Release(version.getName()));
            } else {
                System.err.println(name + ": " + path + "/" + version.getName() + " is not a version; left out");
            }
        }
        releases.sort((a, b) -> compare(b.version, a.version));
        return releases;
    }

    /** Versions compared part by part as numbers, so 1.10 is newer than 1.9 and 1.2.1 than 1.2. */
    private static int compare(String a, String b) {
        String[] as = a.split("\\."), bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int diff = new BigInteger(i < as.length ? as[i] : "0")
                    .compareTo(new BigInteger(i < bs.length ? bs[i] : "0"));
            if (diff != 0) return diff;
        }
        return 0;
    }
}
