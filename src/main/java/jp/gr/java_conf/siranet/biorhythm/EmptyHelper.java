/*
 * Holds one static method whose body is empty; calling it has no effect.
 */
package jp.gr.java_conf.siranet.biorhythm;

public abstract class EmptyHelper {

    public static void noOp() {
    }

}
