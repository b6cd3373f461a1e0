/*
 * Declares three operations, two taking a d_2 completion, all returning Object.
 */
package app.io;

import ff.d_2;

import nh.f_2;
import nh.g_2;

public interface Resolver {

    Object handle(Object value, f_2 target, d_2 completion);

    Object reset();

    Object resolve(g_2 source, d_2 completion);
}
