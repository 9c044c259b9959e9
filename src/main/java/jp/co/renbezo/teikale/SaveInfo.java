/*
 * Immutable holder for one save's number, full-version flag and time; every field is final and set
 * once.
 */
package jp.co.renbezo.teikale;

/** A save file: its number, whether it is the full version's ("F"), its time (ms). */
public final class SaveInfo {
    public final int number;
    public final boolean full;
    public final long time;

    public SaveInfo(final int number, final boolean full, final long time) {
        this.number = number;
        this.full = full;
        this.time = time;
    }
}
