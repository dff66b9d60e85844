// Stand-in for the host platform's validation message levels.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
