// Stand-in for Mojang authlib's GameProfile: only what the mod calls.
package com.mojang.authlib;

public class GameProfile {
}
