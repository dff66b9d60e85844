/*
 * Mutable box whose value a lambda can replace, since captured locals must stay effectively final.
 */
package kd.fi.er.common;

/**
 * 可在 lambda 中改写的值
 */
public class Recorder<T> {

    private T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }
}
