/*
 * Pairs two nullable Double values that are never changed after construction.
 */
package ru.calrerel.library.audio;

public class PositionPair {
    private Double first;
    private Double second;

    public PositionPair(Double first, Double second) {
        this.first = first;
        this.second = second;
    }

    public Double getSecond() {
        return second;
    }

    public Double getFirst() {
        return first;
    }
}
