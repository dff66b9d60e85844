// Stand-in for the host platform's output parameter holder.
package kd.bos.entity.formula;

public class OutValue<T> {

    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
