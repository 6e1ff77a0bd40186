/*
 * Two exits of the OBB checks; the implementer decides what each does.
 */
package com.obtefen.obbmanager;

/**
 * Starts the game or closes the app once the OBB checks are over.
 */
public interface IGameStartCloseController {
    void startGame();

    void closeApp();
}
