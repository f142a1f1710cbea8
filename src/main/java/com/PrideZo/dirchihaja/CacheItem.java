package com.PrideZo.dirchihaja;

import java.io.Serializable;

/**
 * empty() gives a new entry with status READY, flag false and value 0.
 */
public class CacheItem implements Serializable {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    /**
     * Set when the file at path is stored and usable.
     */
    public boolean flag;
    public String path = "";
    public int value;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
