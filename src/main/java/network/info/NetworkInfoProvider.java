/*
 * Contract for a source of NetworkInfo that is started with initialize and stopped with shutdown,
 * each given an Android Context.
 */
package network.info;

import android.content.Context;

import models.NetworkInfo;

public interface NetworkInfoProvider {
    NetworkInfo getDefaultInfo();

    void initialize( Context context );

    void shutdown( Context context );
}
