// Stand-in for the host platform's order of validators: "Last" ones run after the others.
package kd.bos.entity.validate;

public enum ValidatePriority {
    Normal,
    Last
}
