/*
 * Builds PlayerBase instances whose media source factory wraps a DataSourceFactory obtained from
 * sourceFactory for the stored context. Each createPlayer call makes a fresh PlayerBuilder and
 * asks for a new data source factory. It installs that factory in a MediaSourceFactory, marks the
 * builder built, and constructs the player from it. No builder is shared between calls.
 */
package videoplayer;

import app.codec.descriptors.ProxyBase;

import media.DataSourceFactory;
import media.MediaSourceFactory;

import android.content.Context;

import common.Assertions;

import player.PlayerBase;
import player.PlayerBuilder;

public final class PlayerProvider {
    public final int kind;

    public final Context context;

    public final ProxyBase sourceFactory;

    public PlayerProvider(Context context, ProxyBase sourceFactory, int kind) {
        this.kind = kind;
        this.context = context;
        this.sourceFactory = sourceFactory;
    }

    public PlayerBase createPlayer() {
        // Every kind builds the player the same way.
        switch (kind) {
            case 0:
                {
                    PlayerBuilder builder = new PlayerBuilder(context);
                    DataSourceFactory dataSourceFactory = sourceFactory.createSource(context);
                    // The builder must not already be built before its media source factory is
                    // assigned.
                    Assertions.checkState(!builder.built);
                    builder.mediaSourceFactory = new MediaSourceFactory(1, dataSourceFactory);
                    Assertions.checkState(!builder.built);
                    // The flag is set only after configuration, so the checks above would reject
                    // any later change to this builder.
                    builder.built = true;
                    return new PlayerBase(builder);
                }
            default:
                {
                    PlayerBuilder builder = new PlayerBuilder(context);
                    DataSourceFactory dataSourceFactory = sourceFactory.createSource(context);
                    Assertions.checkState(!builder.built);
                    builder.mediaSourceFactory = new MediaSourceFactory(1, dataSourceFactory);
                    Assertions.checkState(!builder.built);
                    builder.built = true;
                    return new PlayerBase(builder);
                }
        }
    }
}
