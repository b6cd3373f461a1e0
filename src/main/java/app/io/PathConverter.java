/*
 * Turns a B_2 path into an n_2 by passing the string form of path.i() to o_2.a.
 */
package app.io;

import l0.n_2;
import l0.o_2;

import nh.B_2;

import pf.Intrinsics;

public abstract class PathConverter {
    public static final n_2 toUri(B_2 path) {
        Intrinsics.e(path, "path");
        return o_2.a(path.i().toString());
    }
}
