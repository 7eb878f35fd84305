/*
 * Maps a character's voice line to the sound id Game.playSound plays, through a fixed table of
 * ids.
 */
package app.game;

/**
 * A character's voice: the sound each voice line plays (Game.playSound(profile.soundId(n))).
 */
final class Profile {
    // No sounds ship: voice line n plays sound n.
    static final int[] PLAYER = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

    private final int[] sounds;

    Profile(int[] sounds) {
        this.sounds = sounds;
    }

    final int soundId(int line) {
        return this.sounds[line];
    }
}
