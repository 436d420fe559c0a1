/*
 * Pairs an int tag with an untyped value; neither changes after construction.
 */
package ru.calrerel.library.audio;

public class TaggedValue {
    private int tag;
    private Object value;

    public TaggedValue(int tag, Object value) {
        this.tag = tag;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public int getTag() {
        return tag;
    }
}
