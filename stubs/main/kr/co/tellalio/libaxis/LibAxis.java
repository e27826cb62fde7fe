package kr.co.tellalio.libaxis;

import java.util.List;

/**
 * Stand-in for the native player library's LibAxis (kr.co.tellalio.libaxis, which no registry
 * serves). The real one starts the native engine with the option list; this one decodes nothing,
 * so it only stands as the handle that Media and the thumbnail call take.
 */
public class LibAxis {

    public LibAxis(List<String> options) {
    }

    public void release() {
    }
}
