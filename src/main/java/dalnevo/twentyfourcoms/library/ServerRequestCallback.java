/*
 * Single-method callback that receives an integer code through finished.
 */
package dalnevo.twentyfourcoms.library;

public interface ServerRequestCallback {
    void finished(int code);
}
