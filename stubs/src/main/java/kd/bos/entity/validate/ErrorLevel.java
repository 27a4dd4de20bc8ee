// Stand-in of the kd.bos platform: the level of an operation error.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
