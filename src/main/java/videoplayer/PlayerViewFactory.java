/*
 * Subclass of o_2 that forwards the messenger, both registries and the provider to its
 * constructor, and supplies listeners through the a hook.
 */
package videoplayer;

import camera.capture.ViewRegistry;

import textures.TextureRegistry;

import io.flutter.plugins.videoplayer.o_2;

import player.PlayerHandle;

import messaging.BinaryMessenger;

public final class PlayerViewFactory extends o_2 {

    public PlayerViewFactory(BinaryMessenger messenger,
                             TextureRegistry textureRegistry,
                             ViewRegistry viewRegistry,
                             PlayerProvider playerProvider) {
        super(messenger, textureRegistry, viewRegistry, playerProvider);
    }

    @Override
    public final PlayerListener a(PlayerHandle player) {
        // Each call creates a new PlayerListener for the handle, with the inherited d, false and
        // 0.
        return new PlayerListener(player, d, false, 0);
    }
}
