package unnamed;

/** Plays movieName when its region is entered while story flag varIndex lies in minValue..maxValue. */
public final class Link {
    public byte regionIndex, varIndex, minValue, maxValue;
    public String movieName;
}
