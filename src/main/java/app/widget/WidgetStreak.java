/*
 * Holds five immutable streak values: level, countedToday, hasPlan, remainingSec and fetchedAtMs.
 * Equality, hash and text cover all five fields.
 */
package app.widget;

public final class WidgetStreak {
    public final int level;
    public final boolean countedToday;
    public final boolean hasPlan;
    /**
     * Stored exactly as given; nothing in this class adjusts it for time passed since fetchedAtMs.
     */
    public final int remainingSec;
    public final long fetchedAtMs;

    public WidgetStreak(int level, boolean countedToday, boolean hasPlan, int remainingSec,
                 long fetchedAtMs) {
        this.level = level;
        this.countedToday = countedToday;
        this.hasPlan = hasPlan;
        this.remainingSec = remainingSec;
        this.fetchedAtMs = fetchedAtMs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WidgetStreak)) return false;
        WidgetStreak that = (WidgetStreak) o;
        if (level != that.level) return false;
        if (countedToday != that.countedToday) return false;
        if (hasPlan != that.hasPlan) return false;
        if (remainingSec != that.remainingSec) return false;
        // fetchedAtMs is compared too, so two streaks with identical values but different fetch
        // times are unequal.
        return fetchedAtMs == that.fetchedAtMs;
    }

    @Override
    public int hashCode() {
        // Hashes the fields in the same order that equals checks them, so equal streaks always
        // produce equal hashes.
        int result = Integer.hashCode(level);
        result = 31 * result + Boolean.hashCode(countedToday);
        result = 31 * result + Boolean.hashCode(hasPlan);
        result = 31 * result + Integer.hashCode(remainingSec);
        result = 31 * result + Long.hashCode(fetchedAtMs);
        return result;
    }

    @Override
    public String toString() {
        return "WidgetStreak(level=" + level + ", countedToday=" + countedToday + ", hasPlan=" + hasPlan + ", remainingSec=" + remainingSec + ", fetchedAtMs=" + fetchedAtMs + ")";
    }
}
