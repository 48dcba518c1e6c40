package unnamed;

import game.GameEnter;

/**
 * Start screen. The start itself runs through GameEnter.startApp (logo, loading, main menu), so
 * nothing more is held here.
 */
public final class StartScreen {
	public StartScreen(final GameEnter midlet) {
	}
}
