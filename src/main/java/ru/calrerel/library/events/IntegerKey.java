/*
 * Glide cache key wrapping one int: equal ints give equal keys and hash codes, and the disk-cache
 * digest is fed from the int's bytes.
 */
package ru.calrerel.library.events;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class IntegerKey implements com.bumptech.glide.load.Key {

    private int value;


    public IntegerKey(int value) {
        this.value = value;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // putInt fills the first 4 bytes big-endian, and all 32 bytes, with 28 zero ones, go to
        // the digest.
        messageDigest.update(ByteBuffer.allocate(32).putInt(value).array());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IntegerKey) {
            IntegerKey integerKey = (IntegerKey) o;
            return value == integerKey.value;
        } else return false;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
