/*
 * Single-method callback used to signal that some work has completed.
 */
package jp.gr.java_conf.siranet.biorhythm;

interface Callback {
    void onComplete();
}
