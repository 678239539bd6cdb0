/*
 * Application class that inherits all of its behaviour from AppHolder, adding nothing.
 */
package com.ixtatec.fmx33d;

import unnamed.AppHolder;

public class FMX33D extends AppHolder {

    public FMX33D() {
    }
}
