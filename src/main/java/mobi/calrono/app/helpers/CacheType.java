package mobi.calrono.app.helpers;

/*
Enum to hold the type of data the cache is for
* */
public enum CacheType {
    /**
     * Chooses which in-memory map CacheStore.get reads and how the stored text is parsed.
     */
    INTEGER,
    STRING,
    JSONOBJ,
    JSONARRAY,
    BOOLEAN
}
