// Stand-in for the host platform's ways of showing a drop-down item.
package kd.bos.entity;

public enum ComboPropShowStyle {
    Title(0), Value(1);

    private final int value;

    ComboPropShowStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
