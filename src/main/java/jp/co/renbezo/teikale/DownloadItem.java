/*
 * One immutable entry of the game-data list. toString writes the same line that parse reads, which
 * init relies on.
 */
package jp.co.renbezo.teikale;

/** A file of the game-data list; as text, a line "name<TAB>size<TAB>md5". */
public final class DownloadItem {
    public final String name;
    public final long size;
    public final String md5;

    public DownloadItem(final String name, final long size, final String md5) {
        this.name = name;
        this.size = size;
        this.md5 = md5;
    }

    public static DownloadItem parse(final String line) {
        final String[] fields = line.split("\t");
        // Example: "a.png", tab, "2048", tab, then the digest gives name a.png and size 2048. A
        // line with fewer than three fields throws.
        return new DownloadItem(fields[0], Long.parseLong(fields[1]), fields[2]);
    }

    @Override
    public String toString() {
        return name + "\t" + size + "\t" + md5;
    }
}
