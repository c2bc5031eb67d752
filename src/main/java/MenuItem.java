// One player's slot in a game: name, avatar, score and, in survival, lives.
final class MenuItem {
    String name;
    String scoreText;
    int avatar;
    int score;
    int previousScore;
    int lives;
    int correctAnswers;
    int streak;
}
