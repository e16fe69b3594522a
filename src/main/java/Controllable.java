/** Takes the game's key codes (see Display). */
interface Controllable {
   boolean keyPressed(int key);

   boolean keyReleased(int key);
}
