// An entry of GameScreen.spriteEntries; the game uses none of its members.
final class SpriteEntry {
}
